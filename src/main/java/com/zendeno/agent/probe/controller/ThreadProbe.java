/*
 * Thread-level profiling hooks that forward thread events to the agent. Probe specs cover setName,
 * sleep and start, and two native event loops (SWT Display.sleep and the Linux watch-service
 * poller) are routed to a shared "nativeSleep" handler that marks the thread as sleeping in
 * LockManager. Enabling tracking also switches the agent's thread tracking, renames are filtered
 * on macOS, and thread starts are registered with an optional call site.
 */
package com.zendeno.agent.probe.controller;

import com.zendeno.agent.Agent;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.LockManager;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.InterceptorProbeBase;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.classloading.ProbeSpec;
import com.zendeno.agent.probe.classloading.ProbeSpecs;
import com.zendeno.agent.probe.classloading.ValueType;
import com.zendeno.agent.util.InterceptionDefinition;

@ProbeSpecs(probes = {@ProbeSpec(methodName = "setName", id = 34359744512L, argumentTypes = ValueType.OBJECT, returnType = ValueType.VOID),
        @ProbeSpec(methodName = "sleep", returnType = ValueType.VOID, id = 16384L),
        @ProbeSpec(methodName = "start", id = 34359744512L)
})
public class ThreadProbe extends RecordingProbe {

    // Evaluated once when the probe is constructed, so each rename only checks a stored flag.
    private final boolean macOs = AgentEnvironment.isMacOS();

    public ThreadProbe() {
        super(true);
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // Both definitions name the same handler, so SWT's idle wait and the watch-service poll
        // loop are reported to LockManager like a sleep.
        return new InterceptionDefinition[]{
                new InterceptionDefinition("org/eclipse/swt/widgets/Display", "sleep", "()Z", 16640L).setTargetMethodName("nativeSleep"),
                new InterceptionDefinition("sun/nio/fs/LinuxWatchService$Poller", "run", "()V", 16640L).setTargetMethodName("nativeSleep")
        };
    }

    /* nativeSleep enter/exit */
    public void enterSleep() {
        // Must be balanced by exitSleep, which passes false for the same thread.
        LockManager.handleSleep(true);
    }

    public void exitSleep() {
        LockManager.handleSleep(false);
    }

    public void overrideThreadStatus() {
        Agent.setOverrideThreadStatus(2);
    }

    public void resetThreadStatus() {
        Agent.resetOverrideThreadStatus();
    }

    @Override
    public InterceptorProbeBase tracking(boolean enabled, boolean[] instrumentingStatus, int ownCallerCount) {
        // Agent thread tracking is switched before the superclass updates the probe's own tracking
        // state.
        Agent.setThreadTracking(enabled);
        return super.tracking(enabled, instrumentingStatus, ownCallerCount);
    }

    public void setThreadName(Thread thread, String name) {
        // On macOS, threads of the "system" group and AppKit threads are not renamed
        if (!macOs ||
                (thread != null &&
                        (thread.getThreadGroup() == null || !"system".equals(thread.getThreadGroup().getName())) &&
                        (thread.getName() == null || !thread.getName().startsWith("AppKit"))
                )
        ) {
            Agent.setThreadName(thread, name);
        }
    }

    /**
     * Registers the start of the current thread with the agent, together with the call site if local tracking is enabled.
     */
    public void registerThreadStart(Object threadGroup) {
        // Stay 0 and null when local tracking is off or no call site is found.
        int callSiteId = 0;
        String callSiteName = null;
        if (isLocalTracking()) {
            callSiteId = ProbeHandler.getCallSiteId(ZendeNoThreadManager.getZendeNoThreadManager().threadManagerPointer, true, false, false, false, true);
            // A zero id means no call site, so no name is looked up.
            if (callSiteId != 0) {
                callSiteName = CallSite.getLocalString(callSiteId, 0L, 1);
            }
        }
        Agent.registerThreadStart(Thread.currentThread(), threadGroup, callSiteId, callSiteName);
    }

}
