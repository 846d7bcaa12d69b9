/*
 * Links hook points to the probe in the static field, which is typed FileThroughputProbe but read
 * into a ContextProvider local, so every call goes through the ContextProvider type. process,
 * processAsync and the two execute variants each have an enter hook that passes a request and a
 * context, and exit or exception hooks that finish or pop it. The execute variants differ only in
 * the 0 or 1 passed to recordStatement. The processAsync exit hook alone returns a value, so the
 * probe can substitute the call's result.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.jdbc.ContextProvider;
import com.zendeno.agent.probe.jdbc.FileThroughputProbe;

/**
 * Static entry points called from instrumented code. Each one forwards to the installed probe,
 * does nothing if no probe is installed, and hands any failure of the probe back to it.
 */
public final class PM36Callee {

    /**
     * The local assignments below compile, so FileThroughputProbe is a ContextProvider; the hooks
     * use only ContextProvider methods.
     */
    public static FileThroughputProbe probe;

    public static void __ejt_i_enter_process(Object request, Object context) throws Throwable {
        // Local copy so the null test and the probe call use one instance.
        ContextProvider p = PM36Callee.probe;
        if (p == null) return;
        try {
            // request is cast to ContextProvider.ProcessRequest inside the try; a mismatch reaches
            // handleThrowable as a ClassCastException.
            p.recordExecution((ContextProvider.ProcessRequest) request, context);
        } catch (Throwable t) {
            PM36Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_process() throws Throwable {
        ContextProvider p = PM36Callee.probe;
        if (p == null) return;
        try {
            // finishExecution on normal exit, popContext on the exception path below.
            p.finishExecution();
        } catch (Throwable t) {
            PM36Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_process() throws Throwable {
        ContextProvider p = PM36Callee.probe;
        if (p == null) return;
        try {
            p.popContext();
        } catch (Throwable t) {
            PM36Callee.probe.handleThrowable(t);
        }
    }

    // Returns the probe's replacement for the result, or the original result if no probe is active or it fails
    public static Object __ejt_i_exit_processAsync(Object result) throws Throwable {
        ContextProvider p = PM36Callee.probe;
        // With no probe the result goes back unchanged, so the instrumented method still returns
        // its own value.
        if (p == null) return result;
        try {
            // Whatever attachAsyncCallback returns, null included, becomes the instrumented
            // method's result.
            return p.attachAsyncCallback(result);
        } catch (Throwable t) {
            PM36Callee.probe.handleThrowable(t);
            // Falls back to the original result once handleThrowable returns; if handleThrowable
            // throws instead, that Throwable propagates and nothing is returned.
            return result;
        }
    }

    public static void __ejt_i_enter_processAsync(Object request, Object context) throws Throwable {
        ContextProvider p = PM36Callee.probe;
        if (p == null) return;
        try {
            // Asynchronous counterpart of recordExecution, with the same ProcessRequest cast.
            p.recordAsyncExecution((ContextProvider.ProcessRequest) request, context);
        } catch (Throwable t) {
            PM36Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_processAsync() throws Throwable {
        ContextProvider p = PM36Callee.probe;
        if (p == null) return;
        try {
            // Exception side of processAsync.
            p.popAsyncContext();
        } catch (Throwable t) {
            PM36Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_execute_0() throws Throwable {
        ContextProvider p = PM36Callee.probe;
        if (p == null) return;
        try {
            // Both execute variants end through finishStatement, so the probe must tell them apart
            // by what recordStatement stored.
            p.finishStatement();
        } catch (Throwable t) {
            PM36Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_execute_0(Object request, Object context) throws Throwable {
        ContextProvider p = PM36Callee.probe;
        if (p == null) return;
        try {
            // Index 0 marks this variant; __ejt_i_enter_execute_1 passes 1 with the same cast to
            // ContextProvider.ExecuteRequest.
            p.recordStatement(0, (ContextProvider.ExecuteRequest) request, context);
        } catch (Throwable t) {
            PM36Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_execute_1() throws Throwable {
        ContextProvider p = PM36Callee.probe;
        if (p == null) return;
        try {
            p.finishStatement();
        } catch (Throwable t) {
            PM36Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_execute_1(Object request, Object context) throws Throwable {
        ContextProvider p = PM36Callee.probe;
        if (p == null) return;
        try {
            // Index 1 marks the second execute variant.
            p.recordStatement(1, (ContextProvider.ExecuteRequest) request, context);
        } catch (Throwable t) {
            PM36Callee.probe.handleThrowable(t);
        }
    }
}
