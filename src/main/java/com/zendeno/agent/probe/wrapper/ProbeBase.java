/*
 * Base for probe classes that bracket intercepted code: __ejt_enter starts interception on the
 * tracker with this probe's id and kind, and __ejt_exit calls exitAndRestore on it. Any Throwable
 * from the tracker goes to ProbeHandler.handleThrowable instead of reaching the caller.
 */
package com.zendeno.agent.probe.wrapper;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.controller.ThreadTrackingProbe;

public abstract class ProbeBase {
    private final int probeId;
    private final ThreadTrackingProbe tracker;
    private final int kind;

    protected ProbeBase(int probeId, ThreadTrackingProbe tracker, int kind) {
        this.probeId = probeId;
        this.tracker = tracker;
        this.kind = kind;
    }

    /**
     * Final so subclasses keep the rule that tracker failures never propagate.
     */
    protected final void __ejt_enter() {
        try {
            tracker.beginInterception(probeId, kind);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    protected final void __ejt_exit() {
        try {
            tracker.exitAndRestore();
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }
}
