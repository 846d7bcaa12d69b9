/*
 * Requests a garbage collection through System.gc, the same way whether run in order or
 * immediately.
 */
package com.zendeno.agent.triggers.actions;

public class RunGcAction extends TriggerAction implements ImmediateAction {
    public void execute(boolean methodTrigger) {
        executeImmediate();
    }
    
    public void executeImmediate() {
        System.gc();
    }
}
