package com.zendeno.api.probe.injected.interception;

/**
 * Definition of a method as an invocation.
 *
 */
public @interface MethodSpec {
	
	/**
	 * Class name of the class defining the method in Java notation (with dots), e.g. {@code java.lang.String}.
	 * @return the class name
	 */
	public String className();

	/**
	 * Method name, e.g. {@code "indexOf"}.
	 * @return the method name
	 */
	public String methodName();
	
	/**
	 * Whether subtypes of the class should be matched as well.
	 * @return the subtypes flag
	 */
	public boolean subtypes() default false;

	/**
	 * Parameter types as class names in Java notation (with dots) or primitive types (e.g. {@code boolean} or {@code int}).
	 * @return parameter types
	 */
	public String[] parameterTypes();

	/**
	 * Return type as a class name in Java notation (with dots), primitive type, or array type (e.g. {@code byte[]}).
	 * @return return type
	 */
	public String returnType();
}
