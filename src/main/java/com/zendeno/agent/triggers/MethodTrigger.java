/*
 * Wraps the configured actions in a TriggerActionChain, which also carries the recursion setting,
 * and forwards every enable change to that chain.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class MethodTrigger extends RuntimeTrigger {
    public static final boolean DEFAULT_IGNORE_RECURSIVE_CALLS = true;

    private TriggerActionChain actionChain;

    public MethodTrigger(XMLElement configElement) throws IOException {
        super(configElement);
        boolean ignoreRecursiveCalls = readBooleanValue(configElement, "ignoreRecursiveCalls", DEFAULT_IGNORE_RECURSIVE_CALLS);
        actionChain = new TriggerActionChain(getActions(), ignoreRecursiveCalls);
        // This runs only after the chain exists, because the base constructor runs before
        // actionChain is assigned.
        changeEnabled(isEnabled());
    }

    /**
     * Uses the base no-arg constructor, so the action list stays empty and the given chain is
     * enabled directly.
     */
    public MethodTrigger(TriggerActionChain actionChain) {
        this.actionChain = actionChain;
        setEnabled(true);
    }

    @Override
    protected void changeEnabled(boolean enabled) {
        actionChain.setEnabled(enabled);
    }

    public TriggerActionChain getActionChain() {
        return actionChain;
    }
}
