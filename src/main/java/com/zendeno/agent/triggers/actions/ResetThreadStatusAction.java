/*
 * Clears the agent's overridden thread status when executed, and reports itself as top-level only.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.Agent;

public class ResetThreadStatusAction extends TriggerAction {
    public void execute(boolean methodTrigger) {
        Agent.resetOverrideThreadStatus();
    }
    
    public boolean isTopLevelOnly() {
        return true;
    }
}
