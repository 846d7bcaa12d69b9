package com.zendeno.agent;

import com.zendeno.agent.util.JavaVersion;

import java.io.File;
import java.net.URI;
import java.net.URL;

/**
 * Where the agent is and what it runs on. The layout of an installation (and of the Maven build's target/):
 * zendeno.jar beside bin/, and the native library in bin/&lt;platform descriptor&gt;/.
 */
public class AgentEnvironment {

    public static boolean isWindows() {
        return JavaVersion.isWindows();
    }

    public static boolean isMacOS() {
        return JavaVersion.isMac();
    }

    public static boolean isLinux() {
        return JavaVersion.isLinux();
    }

    public static File getTempDir() {
        return new File(System.getProperty("java.io.tmpdir"));
    }

    /**
     * @return the platform's file name of the native library with this base name, e.g. lib&lt;base&gt;.so
     */
    public static String getLibraryFileName(String baseName) {
        return System.mapLibraryName(baseName);
    }

    /**
     * @return the bin directory beside the agent jar, which holds a directory of native libraries per platform
     */
    public static File getAgentBaseDir() {
        File agentFile = getAgentFile();
        return agentFile == null ? null : new File(agentFile.getParentFile(), "bin");
    }

    /**
     * The name of the directory of the native libraries for this machine: linux-x64, linux-arm64, windows-x64,
     * macos-arm64 and so on.
     *
     * @param withArch whether the processor architecture is part of the name
     */
    public static String getPlatformDescriptor(boolean withArch) {
        String os = isWindows() ? "windows" : isMacOS() ? "macos" : isLinux() ? "linux" : JavaVersion.OS_NAME.replace(" ", "");
        if (!withArch) {
            return os;
        }
        String arch = System.getProperty("os.arch", "");
        if (arch.equals("amd64") || arch.equals("x86_64")) {
            arch = "x64";
        } else if (arch.equals("aarch64") || arch.equals("arm64")) {
            arch = "arm64";
        } else if (arch.equals("i386") || arch.equals("i686")) {
            arch = "x86";
        }
        return os + "-" + arch;
    }

    /**
     * The jar (or class directory) that the agent's classes were loaded from, found from the location of this class on
     * a class path; null if it cannot be told (as for the jar that the native library put on the boot class path).
     */
    static File getAgentFile() {
        try {
            URL url = AgentEnvironment.class.getResource("AgentEnvironment.class");
            if (url == null) {
                return null;
            }
            String location = url.toString();
            if (location.startsWith("jar:")) {
                return new File(new URI(location.substring(4, location.indexOf("!/"))));
            } else if (location.startsWith("file:")) {
                String suffix = AgentEnvironment.class.getName().replace('.', '/') + ".class";
                return new File(new URI(location.substring(0, location.length() - suffix.length())));
            }
        } catch (Exception e) {
            // unknown location
        }
        return null;
    }
}
