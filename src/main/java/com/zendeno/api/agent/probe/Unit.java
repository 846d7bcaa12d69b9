/*
 * Fixed set of telemetry units passed to addCustomTelemetry. The private constructor keeps other
 * code from making more, so these seven constants can be compared by identity.
 */
package com.zendeno.api.agent.probe;

/**
 * Alternate type-safe enum with a few instances representing units of telemetries.
 *
 */
public class Unit {
    /**
     * units of telemetries
     */
    public static final Unit PLAIN = new Unit("plain");
    public static final Unit PER_SECOND = new Unit("per second");
    public static final Unit PERCENT = new Unit("percent");
    public static final Unit BYTES = new Unit("bytes");
    public static final Unit NANOSECONDS = new Unit("nanoseconds");
    public static final Unit MICROSECONDS = new Unit("microseconds");
    public static final Unit MILLISECONDS = new Unit("milliseconds");

    private String name;

    private Unit(String name) {
        this.name = name;
    }

    /**
     * Returns the label given at construction, for example PER_SECOND prints "per second".
     */
    @Override
    public String toString() {
        return name;
    }
}
