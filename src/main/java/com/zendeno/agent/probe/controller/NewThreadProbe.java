/*
 * Recording probe tied to thread creation that registers no interception methods of its own.
 * Switching tracking on or off also toggles the agent's virtual-thread tracking. While local
 * tracking is on, wrapRunnable resolves the current call site to a method id and wraps the
 * runnable with it.
 */
package com.zendeno.agent.probe.controller;

import com.zendeno.agent.Agent;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.callee.VirtualThreadTracking;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.InterceptorProbeBase;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.classloading.ProbeSpec;
import com.zendeno.agent.probe.classloading.ProbeSpecs;
import com.zendeno.agent.probe.classloading.ValueType;
import com.zendeno.agent.util.InterceptionDefinition;

@ProbeSpecs(
        probes = @ProbeSpec(methodName = "newThread", id = 6144L, argumentTypes = ValueType.OBJECT, index = 0))
public class NewThreadProbe extends RecordingProbe {

    public NewThreadProbe() {
        super(true);
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        return new InterceptionDefinition[0];
    }

    @Override
    public InterceptorProbeBase tracking(boolean onOff, boolean[] reverse, int index) {
        // Updates the agent flag before the superclass changes the probe's own tracking state.
        Agent.setVirtualThreadTracking(onOff);
        return super.tracking(onOff, reverse, index);
    }


    // Wraps the runnable so that the started virtual thread is attributed to the current call site.
    public Object wrapRunnable(Runnable runnable) {
        if (isLocalTracking()) {
            ZendeNoThreadManager zendeNoThreadManager = ZendeNoThreadManager.getZendeNoThreadManager();
            int callSiteId = ProbeHandler.getCallSiteId(zendeNoThreadManager.threadManagerPointer, true, false, false, false, true);
            // A zero call-site id or method id means no site was resolved, and the runnable is
            // then returned unwrapped, as it is when local tracking is off.
            if (callSiteId != 0) {
                long methodId = ProbeHandler.getLocalCallSiteMethodId(callSiteId, CallSite.getLocalString(callSiteId, 0L, 1), 3);
                if (methodId != 0) {
                    return new VirtualThreadTracking(runnable, this, methodId);
                }
            }
        }
        return runnable;
    }

    public void setVirtualThreadStartMethod(long methodId) {
        ZendeNoThreadManager zendeNoThreadManager = ZendeNoThreadManager.getZendeNoThreadManager();
        // Skips the native call when the current thread manager's pointer is zero.
        if (zendeNoThreadManager.threadManagerPointer != 0) {
            ProbeHandler.setVirtualThreadStartMethod0(methodId, zendeNoThreadManager.threadManagerPointer);
        }
    }

}
