/*
 * Adapts MethodProbe listener callbacks to one TriggerActionChain, passing the MethodIdentifier
 * fixed at construction instead of the probe's MethodContext and ignoring the track ID. Several
 * targets built by TriggerManager can share one chain.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.config.MethodIdentifier;
import com.zendeno.agent.probe.scripting.MethodContext;
import com.zendeno.agent.probe.scripting.ProbeListener;

public class TriggerTarget implements ProbeListener {
    private final MethodIdentifier methodIdentifier;
    private final TriggerActionChain actionChain;

    public TriggerTarget(MethodIdentifier methodIdentifier, TriggerActionChain actionChain) {
        this.methodIdentifier = methodIdentifier;
        this.actionChain = actionChain;
    }

    public void methodEnter(Class clazz, MethodContext methodContext, Object thisObject, Object[] parameters, int trackId) throws Exception {
        actionChain.methodEnter(clazz, methodIdentifier, thisObject, parameters);
    }

    /**
     * The object received here is forwarded to the chain as its returnValue argument.
     */
    public void methodExit(Object object, Class clazz, MethodContext methodContext, int trackId) throws Exception {
        actionChain.methodExit(clazz, methodIdentifier, object);
    }

    public void methodException(Throwable e, Class clazz, MethodContext methodContext, int trackId) throws Exception {
        actionChain.methodException(clazz, methodIdentifier, e);
    }

    /**
     * Holds nothing that needs releasing.
     */
    public void cleanup() {
    }
}
