/*
 * Sets an override thread status from the threadStatus attribute when run. TriggerActionChain
 * always places it among the enter actions and adds a ResetThreadStatusAction to the exit actions.
 * isTopLevelOnly reports true.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.Agent;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class OverrideThreadStatusAction extends TriggerAction {
    public static final int DEFAULT_THREAD_STATUS = 5;

    private int threadStatus;

    public OverrideThreadStatusAction(XMLElement config) {
        threadStatus = config.getIntAttribute("threadStatus", DEFAULT_THREAD_STATUS);
    }

    @Override
    public void execute(boolean durationCheckPassed) {
        Agent.setOverrideThreadStatus(threadStatus);
    }

    @Override
    public boolean isTopLevelOnly() {
        return true;
    }
}
