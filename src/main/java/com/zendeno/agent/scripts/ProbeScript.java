package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;

/**
 * Returns a string payload for a probe event, given the class, the instance and the call arguments.
 */
@ExpandParameter
public interface ProbeScript {

    public String getPayload(ScriptContext ctx, Class<?> clazz, Object object, Object[] parameters) throws Exception;
}
