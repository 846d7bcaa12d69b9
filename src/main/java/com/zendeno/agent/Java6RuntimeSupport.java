/*
 * Gives the base runtime behaviour for the agent. It reads the JVM argument string from agent
 * properties and keeps only two garbage-collector flags. It also produces heap dumps by
 * reflectively creating the sun.management.HotSpotDiagnostic class and calling its
 * dumpHeap(String, boolean). Subclasses override these methods and fall back to them when their
 * own mechanisms are unavailable.
 */
package com.zendeno.agent;

import com.zendeno.agent.util.JavaVersion;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import jdk.internal.vm.VMSupport;

public class Java6RuntimeSupport extends ThreadLocalFactory {

    /**
     * Splits sun.jvm.args on spaces and keeps tokens starting with either GC flag; for "-Xmx1g
     * -XX:+UseParNewGC" the result is ["-XX:+UseParNewGC"]. A null or blank value, or any failure,
     * yields an empty list.
     */
    @Override
    public List<String> getJvmArgs() {
        List<String> result = new ArrayList<>();
        try {
            Properties properties = VMSupport.getAgentProperties();
            String jvmArgs = properties.getProperty("sun.jvm.args");
            if (jvmArgs != null) {
                if (jvmArgs.trim().length() > 0) {
                    StringTokenizer tokenizer = new StringTokenizer(jvmArgs, " ");
                    while (tokenizer.hasMoreTokens()) {
                        String token = tokenizer.nextToken();
                        if (token.startsWith("-XX:+UseParNewGC") ||
                            token.startsWith("-XX:+UseConcMarkSweepGC")) {
                            result.add(token);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // ignore
        }
        return result;
    }

    /**
     * Always false on OpenJ9; elsewhere true only if the diagnostic class can be loaded.
     */
    @Override
    public boolean isHeapDumpSupported() {
        if (JavaVersion.isOpenJ9()) {
            return false;
        }
        try {
            loadDiagnosticClass();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Needs a public no-argument constructor on the diagnostic class; reflection and invocation
     * failures propagate to the caller.
     */
    @Override
    public void dumpHeap(String fileName, boolean live) throws Exception {
        Class<?> diagnosticClass = loadDiagnosticClass();
        Method dumpMethod = diagnosticClass.getMethod("dumpHeap", String.class, Boolean.TYPE);
        Object diagnosticBean = diagnosticClass.getConstructor().newInstance();
        dumpMethod.invoke(diagnosticBean, fileName, live);
    }

    private static Class<?> loadDiagnosticClass() throws ClassNotFoundException {
        ManagementFactory.getRuntimeMXBean(); // touches the management factory before the diagnostic class is loaded
        return Class.forName("sun.management.HotSpotDiagnostic");
    }
}
