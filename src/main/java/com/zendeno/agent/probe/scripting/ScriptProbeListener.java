/*
 * Records one timed event per outermost intercepted call on a thread, with a payload produced by a
 * script. On entry it does nothing unless recording is on; it uses the shared CallState to detect
 * the outermost call, asks the method context for the script, and stores a timed pending call when
 * the script returns a payload. On exit or exception the same CallState gives the pending call
 * back at the matching depth, and the event is flagged, written and added to the probe context.
 */
package com.zendeno.agent.probe.scripting;

import com.zendeno.agent.GlobalScriptContext;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.custom.ProbeBase;
import com.zendeno.agent.probe.scripting.XmlProbeLoader.CallState;
import com.zendeno.agent.scripts.ProbeScript;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.api.agent.probe.ProbeEvent;

/**
 * Probe listener that records an event with a script-computed payload for the
 * outermost intercepted call on a thread. Instances are registered with {@link MethodProbe}.
 */
class ScriptProbeListener implements ProbeListener {
    private final ThreadLocal<CallState> threadState;
    private final String scriptName;
    private final int probeId;
    private final ProbeContext2 instrumenter;
    private final int groupId;
    private final int flags;
    private final boolean flushOnExit;

    public ScriptProbeListener(ThreadLocal<CallState> threadState, String scriptName,
                               int id, ProbeContext2 instrumenter, int groupId,
                               int flags, boolean flushOnExit) {
        this.threadState = threadState;
        this.scriptName = scriptName;
        this.probeId = id;
        this.instrumenter = instrumenter;
        this.groupId = groupId;
        this.flags = flags;
        this.flushOnExit = flushOnExit;
    }

    public void methodEnter(Class stubbedClass, MethodContext methodContext, Object object, Object[] params, int methodDescriptor) throws Exception {
        try {
            // The depth is raised even when not recording, so that every later exit is matched by
            // an enter.
            CallState state = threadState.get();
            boolean outermost = state.enter();

            if (!instrumenter.isRecording())
                return;

            if (outermost) {
                String payload = resolvePayload(stubbedClass, methodContext, object, params);

                if (payload != null) {
                    // A null payload, from a missing script or a script that returns null, records
                    // nothing, and the later exit finds no pending call.
                    recordEvent(payload, state);
                }
            }
        } catch (Throwable t) {
            // Any failure, including a script exception, is printed to the trigger log and not
            // passed on to the intercepted method.
            t.printStackTrace(TriggerLog.out);
        }
    }

    private String resolvePayload(Class stubbedClass, MethodContext methodContext, Object object, Object[] params) throws Exception {
        String payload = null;

        ProbeScript script = methodContext.resolveScript(scriptName, probeId);

        if (script != null) {
            payload = script.getPayload(GlobalScriptContext.getInstance(), stubbedClass, object, params);
        }
        return payload;
    }

    private void recordEvent(String payload, CallState state) {
        ProbeBase pendingProbe = new ProbeBase(instrumenter, payload, groupId);

        // Timing starts after the payload is computed, so the script's own run time is left out of
        // the event.
        state.threadManager.fillTiming(pendingProbe);

        state.setPending(pendingProbe);
    }

    public void methodExit(Object retVal, Class stubbedClass, MethodContext methodContext, int methodDescriptor) throws Exception {
        finishCall();
    }

    public void methodException(Throwable t, Class stubbedClass, MethodContext methodContext, int methodDescriptor) throws Exception {
        finishCall();
    }

    public void cleanup() {
        // Called when the dispatcher replaces its listeners, so recorded data is flushed before
        // the listener is dropped.
        instrumenter.flushRecorder();
    }

    private void finishCall() {
        CallState state = threadState.get();
        ProbeBase pending = state.exit();

        // Null for nested exits, for calls with no payload, and for exits with no matching enter.
        if (pending != null) {
            instrumenter.getEventWriter().fillTimingDifferenceWithId(pending, flags);

            ProbeEvent event = instrumenter.customEvent(state.threadManager, pending, 0, null);

            // A copy is written, while the pending object itself is used for the ProbeEvent added
            // below.
            instrumenter.getEventWriter().addPayload(state.threadManager, pending.copy(), flushOnExit);

            instrumenter.addEvent(event);
        }
    }
}
