/*
 * Groups a unit, an integer scale and a stacked flag, all defaulted.
 */
package com.zendeno.api.probe.injected.telemetry;

public @interface TelemetryFormat {
    TelemetryUnit value() default TelemetryUnit.PLAIN;
    int scale() default 0;
    boolean stacked() default false;
}
