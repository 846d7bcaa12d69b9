/*
 * Base for actions whose work happens in an ActionChainTarget: execute does nothing, and
 * TriggerActionChain takes the target from getActionChainTarget and calls it on method entry, exit
 * and exception. isTopLevelOnly reports true.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.TriggerActionChain;

public abstract class InvokeInterceptorAction extends TriggerAction {
    private TriggerActionChain.ActionChainTarget actionChainTarget;

    protected InvokeInterceptorAction(TriggerActionChain.ActionChainTarget actionChainTarget) {
        this.actionChainTarget = actionChainTarget;
    }

    @Override
    public void execute(boolean durationCheckPassed) {
    }

    public TriggerActionChain.ActionChainTarget getActionChainTarget() {
        return actionChainTarget;
    }

    @Override
    public boolean isTopLevelOnly() {
        return true;
    }
}
