/*
 * Finds a heap-dump bean through the platform management API and keeps the dump path it finds. The
 * first call to isHeapDumpSupported looks reflectively for a management interface whose name ends
 * in the runtime-specific suffix. It caches the bean class and getter, or marks an alternative
 * dump route, and dumpHeap then picks HotspotManagement, the cached bean or the inherited
 * implementation in that order.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.context.ProbeErrorLogger;
import com.zendeno.agent.util.JavaVersion;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;

public class Java7RuntimeSupport extends Java6RuntimeSupport {

    private static final String diagnosticBeanSuffix;

    static {
        boolean openJ9 = JavaVersion.isOpenJ9();
        // The suffix selects the bean by name ending, so OpenJ9 and HotSpot runtimes each match
        // their own diagnostics interface.
        diagnosticBeanSuffix = openJ9 ? "OpenJ9DiagnosticsMXBean" : "HotSpotDiagnosticMXBean";
    }

    private Class<?> diagnosticBeanClass;
    private Method platformBeanGetter;
    /**
     * Guards the probe so it runs only on the first call; later calls answer from the cached
     * fields without probing again.
     */
    private boolean initialized;
    private boolean alternativeHeapDumpUsed;

    @Override
    public synchronized boolean isHeapDumpSupported() {
        if (!initialized) {
            initialized = true;
            try {
                Class<ManagementFactory> managementFactoryClass;
                try {
                    managementFactoryClass = ManagementFactory.class;
                } catch (Throwable t) {
                    // ManagementFactory may be missing on some runtimes
                    if (ProbeErrorLogger.isAlternativeRuntime()) {
                        alternativeHeapDumpUsed = HotspotManagement.isAlternativeHeapDumpPossible(this);
                        return alternativeHeapDumpUsed;
                    } else {
                        throw t;
                    }
                }
                platformBeanGetter = managementFactoryClass.getMethod("getPlatformMXBean", Class.class);
                Method getInterfacesMethod = managementFactoryClass.getMethod("getPlatformManagementInterfaces");
                Collection<Class<?>> interfaces = (Collection<Class<?>>) getInterfacesMethod.invoke(null);
                // If no interface name matches, platformBeanGetter stays set but
                // diagnosticBeanClass stays null, so the final check falls through to the
                // inherited class-loading test.
                for (Class<?> intf : interfaces) {
                    if (intf.getName().endsWith(diagnosticBeanSuffix)) {
                        diagnosticBeanClass = intf;
                        return true;
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return (diagnosticBeanClass != null && platformBeanGetter != null) || alternativeHeapDumpUsed || super.isHeapDumpSupported();
    }

    @Override
    public synchronized void dumpHeap(String fileName, boolean live) throws Exception {
        // Calling the check first guarantees the one-time probe has run and filled the fields used
        // below.
        if (!isHeapDumpSupported()) {
            throw new UnsupportedOperationException("no diagnostic bean found");
        }
        if (alternativeHeapDumpUsed) {
            HotspotManagement.alternativeHeapDump(this, fileName, live);
        } else if (diagnosticBeanClass != null && platformBeanGetter != null) {
            Object diagnosticBean = platformBeanGetter.invoke(null, diagnosticBeanClass);
            // OpenJ9 takes a dump type and file name, so the live flag is not passed on that path.
            if (JavaVersion.isOpenJ9()) {
                Method dumpMethod = diagnosticBeanClass.getMethod("triggerDumpToFile", String.class, String.class);
                dumpMethod.invoke(diagnosticBean, "heap", fileName);
            } else {
                Method dumpMethod = diagnosticBeanClass.getMethod("dumpHeap", String.class, Boolean.TYPE);
                dumpMethod.invoke(diagnosticBean, fileName, live);
            }
        } else {
            super.dumpHeap(fileName, live);
        }
    }
}
