package com.zendeno.api.probe.embedded;

/**
 * Splits of an embedded split probe: a program calls enter with the name of the split before its work and exit
 * after it. The profiling agent intercepts these methods; without the agent they do nothing.
 */
public class Split {

	private Split() {
	}

	public static void enter(Class<?> probeClass, String name) {
	}

	public static void exit() {
	}

	public static void register(Class<?> probeClass) {
	}
}
