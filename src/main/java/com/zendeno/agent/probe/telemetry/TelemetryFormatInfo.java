/*
 * Copies the value, scale and stacked attributes of an annotation into a TelemetryFormat
 * implementation, reading each reflectively by name, so the source annotation only needs matching
 * attribute names and types.
 */
package com.zendeno.agent.probe.telemetry;

import com.zendeno.api.probe.injected.telemetry.TelemetryFormat;
import com.zendeno.api.probe.injected.telemetry.TelemetryUnit;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;

public class TelemetryFormatInfo extends AnnotationAttributeReader implements TelemetryFormat {

    private final TelemetryUnit timeUnit;
    private final int scaleFactor;
    private final boolean stacked;

    public TelemetryFormatInfo(Annotation annotation) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        TelemetryUnit timeUnit = TelemetryUnit.PLAIN;
        try {
            final Object value = readAttribute("value", annotation);
            // The enum is mapped across by constant name; a name missing from TelemetryUnit throws
            // IllegalArgumentException and leaves PLAIN in place.
            timeUnit = TelemetryUnit.valueOf(((Enum)value).name());
        } catch (IllegalArgumentException e) {
            // allDefault is reset to true here, discarding any non-default mark readAttribute set
            // for the unmapped value.
            allDefault = true;
        }
        this.timeUnit = timeUnit;

        this.scaleFactor = (Integer)readAttribute("scale", annotation);
        this.stacked = (Boolean)readAttribute("stacked", annotation);
    }

    public TelemetryUnit value() {
        return timeUnit;
    }

    public int scale() {
        return scaleFactor;
    }

    public boolean stacked() {
        return stacked;
    }

    public Class<? extends Annotation> annotationType() {
        return TelemetryFormat.class;
    }
}
