/*
 * Computes a string from a call target and its arguments, taking either up to five arguments
 * singly or all of them as an array.
 */
package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;

public interface SplitScript {
    public String enter(ScriptContext ctx, Class targetClass, Object target, Object param1, Object param2,
                        Object param3, Object param4, Object param5) throws Exception;

    public String enter(ScriptContext ctx, Class targetClass, Object target, Object[] params) throws Exception;
}
