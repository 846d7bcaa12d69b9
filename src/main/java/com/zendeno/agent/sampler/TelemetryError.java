package com.zendeno.agent.sampler;

/**
 * A failed sample of a custom telemetry, reported once to the native side: the telemetry's full
 * name, the reason and, if an exception caused it, its stack trace.
 */
public class TelemetryError {
    private final String name;
    private final SampleStatus status;
    private final String errorReport;

    public TelemetryError(String name, SampleStatus status, String errorReport) {
        this.name = name;
        this.status = status;
        this.errorReport = errorReport;
    }

    public String getName() {
        return name;
    }

    public SampleStatus getStatus() {
        return status;
    }

    public String getErrorReport() {
        return errorReport;
    }
}
