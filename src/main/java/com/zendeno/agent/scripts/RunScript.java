package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;

/**
 * A script that is run on its own, without arguments.
 */
public interface RunScript {

    public void run(ScriptContext ctx) throws Exception;
}
