/*
 * Lists the agent's feature flags and decides whether an enabled set needs core features, which
 * any one of CORE, COMPLEXITY_METHODS, CUSTOM_TELEMETRIES or HTTP_CLIENT_TIMING requires.
 */
package com.zendeno.agent.config;

import java.util.EnumSet;

public enum AgentFeature 
{
	CORE,
	COMPLEXITY_METHODS,
	CUSTOM_TELEMETRIES,
	CUSTOM_TELEMETRIES_UI_ONLY,
	PROBE_EVENT_RECORDING, 
	HTTP_CLIENT_TIMING,
	SCRIPT_COMPILATION_DETAILS,
	ALLOC_FREQUENCY;
	
	/**
	 * A set holding only CUSTOM_TELEMETRIES_UI_ONLY or PROBE_EVENT_RECORDING returns false.
	 */
	public static boolean containsCoreFeatures(EnumSet<AgentFeature> enabledFeatures)
	{
		return enabledFeatures.contains(CORE) 
			|| enabledFeatures.contains(COMPLEXITY_METHODS) 
			|| enabledFeatures.contains(CUSTOM_TELEMETRIES) 
			|| enabledFeatures.contains(HTTP_CLIENT_TIMING);
	}
}
