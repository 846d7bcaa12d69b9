package com.zendeno.api.probe.injected.interception;

/**
 * Define a single interception that creates a payload.
 *
 */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(value={java.lang.annotation.ElementType.METHOD})
public @interface PayloadInterception {
	
	/**
	 * Defines on which invocation type the interception method is called.
	 * @return the invocation type
	 */
	public InvocationType invokeOn();

	/**
	 * Define the actual method invocation that will trigger the interception method.
	 * @return the method spec
	 */
	public MethodSpec method();
	
	/**
	 * Whether the interception should be accepted if its callback are already being executed, i.e. reentrancy.
	 * @return the reentrancy flag
	 */
	public boolean reentrant() default false;
	
	/**
	 * Whether an exception during payload execution should keep the payload or discard it (default)
	 * @return the exception payload flag
	 */
	public boolean exceptionPayloads() default false;
}
