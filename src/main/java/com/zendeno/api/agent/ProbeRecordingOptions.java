package com.zendeno.api.agent;

/**
 * Options for {@link Controller#startProbeRecording(String, ProbeRecordingOptions)}. Both are off by default.
 */
public class ProbeRecordingOptions {
    private boolean events;
    private boolean connectionLeaks;

    /**
     * Record single probe events, not only hotspots and telemetries.
     */
    public ProbeRecordingOptions events(boolean events) {
        this.events = events;
        return this;
    }

    public boolean isEvents() {
        return events;
    }

    /**
     * Record connection leaks (JDBC probe).
     */
    public ProbeRecordingOptions connectionLeaks(boolean connectionLeaks) {
        this.connectionLeaks = connectionLeaks;
        return this;
    }

    public boolean isConnectionLeaks() {
        return connectionLeaks;
    }
}
