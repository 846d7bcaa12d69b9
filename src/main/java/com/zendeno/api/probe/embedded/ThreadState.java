package com.zendeno.api.probe.embedded;

/**
 * The thread state that the profiling agent shows for the current thread between enter and exit. The agent
 * intercepts these methods; without the agent they do nothing.
 */
public enum ThreadState {
	RUNNABLE,
	WAITING,
	BLOCKED,
	NETIO;

	public void enter() {
	}

	public static void exit() {
	}
}
