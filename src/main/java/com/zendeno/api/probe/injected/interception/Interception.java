package com.zendeno.api.probe.injected.interception;

/**
 * Define a single interception.
 *
 */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(value={java.lang.annotation.ElementType.METHOD})
public @interface Interception {
	
	/**
	 * Define when the interception method maps to the invocation, e.g. on exit.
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
	public boolean reentrant() default true;
}
