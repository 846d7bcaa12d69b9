package com.zendeno.api.probe.injected;

/**
 * Class annotation that defines this instrumentation class as a probe.
 *
 */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(value={java.lang.annotation.ElementType.TYPE})
public @interface Probe {

	/**
	 * Probe name.
	 * @return the name
	 */
	public String name();
	
	/**
	 * Probe description.
	 * @return description
	 */
	public String description() default "";

	/**
	 * Whether the probe can generate events.
	 * @return event flag
	 */
	public boolean events() default true;

	/**
	 * Whether the probe can create and use control objects.
	 * @return control object flag
	 */
	public boolean controlObjects() default false;

	/**
	 * Whether the probe creates default telemetries.
	 * @return telemetry flag
	 */
	public boolean defaultTelemetries() default true;

	/**
	 * If the probe creates payloads with custom type, specify the enum class of the custom types.
	 * @return enum class of custom types
	 */
	public Class<? extends Enum> customTypes() default Enum.class;

}
