/*
 * Creates one MethodFilter per probe class name, shared by all threads. Lookups read a volatile
 * copy-on-write map without locking. A miss builds the filter outside the lock and publishes it
 * under the class lock, and the first filter stored for a name wins. Failed classes are cached as
 * NO_PROBE and returned as null, so they are not rebuilt.
 */
package com.zendeno.agent.probe.reflect;

import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.probe.ProbeManager;
import com.zendeno.agent.probe.custom.CustomProbeRegistry;

import java.util.IdentityHashMap;

public class ProbeRegistry {
    private static final MethodFilter NO_PROBE = new ReflectiveControlProbe();

    /**
     * IdentityHashMap compares keys by reference, so only the same String instance hits; the map
     * is replaced, never changed, once published.
     */
    private static volatile IdentityHashMap<String, MethodFilter> probeCache = new IdentityHashMap<>();

    public static MethodFilter getOrCreateProbe(Class splitClass, Class probeClass, String probeClassName, boolean cacheFlags) {
        MethodFilter probe = probeCache.get(probeClassName);

        if (probe == null) {
            // The flag is set back to false only if this call returned false, so an enclosing
            // ignored region stays ignored.
            boolean ignored = InstrumentationCallee.setIgnoredForInstrumentation(true);
            MethodFilter createdProbe;
            try {
                // cacheFlags, passed as true for split probes, selects ReflectiveFlagsProbe.
                createdProbe = cacheFlags ? new ReflectiveFlagsProbe(probeClass)
                        : new ReflectiveControlProbe(splitClass, probeClass);
            } catch (Throwable e) {
                System.err.println("ZendeNo> ERROR parsing embedded probe " + probeClass);
                e.printStackTrace();
                createdProbe = NO_PROBE;
            } finally {
                if (!ignored)
                    InstrumentationCallee.setIgnoredForInstrumentation(false);
            }

            // re-check under the lock, another thread may have registered
            // a probe for this class in the meantime
            synchronized (ProbeRegistry.class) {
                IdentityHashMap<String, MethodFilter> newMap = new IdentityHashMap<>(probeCache);
                probe = newMap.get(probeClassName);
                // If another thread stored a filter first, that one is returned and createdProbe
                // is dropped without initProbe.
                if (probe == null) {
                    probe = createdProbe;
                    initProbe(probe, probeClass);
                    newMap.put(probeClassName, probe);
                    probeCache = newMap;
                }
            }
        }

        // NO_PROBE is reported as null
        return probe == NO_PROBE ? null : probe;
    }

    /**
     * Every stored filter, NO_PROBE included, gets a probe id; only those with events or
     * telemetries are registered and initialized.
     */
    private static synchronized void initProbe(MethodFilter probe, Class probeClass) {
        probe.loadTime = CustomProbeRegistry.allocateProbeId();

        if (probe.hasEvents() || !probe.getTelemetries().isEmpty()) {
            ProbeManager.registerScriptProbe(probe, probeClass.getName());
            probe.initialize();
        }
    }
}
