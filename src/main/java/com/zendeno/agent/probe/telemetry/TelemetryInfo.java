/*
 * Copies the value, line and nested format attributes of a telemetry annotation into a Telemetry
 * implementation by reflection, wrapping the nested format annotation in a TelemetryFormatInfo.
 */
package com.zendeno.agent.probe.telemetry;

import com.zendeno.api.probe.injected.telemetry.Telemetry;
import com.zendeno.api.probe.injected.telemetry.TelemetryFormat;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;

public class TelemetryInfo extends AnnotationAttributeReader implements Telemetry {

    private final String text;
    private final String line;
    private final TelemetryFormatInfo format;

    public TelemetryInfo(Annotation annotation) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        this.text = (String)readAttribute("value", annotation);
        this.line = (String)readAttribute("line", annotation);

        // The nested annotation counts toward this object's allDefault as a whole, while its own
        // attributes are tracked separately by the TelemetryFormatInfo built next.
        final Annotation formatAnnotation = (Annotation) readAttribute("format", annotation);

        format = new TelemetryFormatInfo(formatAnnotation);
    }

    public String value() {
        return text;
    }

    public String line() {
        return line;
    }

    public TelemetryFormatInfo getFormat() {
        return format;
    }

    public Class<? extends Annotation> annotationType() {
        return Telemetry.class;
    }

    public TelemetryFormat format() {
        return getFormat();
    }
}
