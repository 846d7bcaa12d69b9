package com.zendeno.api.probe.injected.parameter;

/**
 * Marks a parameter that receives the object on which the intercepted method is invoked
 */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(value={java.lang.annotation.ElementType.PARAMETER})
public @interface ThisValue {
}
