/*
 * Fills a caller-supplied array of telemetry values for a probe context.
 */
package com.zendeno.agent.probe;

import com.zendeno.api.agent.probe.ProbeContext;

public abstract interface TelemetryFiller
{
  public abstract void fillTelemetryData(ProbeContext context, long[] values);
}
