package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;

/**
 * Script executed when an intercepted method is entered, receiving the instance and the call arguments.
 */
@ExpandParameter
public interface InterceptorActionEnterScript {

    public void handleEnter(ScriptContext ctx, Object thisContext, Object[] parameters) throws Exception;
}
