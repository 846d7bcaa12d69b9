package com.zendeno.api.agent.probe;

/**
 * Probe that executes callbacks when the interceptions specified by {@link #getInterceptionMethods()}
 * occur. These interceptions specify method entry, regular return, and exceptional return.
 *
 */
public interface InterceptorProbe extends Probe {
	/**
	 * called on entry of an intercepted method
	 * @param ctx  context for performing actions that are not related to a specific payload or event
	 * @param thisObject  the object on which the method is invoked
	 * @param methodClass  the class that defines the method
	 * @param methodName  the name of the method without the signature
	 * @param signature  the method signature using JVM notation
	 * @param metaDataDescription  the description from the metadata of the interception
	 * @param args  the arguments of the invocation
	 * @throws Throwable
	 */
	public void interceptionEnter(InterceptorContext ctx, Object thisObject, Class methodClass, String methodName,
			String signature, String metaDataDescription, Object[] args) throws Throwable;

	/**
	 * same as {@link #interceptionEnter(InterceptorContext, Object, Class, String, String, String, Object[])} except
	 * before the normal return
	 */
	public void interceptionExit(InterceptorContext ctx, Class methodClass, String methodName, String signature,
			String metaDataDescription, Object returnValue) throws Throwable;

	/**
	 * same as {@link #interceptionEnter(InterceptorContext, Object, Class, String, String, String, Object[])} except
	 * before the exceptional return
	 */
	public void interceptionExceptionExit(InterceptorContext ctx, Class methodClass, String methodName,
			String signature, String metaDataDescription, Throwable ex) throws Throwable;

	/**
	 * returns an array of all the methods for which the three callback methods should be called
	 *
	 * @return array of interception method specs
	 */
	public InterceptionMethod[] getInterceptionMethods();
}
