package com.zendeno.attach;

import com.zendeno.agent.AgentEnvironment;

import java.io.File;

/**
 * Finds the directory with the native libraries of the current platform.
 */
public class NativeLibraryLocator {

    /**
     * @param installDir the install directory
     * @return &lt;installDir&gt;/bin/&lt;platform descriptor&gt;
     */
    public static File getLibraryDir(File installDir) {
        return new File(new File(installDir, "bin"), AgentEnvironment.getPlatformDescriptor(true));
    }
}
