package com.zendeno.agent.probe.extension;

import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.custom.CustomProbeRegistry;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Creates the probe contexts of the injected probes on the probe path (system property zendeno.probePath: jars and
 * directories separated by the path separator). ProbeManager adds them to the built-in probes when it builds the
 * probe list. Without a probe path there are none.
 */
public class ExtensionProbes {

    public static final String PROBE_PATH_PROPERTY = "zendeno.probePath";

    public static Collection<ProbeContext2> createContexts() {
        String probePath = System.getProperty(PROBE_PATH_PROPERTY);
        if (probePath == null || probePath.trim().length() == 0) {
            return new ArrayList<ProbeContext2>();
        }
        return CustomProbeRegistry.loadProbes(probePath);
    }
}
