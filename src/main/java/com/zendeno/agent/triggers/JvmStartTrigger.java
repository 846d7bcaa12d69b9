/*
 * Runs its configured actions once, while the trigger is being constructed, and only if it is
 * enabled and the session is not being reloaded; enable changes made later have no effect.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

/**
 * A runtime trigger that executes immediately.
 *
 */
public class JvmStartTrigger extends RuntimeTrigger {
    public JvmStartTrigger(XMLElement configElement, boolean reloadingSession) throws IOException {
        super(configElement);
        if (!reloadingSession && isEnabled()) {
            TriggerManager.executeNoMethodActions(getActions());
        }
    }

    @Override
    protected void changeEnabled(boolean enabled) {
        // do nothing
    }
}
