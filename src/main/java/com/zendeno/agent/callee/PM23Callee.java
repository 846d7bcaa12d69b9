package com.zendeno.agent.callee;

import com.zendeno.agent.probe.apache.http.ApacheAccessor;
import com.zendeno.agent.probe.apache.http.ApacheClientProbe;

/**
 * Entry points called from instrumented Apache HttpClient 5 code (classic and async clients and the
 * generated producer, consumer, channel and exchange wrappers). Each hook forwards to the installed
 * probe, does nothing (or hands back its argument) while none is installed, and reports probe
 * failures to the probe instead of disturbing the instrumented call.
 */
public final class PM23Callee {
    public static ApacheClientProbe probe;

    public static Object __ejt_i_enter_execute(Object accessor, Object host, Object request) throws Throwable {
        ApacheClientProbe p = probe;
        if (p == null) return request;
        try {
            return p.traceSyncExecute((ApacheAccessor) accessor, host, request);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return request;
        }
    }

    public static void __ejt_i_exit_execute(Object response, Object accessor) throws Throwable {
        ApacheClientProbe p = probe;
        if (p == null) return;
        try {
            p.onResponse(response, (ApacheAccessor) accessor);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_execute(Throwable e) throws Throwable {
        ApacheClientProbe p = probe;
        if (p == null) return;
        try {
            p.onError(e);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_executeMinimal(Object accessor, Object host, Object request) throws Throwable {
        ApacheClientProbe p = probe;
        if (p == null) return request;
        try {
            return p.traceMinimalExecute((ApacheAccessor) accessor, host, request);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return request;
        }
    }

    public static void __ejt_i_exit_executeMinimal(Object response, Object accessor) throws Throwable {
        ApacheClientProbe p = probe;
        if (p == null) return;
        try {
            p.onMinimalResponse(response, (ApacheAccessor) accessor);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_executeMinimal(Throwable e) throws Throwable {
        ApacheClientProbe p = probe;
        if (p == null) return;
        try {
            p.onMinimalError(e);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_release(Object execRuntime) throws Throwable {
        ApacheClientProbe p = probe;
        if (p == null) return;
        try {
            p.onRelease(execRuntime);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_asyncExecuteProducer(Object accessor, Object producer, Object consumer) throws Throwable {
        ApacheClientProbe p = probe;
        if (p == null) return producer;
        try {
            return p.copyData((ApacheAccessor) accessor, producer, consumer);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return producer;
        }
    }

    public static Object __ejt_i_enter_asyncExecuteConsumer(Object accessor, Object consumer) throws Throwable {
        ApacheClientProbe p = probe;
        if (p == null) return consumer;
        try {
            return p.attachSite((ApacheAccessor) accessor, consumer);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return consumer;
        }
    }

    public static Object __ejt_i_enter_asyncExecuteExchange(Object accessor, Object handler) throws Throwable {
        ApacheClientProbe p = probe;
        if (p == null) return handler;
        try {
            return p.wrapAsyncClient((ApacheAccessor) accessor, handler);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return handler;
        }
    }

    public static Object __ejt_i_enter_internalExecuteExchange(Object accessor, Object handler) throws Throwable {
        ApacheClientProbe p = probe;
        if (p == null) return handler;
        try {
            return p.wrapAsyncExecute((ApacheAccessor) accessor, handler);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return handler;
        }
    }

    public static Object __ejt_i_enter_exchangeProduceRequest(Object accessor, Object exchange, Object channel) throws Throwable {
        ApacheClientProbe p = probe;
        if (p == null) return channel;
        try {
            return p.adoptData((ApacheAccessor) accessor, exchange, channel);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return channel;
        }
    }

    public static Object __ejt_i_enter_producerSendRequest(Object accessor, Object producer, Object channel) throws Throwable {
        ApacheClientProbe p = probe;
        if (p == null) return channel;
        try {
            return p.transferData((ApacheAccessor) accessor, producer, channel);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return channel;
        }
    }

    public static Object __ejt_i_enter_channelSendRequest(Object accessor, Object channel, Object request) throws Throwable {
        ApacheClientProbe p = probe;
        if (p == null) return request;
        try {
            return p.traceProduce((ApacheAccessor) accessor, channel, request);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return request;
        }
    }

    public static void __ejt_i_enter_consumeResponse(Object accessor, Object holder, Object response) throws Throwable {
        ApacheClientProbe p = probe;
        if (p == null) return;
        try {
            p.finishPayload((ApacheAccessor) accessor, holder, response);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_releaseResources(Object holder) throws Throwable {
        ApacheClientProbe p = probe;
        if (p == null) return;
        try {
            p.releasePayload(holder);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_failed(Object holder, Exception e) throws Throwable {
        ApacheClientProbe p = probe;
        if (p == null) return;
        try {
            p.failPayload(holder, e);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static Runnable __ejt_i_patch_fluent(Runnable task) throws Throwable {
        ApacheClientProbe p = probe;
        if (p == null) return task;
        try {
            return p.wrapRunnable(task);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return task;
        }
    }
}
