/*
 * Holds invocation counts keyed by MethodIdentifier; setCounts swaps in a whole new map and
 * getCount reads whichever map is current.
 */
package com.zendeno.agent.config;

import java.util.HashMap;
import java.util.Map;

public class MethodInvocationCounts
{ 

	public static int getCount(MethodIdentifier mid)
	{
		// Methods absent from the last set of counts report 0.
		Integer value = methodInvocationCounts.get(mid);
		return value == null ? 0 : value.intValue();
	}

	/** results holds the counts, class names, method names and signatures as parallel arrays */
	public static void setCounts(Object[] results)
	{
		if (results == null)
			return;
		
		int[] counts = (int[]) results[0];

		String[] classNames = (String[]) results[1];
		String[] methodNames = (String[]) results[2];
		String[] signatures = (String[]) results[3];
		
		// The new map is filled before being assigned to the volatile field, so readers see either
		// the old map or the complete new one.
		Map map = new HashMap();
		for (int i = 0; i < counts.length; i++)
			map.put(new MethodIdentifier(classNames[i], methodNames[i], signatures[i]), counts[i]);
		methodInvocationCounts = map;
	}

	private static volatile Map<MethodIdentifier, Integer> methodInvocationCounts = new HashMap<MethodIdentifier, Integer>();
}
