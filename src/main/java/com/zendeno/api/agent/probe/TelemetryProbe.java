package com.zendeno.api.agent.probe;

/**
 * Probe that records telemetry data.
 *
 */
public interface TelemetryProbe extends Probe {
    /**
     * Fill the result vector with telemetry data. The telemetry channels are defined
     * by {@link ProbeMetaData#addCustomTelemetry(String, Unit, float)}.
     *
     * @param ctx  the probe context
     * @param resultVector  the vector that receives the telemetry values
     */
    public void fillTelemetryData(ProbeContext ctx, int[] resultVector);
}
