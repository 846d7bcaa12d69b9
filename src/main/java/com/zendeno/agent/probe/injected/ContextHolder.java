package com.zendeno.agent.probe.injected;

/**
 * Base of the generated context classes of injected probes (see callee.ProbeClassGenerator2).
 */
public class ContextHolder {

    /**
     * Whether payloads of injected probes are annotated in the call tree, set from the
     * annotateCustomPayloads attribute of the probe configuration (ProbeHandler.updateProbeConfig).
     */
    public static boolean annotatePayloads;
}
