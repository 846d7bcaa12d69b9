/*
 * Takes a heap dump outside the regular dump path, choosing the mechanism per JVM. When
 * JavaVersion.isIbmJvm reports true, it reflectively calls DiagnosticUtils.triggerDumpsImpl.
 * Otherwise it calls a native writer, which is allowed only on Java 11 or later under Windows,
 * Linux or macOS. The reflective method is looked up lazily and cached in a volatile holder, and
 * native dumps are serialized on the class lock.
 */
package com.zendeno.agent;

import com.zendeno.agent.util.JavaVersion;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HotspotManagement {

    private native static boolean alternativeHprof0(String fileName, boolean allocStackTraces) throws Exception;

    private volatile static DumpTriggerHolder ibmTriggerDumpsImplHolder = null;

    public static boolean isAlternativeHeapDumpPossible(ThreadLocalFactory threadLocalFactory) {
        if (JavaVersion.isIbmJvm()) {
            return isAlternativePhdPossible(threadLocalFactory);
        } else {
            return isAlternativeHprofPossible();
        }
    }

    public static boolean alternativeHeapDump(ThreadLocalFactory threadLocalFactory, String fileName, boolean allocStackTraces) throws Exception {
        if (JavaVersion.isIbmJvm()) {
            return alternativePhd(threadLocalFactory, fileName);
        } else {
            return alternativeHprof(fileName, allocStackTraces);
        }
    }

    private static boolean isAlternativePhdPossible(ThreadLocalFactory threadLocalFactory) {
        if (JavaVersion.isIbmJvm() && JavaVersion.hasDiagnosticUtils()) {
            // A failed lookup stores a holder with a null method, so later checks return false
            // without retrying.
            if (ibmTriggerDumpsImplHolder == null) {
                try {
                    Class<?> diagnosticUtils = Class.forName("openj9.internal.tools.attach.target.DiagnosticUtils");
                    Method m = diagnosticUtils.getDeclaredMethod("triggerDumpsImpl", new Class[]{String.class, String.class});
                    threadLocalFactory.setAccessibleOverride(m, true);
                    ibmTriggerDumpsImplHolder = new DumpTriggerHolder(m);
                } catch (Throwable t) {
                    ibmTriggerDumpsImplHolder = new DumpTriggerHolder(null);
                }
            }
            DumpTriggerHolder triggr = ibmTriggerDumpsImplHolder;
            return triggr != null && triggr.method != null;
        } else {
            return false;
        }
    }

    private static boolean alternativePhd(ThreadLocalFactory threadLocalFactory, String fileName) {
        try {
            if (!isAlternativePhdPossible(threadLocalFactory)) {
                return false;
            }
            final DumpTriggerHolder triggr = ibmTriggerDumpsImplHolder;
            if (triggr == null) {
                return false;
            }
            Method m = triggr.method;
            if (m == null) {
                return false;
            }
            // Example: fileName /tmp/h.dmp sends "heap:file=/tmp/h.dmp" as the first argument; any
            // invocation failure is printed and reported as false.
            m.invoke(null, new Object[]{"heap:file=" + fileName, "heapDumpToFile"});
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    private static boolean isAlternativeHprofPossible() {
        return !JavaVersion.isIbmJvm() && JavaVersion.JAVA_MAJOR_VERSION >= 11 && (AgentEnvironment.isWindows() || AgentEnvironment.isLinux() || AgentEnvironment.isMacOS());
    }

    private static boolean alternativeHprof(String fileName, boolean allocStackTraces) throws Exception {
        if (isAlternativeHprofPossible()) {
            // Holding the class lock allows only one native dump at a time.
            synchronized (HotspotManagement.class) {
                return alternativeHprof0(fileName, allocStackTraces);
            }
        }
        return false;
    }

    /**
     * Loads RuntimeSupportHolder by name and calls its static getInstance reflectively; every
     * reflective failure propagates to the caller.
     */
    public static ThreadLocalFactory findVersionSpecificHelper() throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Class<?> clazz = Class.forName("com.zendeno.agent.RuntimeSupportHolder");
        Method m = clazz.getMethod("getInstance");
        return (ThreadLocalFactory) m.invoke(null);
    }

    /**
     * A null holder means no lookup has been done yet, while a holder with a null method means the
     * lookup failed.
     */
    static class DumpTriggerHolder {
        public final Method method;

        public DumpTriggerHolder(Method method) {
            this.method = method;
        }
    }
}
