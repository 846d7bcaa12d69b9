package com.zendeno.agent.util;


import java.lang.reflect.Method;

public class PerfCounters {

    private static Object perf;
    private static boolean unavailable;
    private static Method createStringMethod;

    public static final int CURRENT_VERSION = 5;

    private static synchronized boolean initialize() throws Throwable {
        if (perf == null && !unavailable) {
            try {
                Class<?> perfClass;
                try {
                    perfClass = Class.forName("sun.misc.Perf");
                } catch (Throwable t) {
                    perfClass = Class.forName("jdk.internal.perf.Perf");
                }
                Method getPerfMethod = perfClass.getMethod("getPerf");
                ReflectionUtil.makeAccessible(getPerfMethod);
                perf = getPerfMethod.invoke(null);
                createStringMethod = perfClass.getMethod("createString", String.class, int.class, int.class, String.class, int.class);
                ReflectionUtil.makeAccessible(createStringMethod);
            } catch (Throwable t) {
                unavailable = true;
                throw t;
            }
        }
        return !unavailable;
    }

    /**
     * Creates a string counter through sun.misc.Perf or jdk.internal.perf.Perf.
     */
    public static Object createString(String name, int varibility, int units, String value, int maxLength) throws Throwable {
        if (initialize()) {
            return createStringMethod.invoke(perf, name, varibility, units, value, maxLength);
        } else {
            throw new RuntimeException("Perf could not be initialized");
        }
    }

    public static Object createString(String name, int varibility, int units, String value) throws Throwable {
        return createString(name, varibility, units, value, value.length());
    }

}
