/*
 * Lists the units a telemetry format can name; PLAIN is the default.
 */
package com.zendeno.api.probe.injected.telemetry;

public enum TelemetryUnit {
    PLAIN, PER_SECOND, PERCENT, MILLISECONDS, MICROSECONDS, BYTES
}
