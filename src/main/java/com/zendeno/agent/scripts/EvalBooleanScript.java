package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;

/**
 * Script that evaluates a boolean for a tracked object.
 */
public interface EvalBooleanScript {

    public boolean evaluate(ScriptContext ctx, Object tracked) throws Exception;
}
