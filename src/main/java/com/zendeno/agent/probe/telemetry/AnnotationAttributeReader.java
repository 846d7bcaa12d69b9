/*
 * Reads annotation attributes by reflection and tracks whether every attribute read so far equals
 * its declared default, which isAllDefault reports.
 */
package com.zendeno.agent.probe.telemetry;

import com.zendeno.agent.util.ReflectionUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AnnotationAttributeReader {

    protected boolean allDefault = true;

    /**
     * Throws NoSuchMethodException when the annotation type lacks the named attribute.
     */
    protected Object readAttribute(String attributeName, Annotation annotation) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        Method method = ReflectionUtil.makeAccessible(annotation.annotationType().getMethod(attributeName));

        Object value = method.invoke(annotation);

        Object defaultValue = method.getDefaultValue();

        // An attribute without a declared default has a null defaultValue, so any non-null value
        // counts as non-default and clears the flag.
        boolean isDefault = (value == defaultValue) || (value != null && value.equals(defaultValue));

        // cleared as soon as any attribute differs from its default
        if (!isDefault)
            allDefault = false;

        return value;
    }

    public boolean isAllDefault() {
        return allDefault;
    }
}
