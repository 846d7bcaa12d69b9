package com.zendeno.api.probe.injected;

/**
 * Probe context for the creation of control objects and payloads.
 *
 */
public interface ProbeContext {

	public void openControlObject(Object controlObject, String name);
	
	public void closeControlObject(Object controlObject);
	
	/**
	 * Create a payload associated with a named event type.
	 * @param name the name of the explicitly named payload
	 * @param controlObject the control object associated with the action triggering the payload
	 * @param eventType the event type
	 * @return the payload object
	 */
	public Payload createPayload(String name, Object controlObject, Enum<?> eventType);
	
	/**
	 * Create a payload associated with the event type whose name is determined later.
	 * @param controlObject the control object associated with the action triggering the payload
	 * @param eventType the event type
	 * @return the payload object
	 */
	public Payload createPayloadWithDeferredName(Object controlObject, Enum<?> eventType);
	
	/**
	 * Get the payload that encloses the currently active one.
	 * @return the outer payload
	 */
	public Payload getOuterPayload();
	
	public void restartTiming();
	
	public void restartTimingAndLocation();
	
	public boolean isRecording();
}
