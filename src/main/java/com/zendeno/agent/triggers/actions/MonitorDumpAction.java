/*
 * Triggers a monitor dump; the normal and immediate paths both end in executeImmediate, so they
 * behave the same.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;

public class MonitorDumpAction extends TriggerAction implements ImmediateAction {
    @Override
    public void execute(boolean durationCheckPassed) {
        executeImmediate();
    }

    public void executeImmediate() {
        ControllerImpl.triggerMonitorDump();
    }
}
