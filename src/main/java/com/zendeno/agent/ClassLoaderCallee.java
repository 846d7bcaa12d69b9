/*
 * Decides which class names class-loader hooks send to the boot loader, and loads those classes
 * with a boot-loader lookup. A name qualifies only if it lies in the agent, agent-API or
 * injected-probe packages and does not start with ZENDENO_SCRIPT_PREFIX.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeErrorLogger;

public class ClassLoaderCallee {

    public static boolean __ejt_useBootClassLoader(Object obj, String name) {
        try {
            if (name != null && obj instanceof ClassLoader) {
                return usedBootClassLoader(name);
            }
        } catch (Throwable t) {
        }
        return false;
    }

    private static boolean usedBootClassLoader(String name) {
        if (name.startsWith("com.zendeno.")) {
            // Example: com.zendeno.agent.Foo yields true, com.zendeno.agent.__ZendeNo_X yields
            // false, and com.zendeno.other.Bar yields false.
            return (!name.startsWith(ZENDENO_SCRIPT_PREFIX)
                    && (name.startsWith("com.zendeno.agent")
                    || name.startsWith("com.zendeno.api.agent")
                    || name.startsWith("com.zendeno.api.probe.injected")));
        }
        return false;
    }

    public static Class __ejt_loadClass(Object o, String name) throws ClassNotFoundException {
        // For the callee-context package, a class already loaded by the given loader is returned
        // first; any failure is logged and control falls through to the plain boot-loader lookup
        // below.
        if (name.startsWith("com.zendeno.agent.callee.context")) {
            try {
                Class<?> c = ProbeHandler.findLoadedClass((ClassLoader) o, name);
                if (c != null) {
                    return c;
                }
                return Class.forName(name, false, null);
            } catch (Throwable throwable) {
                ProbeErrorLogger.log(throwable);
            }
        }
        return Class.forName(name, false, null);
    }

    public static final String ZENDENO_SCRIPT_PREFIX = "com.zendeno.agent.__ZendeNo_";
}
