/*
 * Base class for one custom telemetry line: subclasses supply sample(), while this class keeps the
 * line's status, its error report, and a flag that makes each status change reported once.
 * setStatus records a change, collectErrors hands it out and marks it reported, and resetReport
 * makes a line with a non-NONE status report again.
 */
package com.zendeno.agent.sampler;

import java.util.ArrayList;
import java.util.List;

public abstract class Telemetry2 {

    protected static final boolean DEBUG = Boolean.getBoolean("zendeno.debugTelemetries");

    private final String telemetryName;
    private final String lineName;

    /**
     * The full name is the telemetry and line names separated by a tab, so CPU and user give
     * CPU\tuser.
     */
    public static String joinNames(String telemetryName, String lineName) {
        return telemetryName + '\t' + lineName;
    }

    public abstract long sample();

    private SampleStatus status = SampleStatus.NONE;
    private String errorReport;
    /**
     * Starts true, so nothing is reported until the status first changes.
     */
    private boolean reported = true;

    public Telemetry2(String telemetryName, String lineName) {
        this.telemetryName = telemetryName;
        this.lineName = lineName;
    }

    public String getFullName() {
        return Telemetry2.joinNames(telemetryName, lineName);
    }

    /**
     * Repeating the current status changes nothing. A new status stores the cause's text and its
     * stack frames, one per line, or clears the report when the cause is null.
     */
    public synchronized void setStatus(SampleStatus status, Throwable cause) {
        if (status != this.status) {
            reported = false;
            this.status = status;
            if (cause != null) {
                StringBuilder str = new StringBuilder(cause.toString());
                StackTraceElement stackTrace[] = cause.getStackTrace();
                for (StackTraceElement stackTraceElement : stackTrace) {
                    str.append('\n').append(stackTraceElement);
                }
                errorReport = str.toString();
            } else {
                errorReport = null;
            }
        }
    }

    public synchronized void resetReport() {
        if (status != SampleStatus.NONE)
            reported = false;
    }

    /**
     * Creates the list only when adding, so a caller that passes null gets null back if nothing
     * was pending. A change back to NONE is reported too.
     */
    public synchronized List<TelemetryError> collectErrors(List<TelemetryError> errors) {
        if (!reported && status != null) {
            reported = true;
            if (errors == null)
                errors = new ArrayList<TelemetryError>();
            errors.add(new TelemetryError(getFullName(), status, errorReport));
        }
        return errors;
    }

    @Override
    public String toString() {
        return "CustomTelemetry{" +
                "telemetryName='" + telemetryName + '\'' +
                ", lineName='" + lineName + '\'' +
                '}';
    }
}
