package com.zendeno.api.probe.injected.interception;

/**
 * Define a split interception that starts a local segment or emits a payload.
 *
 */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(value={java.lang.annotation.ElementType.METHOD})
public @interface SplitInterception {
	
	/**
	 * Define the actual method invocation that will trigger the interception method.
	 * @return the method spec
	 */
	public MethodSpec method();
	
	/**
	 * Whether the interception starts a payload or clips the current segment.
	 * @return payload/segment flag
	 */
	public boolean payloads() default true;
	
	/**
	 * Whether the interception should be accepted if its callback are already being executed, i.e. reentrancy.
	 * @return the reentrancy flag
	 */
	public boolean reentrant() default false;

	/**
	 * Whether the payload should be kept if an exception occurs.
	 * @return the exception payload flag
	 */
	public boolean exceptionPayloads() default false;
}
