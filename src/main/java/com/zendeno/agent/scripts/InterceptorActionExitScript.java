/*
 * Script callback that receives a result object with the script context.
 */
package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;

public interface InterceptorActionExitScript {

    public void handleExit(ScriptContext ctx, Object result) throws Exception;
}
