/*
 * Marks the agent as attached at runtime, loads the native library from libPath when one is given
 * (printing any load failure), and starts VM initialization with the options; initDone then starts
 * the sampler.
 */
package com.zendeno.agent;

public class AttachManager {
    public static boolean attachMode = false;

    static void init(String libPath, String options) {
        attachMode = true;
        if (libPath != null) {
            try {
                System.load(libPath);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        Agent.vmInit(true, options);
    }

    static void initDone() {
        Agent.startSampler();
    }
}
