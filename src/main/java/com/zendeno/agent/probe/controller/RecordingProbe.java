/*
 * Base for probes whose recording depends on a ProbeLifecycle. By default that lifecycle takes its
 * thread manager, error handling and enabled/active flags from agent-wide static state.
 * setInterceptorRecorder can swap in another lifecycle and returns this, so it can be chained
 * after construction.
 */
package com.zendeno.agent.probe.controller;

import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.InterceptorProbeBase;
import com.zendeno.agent.probe.ProbeHandler;

public abstract class RecordingProbe extends InterceptorProbeBase {
	private ProbeLifecycle interceptorRecorder = new DefaultInterceptorRecorder();

	public RecordingProbe(boolean preprocessorProbe) {
		super(preprocessorProbe);
	}

	public RecordingProbe setInterceptorRecorder(ProbeLifecycle interceptorRecorder) {
		this.interceptorRecorder = interceptorRecorder;

		return this;
	}

	/**
	 * Subclasses read the lifecycle through this getter, so a replacement set with
	 * setInterceptorRecorder applies to every later use.
	 */
	protected ProbeLifecycle getInterceptorRecorder() {
		return interceptorRecorder;
	}

	private static class DefaultInterceptorRecorder implements ProbeLifecycle {
		public ProbeThreadManager getThreadManager() {
			return ZendeNoThreadManager.getZendeNoThreadManager();
		}

		public void handleError(Throwable throwable) throws Throwable {
			// The true argument is passed through unchanged to ProbeHandler.handleThrowable.
			ProbeHandler.handleThrowable(throwable, true);
		}

		public boolean isEnabled() {
			return InstrumentationCallee.isCallTreeRecording();
		}

		public boolean isActive() {
			return InstrumentationCallee.isLocalTrackableRecording();
		}


	}
}
