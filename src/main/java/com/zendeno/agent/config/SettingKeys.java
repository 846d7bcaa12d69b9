/*
 * Groups setting names, reusing the ConfigKeys strings for custom telemetries and complexity
 * methods.
 */
package com.zendeno.agent.config;

public interface SettingKeys 
{
	public static final String httpClientBodyTiming = "probe.httpClient.bodyTiming";
	public static final String customTelemetries = ConfigKeys.customTelemetries;
	public static final String complexityMethods = ConfigKeys.complexityMethods;
}
