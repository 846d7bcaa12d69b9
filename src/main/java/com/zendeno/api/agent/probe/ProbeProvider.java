package com.zendeno.api.agent.probe;

/**
 * Provider of probes.
 *
 */
public interface ProbeProvider {
    public Probe[] getProbes();
}
