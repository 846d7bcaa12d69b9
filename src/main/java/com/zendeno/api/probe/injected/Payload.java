package com.zendeno.api.probe.injected;

/**
 * Agent representation of a probe payload.
 *
 */
public interface Payload {
	public String getName();
	public Enum<?> getEventType();
	public Object getControlObject();
}
