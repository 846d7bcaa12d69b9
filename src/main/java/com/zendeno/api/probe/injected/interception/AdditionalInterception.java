package com.zendeno.api.probe.injected.interception;

/**
 * Define an additional interception with the given invocation type.
 *
 */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(value={java.lang.annotation.ElementType.METHOD})
public @interface AdditionalInterception {

	public InvocationType value();
}
