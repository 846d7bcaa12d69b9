package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;

/**
 * Script that evaluates a string for a tracked object.
 */
public interface EvalStringScript {

    public String evaluate(ScriptContext ctx, Object tracked) throws Exception;
}
