/*
 * Script callback that receives a thrown Throwable with the script context.
 */
package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;

public interface InterceptorActionExceptionScript {

    public void handleException(ScriptContext ctx, Throwable thrown) throws Exception;
}
