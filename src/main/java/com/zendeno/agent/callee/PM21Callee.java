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
    public static HttpClientProbe probe;

    public static void __ejt_i_enter_urlDisconnect(Object url) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.enterUrlDisconnect(url);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_urlDisconnect() throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.exitUrlDisconnect();
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static Runnable __ejt_i_patch_sseSchedule(Runnable r) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return r;
        try {
            return p.patchSseSchedule(r);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return r;
        }
    }

    public static Callable __ejt_i_patch_sseSubmit(Callable c) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return c;
        try {
            return p.patchSseSubmit(c);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return c;
        }
    }

    public static void __ejt_i_exit_javaNewRequest(Object request, Object headersBuilder) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.exitJavaNewRequest(request, headersBuilder);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_patch_jerseyFlowableInvoker(Object invoker, Object flowable) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return flowable;
        try {
            return p.patchJerseyFlowableInvoker((ProxyFactory) invoker, flowable);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return flowable;
        }
    }

    public static void __ejt_i_enter_jerseyAsync(Object invoker) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.enterJerseyAsync(invoker);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_exit_jerseyAsync(Object future) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return future;
        try {
            return p.exitJerseyAsync(future);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return future;
        }
    }

    public static void __ejt_i_exception_jerseyAsync() throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.exceptionJerseyAsync();
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_urlGetInputStream(Throwable e, Object conn) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.exceptionUrlGetInputStream(e, (HttpURLConnection) conn);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_urlGetInputStream(Object conn) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.exitUrlGetInputStream((HttpURLConnection) conn);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_urlFinished(Object conn) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.enterUrlFinished(conn);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static Callable __ejt_i_patch_jaxSubmit(Callable c) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return c;
        try {
            return p.patchJaxSubmit(c);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return c;
        }
    }

    public static void __ejt_i_enter_okInitCall(Object listener, Object call) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.enterOkInitCall((OkHttp3ListenerHook) listener, call);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_okInitCall() throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.exitOkInitCall();
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_jerseyFlowableOnSubscribe(Object publisher) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.enterJerseyFlowableOnSubscribe(publisher);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_jerseyFlowableOnSubscribe() throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.exitJerseyFlowableOnSubscribe();
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_okNewCall(Object call, Object client) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.enterOkNewCall((OkHttp3ListenerHook) call, client);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_okNewCall() throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.exceptionOkNewCall();
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_okNewCall(Object call, Object newCall) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.exitOkNewCall(call, (OkHttp3ListenerHook) newCall);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_okCallEnd(Object call) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.enterOkCallEnd((PayloadAccess) call);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_patch_jaxThenCompose(Object stage) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return stage;
        try {
            return p.patchJaxThenCompose(stage);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return stage;
        }
    }

    public static Object __ejt_i_enter_restEasySse(Object command) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return command;
        try {
            return p.enterRestEasySse((Runnable) command);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return command;
        }
    }

    public static Object __ejt_i_enter_javaSend(Class bodyHandlerClass, Object request, Object body) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return body;
        try {
            return p.enterJavaSend(bodyHandlerClass, request, body);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return body;
        }
    }

    public static void __ejt_i_exit_javaSend() throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.exitJavaSend();
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_javaSend(Throwable e) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.exceptionJavaSend(e);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_urlRedirect(Object url) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.enterUrlRedirect(url);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_urlRedirect() throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.exitUrlRedirect();
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_okWriteHeaders(Object sink, Object headers) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return headers;
        try {
            return p.enterOkWriteHeaders((OkHttp3ListenerHook) sink, headers);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return headers;
        }
    }

    public static void __ejt_i_exit_okHttp2Headers(Object entries, Object response) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.exitOkHttp2Headers((List) entries, (OkHttp3ListenerHook) response);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_patch_okStreamAllocRelease(Object holder) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.patchOkStreamAllocRelease(holder);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_okCallStart(Class requestClass, Object call) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.enterOkCallStart(requestClass, (PayloadAccess) call);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_javaSendAsync(Class bodyHandlerClass, Object request, Object body) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return body;
        try {
            return p.enterJavaSendAsync(bodyHandlerClass, request, body);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return body;
        }
    }

    public static Object __ejt_i_exit_javaSendAsync(Object future) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return future;
        try {
            return p.exitJavaSendAsync(future);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return future;
        }
    }

    public static void __ejt_i_exception_javaSendAsync() throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.exceptionJavaSendAsync();
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_okCallFailed(Object call, Object e) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.enterOkCallFailed((PayloadAccess) call, (Exception) e);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_urlNewPrevOuter(Object url) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.enterUrlNewPrevOuter(url);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_urlNewPrevOuter() throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.exitUrlNewPrevOuter();
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_urlNew(Object url) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.enterUrlNew((URL) url);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_urlNew(Throwable e) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.exceptionUrlNew(e);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_urlNew(Object protocolUrl, Class outer, Object url, Object conn) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.exitUrlNew(protocolUrl, outer, (URL) url, (HttpURLConnection) conn);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_javaMultiExchangeInit(Object multiExchange, Object client) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.enterJavaMultiExchangeInit(multiExchange, client);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_okGetResponse(Throwable e) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.exceptionOkGetResponse(e);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_okGetResponse(Object call, Object response) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.exitOkGetResponse(call, (OkHttp3ListenerHook) response);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_jerseyAsyncSubmit(Object executor, Object command) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return executor;
        try {
            return p.enterJerseyAsyncSubmit(executor, command);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return executor;
        }
    }

    public static Object __ejt_i_enter_cfxFlowableCreate(Object publisher) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return publisher;
        try {
            return p.enterCfxFlowableCreate(publisher);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return publisher;
        }
    }

    public static void __ejt_i_enter_okCallResponse(Object call, Object response, Object nest) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.enterOkCallResponse((OkHttp3ListenerHook) call, (PayloadAccess) response, nest);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_okHeaderStart(Object stream) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.enterOkHeaderStart((PayloadAccess) stream);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_patch_okInit(Object stream, Object result) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return result;
        try {
            return p.patchOkInit((OkHttp3ListenerHook) stream, result);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return result;
        }
    }

    public static Object __ejt_i_patch_jaxSupplyAsync(Object future) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return future;
        try {
            return p.patchJaxSupplyAsync(future);
        } catch (Throwable t) {
            probe.handleThrowable(t);
            return future;
        }
    }

    public static void __ejt_i_enter_urlNewPrev(Object url) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.enterUrlNewPrev((URL) url);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_urlNewPrev(Throwable e) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.exceptionUrlNewPrev(e);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_urlNewPrev(Object protocolUrl, Class handlerClass, Object url) throws Throwable {
        HttpRequestProbe p = probe;
        if (p == null) return;
        try {
            p.exitUrlNewPrev(protocolUrl, handlerClass, (URL) url);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }
}
