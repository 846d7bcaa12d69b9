/*
 * Marks the heap through ControllerImpl each time it runs, ignoring the flag argument.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;

public class MarkHeapAction extends TriggerAction {
    @Override
    public void execute(boolean durationCheckPassed) {
        ControllerImpl.markHeap();
    }
}
