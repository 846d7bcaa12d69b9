/*
 * Thread states a probe can mark; enter and exit do nothing here.
 */
package com.zendeno.api.probe.injected;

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
