/*
 * Passes Netty HTTP/1.x and HTTP/2 instrumentation callbacks to one static NettyHttpInterceptor.
 * Before each call, the instrumented object ego is cast to HttpAccessor for HTTP/1.x hooks or to
 * ContextAccessor for HTTP/2 hooks. Void hooks only notify the interceptor. The three
 * Object-returning hooks return what the interceptor produces, and fall back to an argument they
 * were given when the interceptor is unset or throws. The catch blocks call handleThrowable on the
 * local copy, so the object that handles an error is the same one that was called.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.netty.http.ContextAccessor;
import com.zendeno.agent.probe.netty.http.HttpAccessor;
import com.zendeno.agent.probe.netty.http.NettyHttpInterceptor;

import java.util.List;

/**
 * Netty HTTP 探针的插桩入口。覆盖 HTTP/1.x 的 channelRead / channelReadComplete / 编码写入，
 * HTTP/2 的帧解码、头部与数据的读写、帧监听器的设置，以及 execute 时对 Runnable 的包装。
 * 探针未设置时直接返回，探针抛出的异常交给 handleThrowable 处理。
 */
public final class PM20Callee {

    /**
     * Single interceptor for every hook here; null makes the void hooks do nothing and makes the
     * Object-returning hooks return their fallback argument unchanged.
     */
    public static NettyHttpInterceptor probe = null;

    public static void __ejt_i_exit_fireChannelRead() throws Throwable
    {
        // Copying the field once keeps the null check, the call and the handler on one reference.
        NettyHttpInterceptor probe = PM20Callee.probe;
        if (probe == null) return;
        try {
            probe.exitAfterReset();
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_fireChannelRead(Object ego, Object msg, Object ctx, int version) throws Throwable
    {
        NettyHttpInterceptor probe = PM20Callee.probe;
        if (probe == null) return;
        try {
            // Two casts run inside try: ego to HttpAccessor, and ctx to a raw List whose element
            // types go unchecked; a failing cast becomes a ClassCastException passed to
            // handleThrowable, and version is passed unchanged.
            probe.captureHeaderList((HttpAccessor) ego, msg, (List)ctx, version);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /** 返回探针替换后的监听器；探针未设置或出错时返回原来的 writeListener */
    public static Object __ejt_i_enter_http2SetFrameListener(Object ego, Object listener, Object writeListener) throws Throwable
    {
        NettyHttpInterceptor probe = PM20Callee.probe;
        // The fallback is writeListener, the third argument, not listener; for example, with no
        // probe the call (ego, L, W) returns W.
        if (probe == null) return writeListener;
        try {
            return probe.getAttribute((ContextAccessor) ego, listener, writeListener);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            // When handleThrowable returns normally, writeListener is returned so the caller still
            // gets a value.
            return writeListener;
        }
    }

    public static void __ejt_i_enter_http2OnHeadersRead(Object ego, Object ctx, int streamId, Object headers, boolean endStream) throws Throwable
    {
        NettyHttpInterceptor probe = PM20Callee.probe;
        if (probe == null) return;
        try {
            // streamId and endStream pass through unchanged alongside the cast accessor.
            probe.beginHttpRequest((ContextAccessor) ego, ctx, streamId, headers, endStream);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_http2OnHeadersRead() throws Throwable
    {
        NettyHttpInterceptor probe = PM20Callee.probe;
        if (probe == null) return;
        try {
            probe.exitAfterWrite();
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_channelReadComplete(Object ego, Object channelId) throws Throwable
    {
        NettyHttpInterceptor probe = PM20Callee.probe;
        if (probe == null) return;
        try {
            // The channelReadComplete pair calls startCapture on enter and exitAfterFinish on
            // exit; the exit hook takes no arguments.
            probe.startCapture((HttpAccessor) ego, channelId);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_channelReadComplete() throws Throwable
    {
        NettyHttpInterceptor probe = PM20Callee.probe;
        if (probe == null) return;
        try {
            probe.exitAfterFinish();
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_encoderWrite(Object ego, Object ctx, Object msg) throws Throwable
    {
        NettyHttpInterceptor probe = PM20Callee.probe;
        if (probe == null) return;
        try {
            probe.recordResponseMarker((HttpAccessor) ego, ctx, msg);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_http2WriteHeaders(Object ego, Object writeListener, int streamId, Object msg2, boolean endStream) throws Throwable
    {
        NettyHttpInterceptor probe = PM20Callee.probe;
        if (probe == null) return;
        try {
            // A failed cast of ego to ContextAccessor is caught and handled like any probe error.
            probe.recordResponseStatus((ContextAccessor) ego, writeListener, streamId, msg2, endStream);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }


    public static void __ejt_i_enter_http2DecodeFrame(Object ego, Object frameBuffer, Object writeListener, Object headers) throws Throwable
    {
        NettyHttpInterceptor probe = PM20Callee.probe;
        if (probe == null) return;
        try {
            // The frame buffer, write listener and headers are forwarded untyped; only ego is
            // cast.
            probe.propagateContext((ContextAccessor) ego, frameBuffer, writeListener, headers);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }


    public static void __ejt_i_enter_http2WriteData(Object ego, Object buff, int streamId, boolean endStream) throws Throwable
    {
        NettyHttpInterceptor probe = PM20Callee.probe;
        if (probe == null) return;
        try {
            // streamId and endStream are forwarded unchanged to endRequest.
            probe.endRequest((ContextAccessor) ego, buff, streamId, endStream);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }


    public static void __ejt_i_exit_http2OnDataRead() throws Throwable
    {
        NettyHttpInterceptor probe = PM20Callee.probe;
        if (probe == null) return;
        try {
            probe.exitAfterFrameRead();
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_http2OnDataRead(Object ego, Object headers, int streamId) throws Throwable
    {
        NettyHttpInterceptor probe = PM20Callee.probe;
        if (probe == null) return;
        try {
            // Enter hook of the pair whose exit hook, exitAfterFrameRead, takes no arguments.
            probe.enterTracking((ContextAccessor) ego, headers, streamId);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /** 返回探针包装后的 Runnable；探针未设置或出错时返回原对象 */
    public static Object __ejt_i_enter_execute(Object ctx) throws Throwable
    {
        NettyHttpInterceptor probe = PM20Callee.probe;
        if (probe == null) return ctx;
        try {
            // ctx is cast to Runnable inside try; a non-Runnable ctx raises ClassCastException,
            // which is handled, and ctx is returned unchanged. Example: with the probe set and ctx
            // a Runnable r, the result of wrapRunnable(r) is returned; with no probe, r itself.
            return probe.wrapRunnable((Runnable) ctx);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return ctx;
        }
    }

    /** 返回探针替换后的帧监听器；探针未设置或出错时返回原对象 */
    public static Object __ejt_i_exit_http2FrameListener(Object ctx) throws Throwable
    {
        NettyHttpInterceptor probe = PM20Callee.probe;
        if (probe == null) return ctx;
        try {
            // No cast is made, so any object goes to unwrapDelegate; if it throws, the original
            // ctx is returned.
            return probe.unwrapDelegate(ctx);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return ctx;
        }
    }
}
