/*
 * Static hooks that instrumented HTTP client code calls on entry, on normal exit, on exception, or
 * to swap out a value. Each hook reads the shared static probe field and passes its arguments to a
 * single method of that probe. Hooks come in groups that share a suffix, such as urlNew, javaSend
 * or okNewCall, so one instrumented operation reaches the probe at several points. Anything
 * linking those calls is kept inside the probe, because this class holds no state besides the
 * field. Casts to the probe's parameter types run inside each try, so a mismatched argument is
 * reported instead of escaping.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.apache.http.HttpClientProbe;
import com.zendeno.agent.probe.apache.http.HttpRequestProbe;
import com.zendeno.agent.probe.apache.http.OkHttp3ListenerHook;
import com.zendeno.agent.probe.apache.http.ProxyFactory;
import com.zendeno.agent.probe.wrapper.PayloadAccess;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Entry points called from instrumented HTTP client code. Each hook forwards to the installed
 * probe, does nothing (or hands back its argument) while none is installed, and reports probe
 * failures to the probe instead of disturbing the instrumented call.
 */
public final class PM21Callee {
    /**
     * This is the only shared state. Every hook copies it into a local first, so the null check
     * and the forwarded call use the same instance even if another thread replaces or clears the
     * field in between. Setting it to null turns every hook into a pass-through. Storing it in
     * HttpRequestProbe locals compiles only because HttpClientProbe is a subtype of
     * HttpRequestProbe.
     */
    public static HttpClientProbe probe;

    /**
     * Paired with the exit hook below, which forwards with no arguments. Any connection between
     * the url given here and the later markPendingResponseCode call must therefore be kept by the
     * probe.
     */
    public static void __ejt_i_enter_urlDisconnect(Object url) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.onResponseCode(url);
        } catch (Throwable t) {
            // Only a Throwable raised by handleThrowable itself can leave the method, which is
            // what the throws Throwable declaration allows. The same holds for every hook below.
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_urlDisconnect() throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.markPendingResponseCode();
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Lets the probe substitute the Runnable handed in. With no probe, or when wrapRunnable2
     * throws, the caller gets r back unchanged, so it continues with the original task either way.
     */
    public static Runnable __ejt_i_patch_sseSchedule(Runnable r) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return r;
        try {
            return p.wrapRunnable2(r);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            // For example, if wrapRunnable2 throws IllegalStateException, handleThrowable receives
            // it and r itself is returned, so this path never hands back something other than the
            // argument.
            return r;
        }
    }

    /**
     * Callable counterpart of the hook above, routed to wrapCallableAsync rather than the
     * wrapCallable used by __ejt_i_patch_jaxSubmit.
     */
    public static Callable __ejt_i_patch_sseSubmit(Callable c) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return c;
        try {
            return p.wrapCallableAsync(c);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return c;
        }
    }

    /**
     * Forwards both objects uncast to extractRemoteKey. Nothing flows back to the caller.
     */
    public static void __ejt_i_exit_javaNewRequest(Object request, Object headersBuilder) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.extractRemoteKey(request, headersBuilder);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * invoker is cast to ProxyFactory inside the try. A non-ProxyFactory invoker therefore raises
     * ClassCastException, which goes to handleThrowable, and flowable is returned without
     * wrapping.
     */
    public static Object __ejt_i_patch_jerseyFlowableInvoker(Object invoker, Object flowable) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return flowable;
        try {
            return p.wrapWithSubmitter((ProxyFactory) invoker, flowable);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return flowable;
        }
    }

    /**
     * First of three jerseyAsync hooks. This one hands the invoker to prepareAsyncSite, the exit
     * hook replaces the returned future, and the exception hook calls clearAsyncSite without
     * arguments.
     */
    public static void __ejt_i_enter_jerseyAsync(Object invoker) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.prepareAsyncSite(invoker);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Returns whatever wrapPendingRunnable produces in place of future. If that call fails, or no
     * probe is installed, the original future is returned.
     */
    public static Object __ejt_i_exit_jerseyAsync(Object future) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return future;
        try {
            return p.wrapPendingRunnable(future);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return future;
        }
    }

    /**
     * Receives no Throwable, so the probe learns only that the jerseyAsync call failed, not why.
     */
    public static void __ejt_i_exception_jerseyAsync() throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.clearAsyncSite();
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Hands both the raised exception and the connection to failConnection. It does not rethrow e,
     * so reporting it to the probe is all this hook does with it.
     */
    public static void __ejt_i_exception_urlGetInputStream(Throwable e, Object conn) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            // conn must be an HttpURLConnection. Any other type fails the cast, and that failure
            // is reported in place of the failConnection call.
            p.failConnection(e, (HttpURLConnection) conn);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Normal-exit partner of the hook above. It casts conn the same way before calling
     * finishConnection.
     */
    public static void __ejt_i_exit_urlGetInputStream(Object conn) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.finishConnection((HttpURLConnection) conn);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Unlike the urlGetInputStream hooks, this one passes conn uncast, so any object reaches
     * onConnectionRelease.
     */
    public static void __ejt_i_enter_urlFinished(Object conn) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.onConnectionRelease(conn);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Same shape as __ejt_i_patch_sseSubmit but routed to wrapCallable. On no probe or on failure,
     * c is returned unchanged.
     */
    public static Callable __ejt_i_patch_jaxSubmit(Callable c) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return c;
        try {
            return p.wrapCallable(c);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return c;
        }
    }

    /**
     * The listener is cast to OkHttp3ListenerHook before recordPayloadOnly. The exit hook below
     * calls clearPendingRequest with no arguments.
     */
    public static void __ejt_i_enter_okInitCall(Object listener, Object call) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.recordPayloadOnly((OkHttp3ListenerHook) listener, call);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_okInitCall() throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.clearPendingRequest();
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The publisher goes to restoreAsyncSite. The exit hook below calls clearAsyncSiteSlot without
     * arguments, so the probe alone decides what is restored and cleared.
     */
    public static void __ejt_i_enter_jerseyFlowableOnSubscribe(Object publisher) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.restoreAsyncSite(publisher);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_jerseyFlowableOnSubscribe() throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.clearAsyncSiteSlot();
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Three hooks share the okNewCall suffix. Here call is cast to OkHttp3ListenerHook, while the
     * exit hook casts its second argument, newCall, instead.
     */
    public static void __ejt_i_enter_okNewCall(Object call, Object client) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.trackPayload((OkHttp3ListenerHook) call, client);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Receives no exception details and only asks the probe to clearDeferred.
     */
    public static void __ejt_i_exception_okNewCall() throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.clearDeferred();
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Passes the original call uncast and the returned call cast, giving completeWithPayload both
     * sides of the operation.
     */
    public static void __ejt_i_exit_okNewCall(Object call, Object newCall) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.completeWithPayload(call, (OkHttp3ListenerHook) newCall);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * call must implement PayloadAccess. Otherwise the cast failure goes to handleThrowable and
     * endPayloadRequest is not reached.
     */
    public static void __ejt_i_enter_okCallEnd(Object call) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.endPayloadRequest((PayloadAccess) call);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The stage may be replaced by what bindAsyncSite returns. The original stage is returned with
     * no probe or on failure.
     */
    public static Object __ejt_i_patch_jaxThenCompose(Object stage) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return stage;
        try {
            return p.bindAsyncSite(stage);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return stage;
        }
    }

    /**
     * An enter hook that returns a value. command is cast to Runnable for wrapRunnable, and the
     * result comes back as Object, so a failing cast yields command itself.
     */
    public static Object __ejt_i_enter_restEasySse(Object command) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return command;
        try {
            return p.wrapRunnable((Runnable) command);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return command;
        }
    }

    /**
     * The probe may replace body with the result of traceSend, which also receives the handler
     * class and request. Fallback is body.
     */
    public static Object __ejt_i_enter_javaSend(Class bodyHandlerClass, Object request, Object body) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return body;
        try {
            return p.traceSend(bodyHandlerClass, request, body);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return body;
        }
    }

    /**
     * Normal-exit partner: resetState takes no arguments, so it relies on whatever traceSend left
     * inside the probe.
     */
    public static void __ejt_i_exit_javaSend() throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.resetState();
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Unlike __ejt_i_exception_javaSendAsync, this hook receives the Throwable and forwards it to
     * failRequest.
     */
    public static void __ejt_i_exception_javaSend(Throwable e) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.failRequest(e);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The url goes uncast to captureRemoteOnPost. The exit hook calls clearPostPayload without
     * arguments.
     */
    public static void __ejt_i_enter_urlRedirect(Object url) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.captureRemoteOnPost(url);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_urlRedirect() throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.clearPostPayload();
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * sink is cast to OkHttp3ListenerHook, and headers may be replaced by attachCallSite's return
     * value. Fallback is the original headers.
     */
    public static Object __ejt_i_enter_okWriteHeaders(Object sink, Object headers) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return headers;
        try {
            return p.attachCallSite((OkHttp3ListenerHook) sink, headers);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return headers;
        }
    }

    /**
     * entries is cast to raw List and response to OkHttp3ListenerHook. Either cast failing skips
     * attachCallSiteToList and reports the error.
     */
    public static void __ejt_i_exit_okHttp2Headers(Object entries, Object response) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.attachCallSiteToList((List) entries, (OkHttp3ListenerHook) response);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * A patch hook that returns nothing. It only passes holder to handleCallbackPayload.
     */
    public static void __ejt_i_patch_okStreamAllocRelease(Object holder) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.handleCallbackPayload(holder);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * call is cast to PayloadAccess, while requestClass passes through untouched to
     * traceCallStart.
     */
    public static void __ejt_i_enter_okCallStart(Class requestClass, Object call) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.traceCallStart(requestClass, (PayloadAccess) call);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Asynchronous counterpart of __ejt_i_enter_javaSend, routed to traceSendAsync with the same
     * body fallback.
     */
    public static Object __ejt_i_enter_javaSendAsync(Class bodyHandlerClass, Object request, Object body) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return body;
        try {
            return p.traceSendAsync(bodyHandlerClass, request, body);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return body;
        }
    }

    /**
     * The future may be swapped for the object wrapCompletion returns.
     */
    public static Object __ejt_i_exit_javaSendAsync(Object future) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return future;
        try {
            return p.wrapCompletion(future);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return future;
        }
    }

    /**
     * Receives no Throwable, so endCurrentRequest is called without the cause.
     */
    public static void __ejt_i_exception_javaSendAsync() throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.endCurrentRequest();
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_okCallFailed(Object call, Object e) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            // e is cast to Exception. For example, an Error passed as e fails the cast, so
            // failPayloadRequest is skipped and the ClassCastException goes to handleThrowable
            // instead.
            p.failPayloadRequest((PayloadAccess) call, (Exception) e);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * setConnection gets the url uncast. The exit hook below calls clearConnection with nothing,
     * so both act on probe-held state.
     */
    public static void __ejt_i_enter_urlNewPrevOuter(Object url) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.setConnection(url);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_urlNewPrevOuter() throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.clearConnection();
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * url must be a java.net.URL for startUrlRequest. The exception and exit hooks below finish
     * this urlNew group.
     */
    public static void __ejt_i_enter_urlNew(Object url) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.startUrlRequest((URL) url);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Forwards the thrown Throwable to failUrlRequest without rethrowing it.
     */
    public static void __ejt_i_exception_urlNew(Throwable e) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.failUrlRequest(e);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_urlNew(Object protocolUrl, Class outer, Object url, Object conn) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            // protocolUrl and outer pass through as given, while url and conn are cast. A failed
            // cast on either skips trackConnection entirely.
            p.trackConnection(protocolUrl, outer, (URL) url, (HttpURLConnection) conn);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Both objects go uncast to injectTrackingHeader. Nothing is returned.
     */
    public static void __ejt_i_enter_javaMultiExchangeInit(Object multiExchange, Object client) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.injectTrackingHeader(multiExchange, client);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Passes the thrown Throwable to failPendingRequest. The exit hook below handles the normal
     * path.
     */
    public static void __ejt_i_exception_okGetResponse(Throwable e) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.failPendingRequest(e);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_okGetResponse(Object call, Object response) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            // Only response is cast. call reaches finishPendingRequest as given.
            p.finishPendingRequest(call, (OkHttp3ListenerHook) response);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The runnable may be replaced by wrapConnectorRunnable's result, which also sees the
     * connector. Fallback is runnable.
     */
    public static Object __ejt_i_enter_jerseyAsyncSubmit(Object runnable, Object connector) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return runnable;
        try {
            return p.wrapConnectorRunnable(runnable, connector);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return runnable;
        }
    }

    /**
     * The publisher may be replaced by attachAsyncSite's result. It is returned unchanged with no
     * probe or on failure.
     */
    public static Object __ejt_i_enter_cfxFlowableCreate(Object publisher) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return publisher;
        try {
            return p.attachAsyncSite(publisher);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return publisher;
        }
    }

    public static void __ejt_i_enter_okCallResponse(Object call, Object response, Object nest) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            // call and response are cast to different types, OkHttp3ListenerHook and
            // PayloadAccess, while nest is passed uncast.
            p.completePayloadRequest((OkHttp3ListenerHook) call, (PayloadAccess) response, nest);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_okHeaderStart(Object stream) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            // stream must implement PayloadAccess before captureCallSite runs.
            p.captureCallSite((PayloadAccess) stream);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_patch_okInit(Object stream, Object result) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return result;
        try {
            // result may be replaced by completeWithReturn's value. Fallback is result itself,
            // never stream.
            return p.completeWithReturn((OkHttp3ListenerHook) stream, result);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return result;
        }
    }

    public static Object __ejt_i_patch_jaxSupplyAsync(Object future) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return future;
        try {
            // The future may be replaced by what wrapWithAsyncSite returns.
            return p.wrapWithAsyncSite(future);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return future;
        }
    }

    /**
     * This urlNewPrev group parallels the urlNew group: enterUrl here, exitUrlWithError on
     * exception, exitUrl on normal exit.
     */
    public static void __ejt_i_enter_urlNewPrev(Object url) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.enterUrl((URL) url);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_urlNewPrev(Throwable e) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.exitUrlWithError(e);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_urlNewPrev(Object protocolUrl, Class handlerClass, Object url) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            // Only url is cast. protocolUrl and handlerClass reach exitUrl as given.
            p.exitUrl(protocolUrl, handlerClass, (URL) url);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }
}
