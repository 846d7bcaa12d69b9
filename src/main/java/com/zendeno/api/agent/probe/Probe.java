package com.zendeno.api.agent.probe;

/**
 * A code module that is the ZendeNo API representation of a Probe
 *
 */
public interface Probe {
    /**
     * Get the declarative metadata of the probe.
     *
     * @return the metadata object
     */
    public ProbeMetaData getMetaData();
}
