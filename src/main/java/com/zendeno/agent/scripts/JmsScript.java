package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;

/**
 * Returns a description for a JMS object.
 */
public interface JmsScript {
    public String getDescription(ScriptContext ctx, Object object) throws Exception;
}
