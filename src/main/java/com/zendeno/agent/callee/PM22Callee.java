package com.zendeno.agent.callee;

import com.zendeno.agent.probe.apache.http.ApacheHttpHooks;
import com.zendeno.agent.probe.apache.http.ApacheHttpProbe;

/**
 * Entry points called from instrumented Apache HttpClient 4 code (classic clients, the async client
 * and the generated response consumer wrapper). Each hook forwards to the installed probe, does
 * nothing (or hands back its argument) while none is installed, and reports probe failures to the
 * probe instead of disturbing the instrumented call.
 */
public final class PM22Callee {
    public static ApacheHttpProbe probe;

    public static void __ejt_i_patch_apacheExecuteInternalWrap(Object accessor, Object request, Object host) throws Throwable {
        ApacheHttpProbe p = probe;
        if (p == null) return;
        try {
            p.beforeInternalExecute((ApacheHttpHooks) accessor, request, host);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_patch_apacheExecuteInternal43(Object accessor, Object request, Object host) throws Throwable {
        ApacheHttpProbe p = probe;
        if (p == null) return;
        try {
            p.afterInternalExecute((ApacheHttpHooks) accessor, request, host);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_apacheExecute(Object response, Object accessor) throws Throwable {
        ApacheHttpProbe p = probe;
        if (p == null) return;
        try {
            p.onInternalReturn(response, (ApacheHttpHooks) accessor);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_apacheExecute(Throwable e) throws Throwable {
        ApacheHttpProbe p = probe;
        if (p == null) return;
        try {
            p.onInternalError(e);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_apacheExecuteMinimal(Object accessor, Object host, Object request) throws Throwable {
        ApacheHttpProbe p = probe;
        if (p == null) return;
        try {
            p.beforeMinimalExecute((ApacheHttpHooks) accessor, host, request);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_apacheExecuteMinimal(Object response, Object accessor) throws Throwable {
        ApacheHttpProbe p = probe;
        if (p == null) return;
        try {
            p.onMinimalReturn(response, (ApacheHttpHooks) accessor);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_apacheExecuteMinimal(Throwable e) throws Throwable {
        ApacheHttpProbe p = probe;
        if (p == null) return;
        try {
            p.onMinimalError(e);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_apacheExecuteDefault(Object accessor, Object host, Object request) throws Throwable {
        ApacheHttpProbe p = probe;
        if (p == null) return;
        try {
            p.beforeAbstractExecute((ApacheHttpHooks) accessor, host, request);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_apacheExecuteDefault(Object response, Object accessor) throws Throwable {
        ApacheHttpProbe p = probe;
        if (p == null) return;
        try {
            p.onAbstractExit(response, (ApacheHttpHooks) accessor);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_apacheExecuteDefault(Throwable e) throws Throwable {
        ApacheHttpProbe p = probe;
        if (p == null) return;
        try {
            p.onClientError(e);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_apacheExecute40(Object accessor, Object host, Object request) throws Throwable {
        ApacheHttpProbe p = probe;
        if (p == null) return;
        try {
            p.beforeExecute((ApacheHttpHooks) accessor, host, request);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_apacheExecute40(Object response, Object accessor) throws Throwable {
        ApacheHttpProbe p = probe;
        if (p == null) return;
        try {
            p.onAbstractReturn(response, (ApacheHttpHooks) accessor);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_apacheExecute40(Throwable e) throws Throwable {
        ApacheHttpProbe p = probe;
        if (p == null) return;
        try {
            p.onAbstractError(e);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_apacheWrapDefault(Object accessor, Object request) throws Throwable {
        ApacheHttpProbe p = probe;
        if (p == null) return;
        try {
            p.onPrepareTag((ApacheHttpHooks) accessor, request);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_apacheWrap(Object wrapper, Object accessor) throws Throwable {
        ApacheHttpProbe p = probe;
        if (p == null) return;
        try {
            p.onExecuteReturn(wrapper, (ApacheHttpHooks) accessor);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_apacheRelease(Object connection) throws Throwable {
        ApacheHttpProbe p = probe;
        if (p == null) return;
        try {
            p.onConsumerClosed(connection);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_apacheRelease40(Object connection) throws Throwable {
        ApacheHttpProbe p = probe;
        if (p == null) return;
        try {
            p.onConsumerCompleted(connection);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_asyncExecute(Object accessor, Object consumer) throws Throwable {
        ApacheHttpProbe p = probe;
        if (p == null) return consumer;
        try {
            return p.resolveResponse((ApacheHttpHooks) accessor, consumer);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return consumer;
        }
    }

    public static void __ejt_i_enter_asyncReceived(Object accessor, Object consumer, Object response) throws Throwable {
        ApacheHttpProbe p = probe;
        if (p == null) return;
        try {
            p.onAsyncComplete((ApacheHttpHooks) accessor, consumer, response);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_asyncClosed(Object consumer) throws Throwable {
        ApacheHttpProbe p = probe;
        if (p == null) return;
        try {
            p.releasePayload(consumer);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_asyncFailed(Object consumer, Exception e) throws Throwable {
        ApacheHttpProbe p = probe;
        if (p == null) return;
        try {
            p.onConsumerFailure(consumer, e);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_asyncPrepareRequest(Object accessor, Object state, Object handler) throws Throwable {
        ApacheHttpProbe p = probe;
        if (p == null) return;
        try {
            p.onPrepareRequest((ApacheHttpHooks) accessor, state, handler);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_async40SetCurrent(Object accessor, Object state, Object request) throws Throwable {
        ApacheHttpProbe p = probe;
        if (p == null) return;
        try {
            p.onInternalPrepareRequest((ApacheHttpHooks) accessor, state, request);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_async40ConnectionFailed(Object accessor, Object handler, Exception e) throws Throwable {
        ApacheHttpProbe p = probe;
        if (p == null) return;
        try {
            p.onAsyncFailure((ApacheHttpHooks) accessor, handler, e);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_patch_asyncMinimalStart(Object accessor, Object handler, Object consumer) throws Throwable {
        ApacheHttpProbe p = probe;
        if (p == null) return;
        try {
            p.onStartAsync((ApacheHttpHooks) accessor, handler, consumer);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static Runnable __ejt_i_patch_fluent(Runnable task) throws Throwable {
        ApacheHttpProbe p = probe;
        if (p == null) return task;
        try {
            return p.wrapAsyncTask(task);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return task;
        }
    }
}
