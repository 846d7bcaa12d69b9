/*
 * Does nothing when executed and reports itself as top-level only.
 */
package com.zendeno.agent.triggers.actions;

public class WaitForFinishAction extends TriggerAction {
    public void execute(boolean methodTrigger) {
    }
    
    public boolean isTopLevelOnly() {
        return true;
    }
}
