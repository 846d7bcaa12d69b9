package com.zendeno.api.probe.injected.parameter;

/**
 * Parameter annotation that can be applied to instrumentation method parameters to receive the declaring class
 * of the intercepted method.
 *
 */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(value={java.lang.annotation.ElementType.PARAMETER})
public @interface DeclaringClass {
}
