package com.zendeno.api.probe.embedded;

/**
 * Payloads of an embedded payload probe: a program calls enter before the work of a payload and exit with its name
 * after it. The probe class is the program's own class that describes the probe. The profiling agent intercepts
 * these methods; without the agent they do nothing.
 */
public class Payload {

	private Payload() {
	}

	public static void enter(Class<?> probeClass) {
	}

	public static void enter(Class<?> probeClass, Object controlObject, Enum<?> controlObjectType) {
	}

	public static void exit(String name) {
	}

	public static void register(Class<?> probeClass) {
	}

	public static void openControlObject(Class<?> probeClass, Object controlObject, String name) {
	}

	public static void closeControlObject(Class<?> probeClass, Object controlObject) {
	}
}
