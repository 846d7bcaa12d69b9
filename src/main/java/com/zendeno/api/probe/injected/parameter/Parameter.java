package com.zendeno.api.probe.injected.parameter;

/**
 * Marks a parameter that receives the argument of the intercepted method at the given index
 */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(value={java.lang.annotation.ElementType.PARAMETER})
public @interface Parameter {

	public int value();
}
