/*
 * Chooses a ThreadLocalFactory once, during class initialization, based on the Java major version.
 * It loads a version-specific subclass reflectively and falls back to the base factory if anything
 * goes wrong.
 */
package com.zendeno.agent;

import com.zendeno.agent.util.JavaVersion;

public class RuntimeSupportHolder {

    private static ThreadLocalFactory instance;

    static {
        try {
            int javaVersion = JavaVersion.JAVA_MAJOR_VERSION;

            if (javaVersion == 5) {
                instance = new ThreadLocalFactory();
            } else if (javaVersion == 6) {
                // Loading by name keeps each version-specific class out of this class's static
                // references, so only the selected one is linked.
                instance = (ThreadLocalFactory) Class.forName("com.zendeno.agent.Java6RuntimeSupport").newInstance();
            } else if (javaVersion == 7) {
                instance = (ThreadLocalFactory) Class.forName("com.zendeno.agent.Java7RuntimeSupport").newInstance();
            } else if (javaVersion == 8) {
                instance = (ThreadLocalFactory) Class.forName("com.zendeno.agent.Java8RuntimeSupport").newInstance();
            } else if (javaVersion >= 21) {
                instance = (ThreadLocalFactory) Class.forName("com.zendeno.agent.Java21RuntimeSupport").newInstance();
            } else {
                // Any version not matched above reaches this branch, for example 11 or 17, and
                // loads Java9RuntimeSupport.
                instance = (ThreadLocalFactory) Class.forName("com.zendeno.agent.Java9RuntimeSupport").newInstance();
            }
        } catch (Throwable e) {
            // Catching Throwable also covers missing classes, linkage errors and failed casts, so
            // getInstance returns a base factory instead of class initialization failing.
            instance = new ThreadLocalFactory();
        }
    }

    public static ThreadLocalFactory getInstance() {
        return instance;
    }
}
