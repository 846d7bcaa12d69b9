package com.zendeno.api.probe.injected.interception;

/**
 * Definition of an invocation type.
 *
 */
public enum InvocationType {
	ENTER,
	EXIT,
	RETURN,
	EXCEPTION
}
