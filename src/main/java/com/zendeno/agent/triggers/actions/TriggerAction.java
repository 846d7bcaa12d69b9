/*
 * Base of every trigger action: subclasses must implement execute, may override read and write to
 * carry state through the action streams, and may report themselves as top-level only.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.io.ActionInputStream;
import com.zendeno.agent.io.ActionOutputStream;

import java.io.IOException;

public abstract class TriggerAction {
    public void read(ActionInputStream in) throws IOException {
        // nothing to read by default
    }
    
    public void write(ActionOutputStream out, int version) throws IOException {
        // nothing to write by default
    }
    
    public abstract void execute(boolean methodTrigger);
    
    public boolean isTopLevelOnly() {
        return false;
    }
}
