package com.zendeno.agent.callee;

import com.zendeno.agent.probe.apache.http.ReactorConnectInterceptor;
import com.zendeno.agent.probe.apache.http.ResponseAccessor;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Entry points called from instrumented Reactor Netty and WebFlux client code. Each hook forwards to
 * the installed probe, does nothing (or hands back its argument) while none is installed, and
 * reports probe failures to the probe instead of disturbing the instrumented call.
 */
public final class PM24Callee {
    public static ReactorConnectInterceptor probe;

    public static void __ejt_i_enter_reactorConnect(Object accessor, Object connect) throws Throwable {
        ReactorConnectInterceptor p = probe;
        if (p == null) return;
        try {
            p.interceptConnect((ResponseAccessor) accessor, connect);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static Function __ejt_i_patch_webfluxExchange(Function function) throws Throwable {
        ReactorConnectInterceptor p = probe;
        if (p == null) return function;
        try {
            return p.wrapFunction(function);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return function;
        }
    }

    public static Supplier __ejt_i_patch_webfluxExchange5(Supplier supplier) throws Throwable {
        ReactorConnectInterceptor p = probe;
        if (p == null) return supplier;
        try {
            return p.wrapSupplier(supplier);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return supplier;
        }
    }

    public static Supplier __ejt_i_patch_webfluxApacheConnect(Supplier supplier) throws Throwable {
        ReactorConnectInterceptor p = probe;
        if (p == null) return supplier;
        try {
            return p.wrapCurrentSupplier(supplier);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return supplier;
        }
    }

    public static Consumer __ejt_i_patch_webfluxApacheExecute(Consumer consumer) throws Throwable {
        ReactorConnectInterceptor p = probe;
        if (p == null) return consumer;
        try {
            return p.wrapConsumer(consumer);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return consumer;
        }
    }
}
