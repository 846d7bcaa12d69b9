/*
 * Loads the agent's native library by trying each directory in a path-separator list, stopping at
 * the first one that loads. Only after the last listed entry fails does it fall back: first to the
 * system library path, then to a platform subdirectory of the agent base directory. If all of
 * these fail, it throws UnsatisfiedLinkError.
 */
package com.zendeno.agent;

import java.io.File;
import java.util.StringTokenizer;

public class NativeLibraryLoader {

    public static void loadNativeLibrary(String paths) {
        String libraryFileName = AgentEnvironment.getLibraryFileName("zendenoti");
        // An empty string yields no tokens, so the loop never runs and the method returns without
        // loading anything or throwing.
        StringTokenizer tokenizer = new StringTokenizer(paths, File.pathSeparator);
        while (tokenizer.hasMoreTokens()) {
            try {
                String path = tokenizer.nextToken() + File.separator + libraryFileName;
                System.load(new File(path).getAbsolutePath());
                break;
            } catch (UnsatisfiedLinkError e) {
                // Earlier failures just move on to the next token. The fallbacks run only when the
                // entry that failed was the last one.
                if (!tokenizer.hasMoreTokens()) {
                    try {
                        System.loadLibrary("zendenoti");
                    } catch (UnsatisfiedLinkError ce) {
                        try {
                            File baseDir = AgentEnvironment.getAgentBaseDir();
                            if (baseDir != null) {
                                // Builds the path baseDir/<platform descriptor>/<library file
                                // name>.
                                String path = baseDir + File.separator + AgentEnvironment.getPlatformDescriptor(true) + File.separator + libraryFileName;
                                System.load(new File(path).getAbsolutePath());
                            } else {
                                throw new UnsatisfiedLinkError("Could not find " + libraryFileName + " in the native library path.");
                            }
                        } catch (UnsatisfiedLinkError ce2) {
                            throw new UnsatisfiedLinkError("Could not find " + libraryFileName + " in the native library path.");
                        }
                    }
                }
            }
        }
    }
}
