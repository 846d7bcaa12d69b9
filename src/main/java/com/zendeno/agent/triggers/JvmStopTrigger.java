/*
 * Marks the agent as having shutdown actions when the trigger is enabled. It reports itself as an
 * immediate trigger, so sleep actions do not group the actions that follow them.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.Agent;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

/**
 * Runs a list of actions at JVM exit.
 *
 */
public class JvmStopTrigger extends RuntimeTrigger {
    public JvmStopTrigger(XMLElement configElement) throws IOException {
        super(configElement);
        changeEnabled(isEnabled());
    }

    @Override
    protected void changeEnabled(boolean enabled) {
        // This tests the effective state rather than the argument, and the agent flag is only ever
        // set here, never cleared.
        if (isEnabled()) {
            Agent.setHasShutdownActions(true);
        }
    }

    /**
     * Returns true.
     */
    @Override
    protected boolean isImmediateTrigger() {
        return true;
    }
}
