/*
 * Asks the controller for a thread dump; it reads no configuration attributes.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;

public class TriggerThreadDumpAction extends TriggerAction {
    public void execute(boolean methodTrigger) {
        ControllerImpl.triggerThreadDump();
    }
}
