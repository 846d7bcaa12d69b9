/*
 * Wraps a Function so each apply is bracketed by a ProbeCallback: invoke runs first, and its
 * return value goes to invokeVoid afterwards, in finally, along with the function and both fixed
 * arguments.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.ProbeCallback;
import com.zendeno.agent.probe.context.ProbeErrorLogger;

import java.util.function.Function;

public class InterceptedFunction implements Function {
    private final Function function;
    private final ProbeCallback interceptor;
    private final Object firstArg;
    private final Object secondArg;

    public InterceptedFunction(Function function, ProbeCallback interceptor,
                               Object firstArg, Object secondArg) {
        this.function = function;
        this.interceptor = interceptor;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override
    public Object apply(Object o) {
        Object before = null;
        // A failing before-callback is only logged and leaves before null, so apply still runs and
        // the after-callback receives null.
        try {
            before = interceptor.invoke(function, firstArg, secondArg);
        } catch (Throwable e) {
            ProbeErrorLogger.log(e);
        }
        try {
            return function.apply(o);
        } finally {
            try {
                interceptor.invokeVoid(before, function, firstArg, secondArg);
            } catch (Throwable e) {
                ProbeErrorLogger.log(e);
            }
        }
    }
}
