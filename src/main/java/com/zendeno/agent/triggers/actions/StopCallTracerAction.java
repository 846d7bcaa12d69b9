/*
 * Stops the call tracer; it reads no configuration attributes.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;

public class StopCallTracerAction extends TriggerAction {
    public void execute(boolean methodTrigger) {
        ControllerImpl.stopCallTracer();
    }
}
