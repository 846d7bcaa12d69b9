package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;

/**
 * Generates a request name for a given object.
 */
public interface RequestResolverScript {
    public String getName(ScriptContext ctx, Object object) throws Exception;
}
