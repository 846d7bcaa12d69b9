/*
 * Traces outgoing Apache HttpClient 4 calls, blocking and async: it creates request spans and
 * writes a correlation header (tag tierName) onto requests. On blocking paths a before hook calls
 * beginSpan, which leaves the span in the thread's HttpRequestState.context and the header value
 * in state.host. The matching return or error hook then takes the span back, records status or
 * error, and either submits it or parks it in pendingSpans until releaseSpan. Async paths keep the
 * span and header value on the PayloadAccess consumer instead: attachPayload sets them and the
 * completion, failure and release hooks read them. wrapAsyncTask carries call-site context into
 * Runnables.
 */
package com.zendeno.agent.probe.apache.http;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.CallSiteInfo;
import com.zendeno.agent.probe.InterceptorProbeBase;
import com.zendeno.agent.probe.classloading.HookSpec;
import com.zendeno.agent.probe.classloading.HookSpecs;
import com.zendeno.agent.probe.classloading.ValueType;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.wrapper.PayloadAccess;
import com.zendeno.agent.util.InterceptionCategory;
import com.zendeno.agent.util.InterceptionDefinition;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentMap;

/**
 * Instruments Apache's HttpClient classes.
 */
@HookSpecs(hooks = {
    @HookSpec(methodName = "apacheExecuteInternalWrap", argumentTypes = {ValueType.OBJECT, ValueType.OBJECT}, required = true),
    @HookSpec(methodName = "apacheExecuteInternal43", argumentTypes = {ValueType.OBJECT, ValueType.OBJECT}, required = true),
    @HookSpec(methodName = "asyncMinimalStart", argumentTypes = {ValueType.OBJECT, ValueType.OBJECT}, required = true),
    @HookSpec(methodName = "fluent", argumentTypes = ValueType.RUNNABLE, index = 0)
})
public class ApacheHttpProbe extends InterceptorProbeBase {
    // Stored in a consumer's data slot to mean "already handled, write no header". attachPayload
    // tests it by reference, so only this exact instance matches.
    private static final String NO_TRACKING = "<notracking>";

    // Decides whether a URL is tracked, builds request keys and spans, and submits finished spans
    // or records their errors.
    private final HttpRequestProbe spanFactory;
    // Passed as the tag argument to setHeader on every header write.
    private final String tierName;
    // Per-thread state shared between the before and after hooks of one blocking call: context
    // holds the open span and host holds the header value.
    private final ThreadLocal<HttpRequestState> threadState;
    // Finished blocking spans waiting for a later release, keyed by the connection object from the
    // response; releaseSpan removes them with the same key.
    private final ConcurrentMap<Object, Object> pendingSpans;

    // Tells beginSpan how to turn its ref argument into a base for relative URIs: as is, via
    // getTarget, or via getStateTarget.
    private static int MODE_NONE = 0;
    private static int MODE_FIRST_ARG = 1;
    private static int MODE_SECOND_ARG = 2;

    // All collaborators are supplied by the caller, so the thread-local and the pending map can be
    // shared with other probes.
    public ApacheHttpProbe(boolean enabled, String tierName, ThreadLocal<HttpRequestState> threadState, ConcurrentMap<Object, Object> pendingSpans, HttpRequestProbe spanFactory) {
        super(enabled);
        this.threadState = threadState;
        this.tierName = tierName;
        this.pendingSpans = pendingSpans;
        this.spanFactory = spanFactory;
    }

    // Returns the calling thread's state. Before and after hooks must run on the same thread for
    // context and host to match up.
    protected HttpRequestState getState() {
        return threadState.get();
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // Maps each intercepted library method, by class, name and JVM descriptor, to a handler
        // name; setEnterParameterIndices picks which arguments reach the handler, and
        // setFilterIndex and setFilter apply the filter categories.
        return new InterceptionDefinition[] {
            new InterceptionDefinition("org.apache.http.impl.client.InternalHttpClient", "doExecute", "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;", 206158431232L).setTargetMethodName("apacheExecute").setFilter(InterceptionCategory.APACHE_4_HTTP), 
            new InterceptionDefinition("org.apache.http.impl.client.MinimalHttpClient", "doExecute", "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;", 206158430208L).setTargetMethodName("apacheExecuteMinimal").setEnterParameterIndices(new int[] {0, 1}).setFilter(InterceptionCategory.APACHE_4_HTTP),
            new InterceptionDefinition("org.apache.http.impl.client.AbstractHttpClient", "doExecute", "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;", 206158430208L).setTargetMethodName("apacheExecuteDefault").setEnterParameterIndices(new int[] {0, 1}).setFilter(InterceptionCategory.APACHE_4_HTTP),
            new InterceptionDefinition("org.apache.http.impl.client.AbstractHttpClient", "execute", "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;", 206158430208L).setTargetMethodName("apacheExecute40").setEnterParameterIndices(new int[] {0, 1}).setFilter(InterceptionCategory.APACHE_4_HTTP),
            new InterceptionDefinition("org.apache.http.impl.client.DefaultRequestDirector", "rewriteRequestURI", "(Lorg/apache/http/impl/client/RequestWrapper;Lorg/apache/http/conn/routing/HttpRoute;)V", 6144L).setTargetMethodName("apacheWrapDefault").setEnterParameterIndices(new int[] {0}).setFilter(InterceptionCategory.APACHE_4_HTTP),
            new InterceptionDefinition("org/apache/http/client/methods/HttpRequestWrapper", "wrap", "(Lorg/apache/http/HttpRequest;)Lorg/apache/http/client/methods/HttpRequestWrapper;", 137438958592L).setTargetMethodName("apacheWrap").setFilter(InterceptionCategory.APACHE_4_HTTP),
            new InterceptionDefinition("org.apache.http.conn.HttpClientConnectionManager", "releaseConnection", "(Lorg/apache/http/HttpClientConnection;Ljava/lang/Object;JLjava/util/concurrent/TimeUnit;)V", 6160L).setTargetMethodName("apacheRelease").setEnterParameterIndices(new int[] {0}),
            new InterceptionDefinition("org.apache.http.conn.ClientConnectionManager", "releaseConnection", "(Lorg/apache/http/conn/ManagedClientConnection;JLjava/util/concurrent/TimeUnit;)V", 6160L).setTargetMethodName("apacheRelease40").setEnterParameterIndices(new int[] {0}), 
            new InterceptionDefinition("org.apache.http.impl.nio.client.InternalHttpAsyncClient", "execute", "(Lorg/apache/http/nio/protocol/HttpAsyncRequestProducer;Lorg/apache/http/nio/protocol/HttpAsyncResponseConsumer;Lorg/apache/http/protocol/HttpContext;Lorg/apache/http/concurrent/FutureCallback;)Ljava/util/concurrent/Future;", 6144L).setTargetMethodName("asyncExecute").setEnterParameterIndices(new int[] {1}).setFilterIndex(1).setFilter(InterceptionCategory.APACHE_4_HTTP), 
            new InterceptionDefinition("org.apache.http.impl.nio.client.MinimalHttpAsyncClient", "execute", "(Lorg/apache/http/nio/protocol/HttpAsyncRequestProducer;Lorg/apache/http/nio/protocol/HttpAsyncResponseConsumer;Lorg/apache/http/protocol/HttpContext;Lorg/apache/http/concurrent/FutureCallback;)Ljava/util/concurrent/Future;", 6144L).setTargetMethodName("asyncExecute").setEnterParameterIndices(new int[] {1}).setFilterIndex(1).setFilter(InterceptionCategory.APACHE_4_HTTP), 
            new InterceptionDefinition("com/zendeno/agent/callee/ApacheHttpAsyncResponseConsumer", "responseReceived", "(Lorg/apache/http/HttpResponse;)V", 34359744512L).setTargetMethodName("asyncReceived").setEnterParameterIndices(new int[] {0}).setFilter(InterceptionCategory.APACHE_4_HTTP),
            new InterceptionDefinition("com/zendeno/agent/callee/ApacheHttpAsyncResponseConsumer", "responseCompleted", "(Lorg/apache/http/protocol/HttpContext;)V", 34359744512L).setTargetMethodName("asyncClosed"), 
            new InterceptionDefinition("com/zendeno/agent/callee/ApacheHttpAsyncResponseConsumer", "close", "()V", 34359744512L).setTargetMethodName("asyncClosed"), 
            new InterceptionDefinition("com/zendeno/agent/callee/ApacheHttpAsyncResponseConsumer", "failed", "(Ljava/lang/Exception;)V", 34359744512L).setTargetMethodName("asyncFailed").setEnterParameterIndices(new int[] {0}), 
            new InterceptionDefinition("org.apache.http.impl.nio.client.MainClientExec", "prepareRequest", "(Lorg/apache/http/impl/nio/client/InternalState;Lorg/apache/http/impl/nio/client/AbstractClientExchangeHandler;)V", 6144L).setTargetMethodName("asyncPrepareRequest").setEnterParameterIndices(new int[] {0, 1}).setFilter(InterceptionCategory.APACHE_4_HTTP), 
            new InterceptionDefinition("org/apache/http/impl/nio/client/InternalState", "setCurrentRequest", "(Lorg/apache/http/client/methods/HttpRequestWrapper;)V", 34359744512L).setTargetMethodName("async40SetCurrent").setEnterParameterIndices(new int[] {0}).setFilter(InterceptionCategory.APACHE_4_HTTP), 
            new InterceptionDefinition("org/apache/http/impl/nio/client/DefaultClientExchangeHandlerImpl", "connectionRequestFailed", "(Ljava/lang/Exception;)V", 34359744512L).setTargetMethodName("async40ConnectionFailed").setEnterParameterIndices(new int[] {0}).setFilter(InterceptionCategory.APACHE_4_HTTP) 
        };
    }

    // Resolves the request URI and header value and may create a span. With nestedCall false, a
    // new span is returned at once, so forceTag is skipped. With nestedCall true, the span goes
    // into state.context and the header value (or null) is returned. The header is written during
    // the remote step only when nestedCall is false; otherwise it is written only when forceTag is
    // set.
    private Object beginSpan(boolean nestedCall, String className, String methodName, Object ref, int mode, Object arg1, boolean forceTag, HttpRequestState state, ApacheHttpHooks accessor) {
        boolean isRemote = isRemoteTrackingUpdatePossible();
        boolean createSpan = recording;
        String remoteString = null;
        if (createSpan || isRemote) {
            Object reqObj = null;
            String requestUri = null;

            // The async site prepared for this thread, if any. It is reused as the source of the
            // header value and filled into the new span.
            CallSiteInfo payloadInfo = state.payloadInfo;
            if (isRemote) {
                boolean continueTracking = true;
                // When URL-level remote tracking is on, the URI is resolved here so
                // checkRemoteTracking can reject it; createSpan later reuses it.
                if (spanFactory.isRemoteUrlTracking()) {
                    reqObj = accessor.getRequest(arg1);
                    if (reqObj != null) {
                        requestUri = accessor.getRequestUri(reqObj);
                    }
                    // Falls back to the argument's toString when the accessor gives no request or
                    // no URI.
                    if (requestUri == null) {
                        requestUri = arg1.toString();
                    }
                    continueTracking = spanFactory.checkRemoteTracking(state, false, requestUri);
                }
                if (continueTracking) {
                    // A payload with id 0 gives no header value and no enterCallSite fallback, so
                    // remoteString stays null.
                    if (payloadInfo != null) {
                        if (payloadInfo.getId() != 0) {
                            remoteString = payloadInfo.getRemoteStringInAgent();
                            if (!nestedCall) {
                                accessor.setHeader(arg1, tierName, remoteString);
                            }
                        }
                    } else {
                        // Reuses the call site of an enclosing request already on the attribute
                        // stack instead of entering a new one.
                        Object top = state.attributes.peek();
                        if (top instanceof HttpRequestProbe.RequestState) {
                            CallSite callSite = ((HttpRequestProbe.RequestState)top).callSite;
                            if (callSite != null) {
                                remoteString = callSite.getRemoteStringInAgent();
                                if (!nestedCall) {
                                    accessor.setHeader(arg1, tierName, remoteString);
                                }
                            }
                        } else {
                            // Only without an enclosing RequestState does this enter a new call
                            // site, under the given class and method names.
                            CallSite callSite = state.threadManager.enterCallSite(className, methodName, true);
                            if (callSite != null) {
                                remoteString = callSite.getRemoteStringInAgent();
                                if (!nestedCall) {
                                    accessor.setHeader(arg1, tierName, remoteString);
                                }
                            }
                        }
                    }
                }
            }
            if (createSpan) {
                // Skipped when the remote step has already resolved the URI.
                if (requestUri == null) {
                    reqObj = accessor.getRequest(arg1);
                    if (reqObj != null) {
                        requestUri = accessor.getRequestUri(reqObj);
                    }
                    if (requestUri == null) {
                        requestUri = arg1.toString();
                    }
                }
                // The method stays "<unknown>" unless the request object was found and event
                // recording is on.
                String method = "<unknown>";
                if (reqObj != null) {
                    if (eventRecording) {

                        method = accessor.getMethod(reqObj);                
                    }
                }
        
                if ((ref != null) && (!requestUri.startsWith("http"))) {
                    Object resolved = ref;
                    if (mode == MODE_FIRST_ARG) {
                        resolved = accessor.getTarget(ref);
                    } else if (mode == MODE_SECOND_ARG) {
                        resolved = accessor.getStateTarget(ref);
                    }
                    if (resolved != null) {
                        if ((requestUri.length() > 0) && (!requestUri.startsWith("/"))) {
                            requestUri = resolved + "/" + requestUri;
                        } else {
                            requestUri = resolved + requestUri;
                        }
                    }
                }
                // A null key means this URI is not recorded: no span is made, though the header
                // value may still be returned.
                String key = spanFactory.resolveRequestKey(state, true, requestUri);
                if (key != null) {
                    String url = null;
                    // The URL is kept in the span only when URL-in-name is configured.
                    if (spanFactory.isUrlInName()) {
                        url = requestUri;
                    }
                    // Non-nested (async) callers receive the span itself and keep it on their
                    // consumer, not in the thread state.
                    if (!nestedCall) {
                        HttpRequestProbe.RequestInfo info = null;
                        if (remoteString == null) {
                            info = spanFactory.createRequestInfo(key, url, method);
                        } else {
                            info = spanFactory.createRequestInfo(key, url, method, remoteString);
                        }
                        // Links the span to the thread's async site before it is returned; the
                        // flag value is the same one wrapAsyncTask passes.
                        state.threadManager.fillAsync(payloadInfo, info, 32768);
                        return info;
                    }
                    // A nested span is built without the header value, even when one was found.
                    HttpRequestProbe.RequestInfo span = spanFactory.createRequestInfo(key, url, method);
                    state.threadManager.fillAsync(payloadInfo, span, 32768);
                    state.context = span;
                }
            }
        }
        // Only afterInternalExecute passes forceTag, so the header is written there even though
        // the call is nested.
        if (remoteString != null && forceTag) {
            accessor.setHeader(arg1, tierName, remoteString);
        }
        return remoteString;
    }

    // The argument order is swapped for startExecute, which takes the host before the request.
    public void beforeInternalExecute(ApacheHttpHooks accessor, Object reqProxyObj, Object httpHostObj) {
        String className = "org.apache.http.impl.client.InternalHttpClient";
        String methodName = "doExecute";        
        startExecute(accessor, className, methodName, httpHostObj, reqProxyObj);
    }


    // Unlike startExecute, httpHostObj is the request argument, so it receives the header, and
    // reqProxyObj is the base for relative URIs.
    public void afterInternalExecute(ApacheHttpHooks accessor, Object httpHostObj, Object reqProxyObj) {
        if (httpHostObj == null) {
            return;
        }
        HttpRequestState state = getState();
        String className = "org.apache.http.impl.client.InternalHttpClient";
        String methodName = "doExecute";
        // Any earlier span in state.context on this thread is replaced.
        String remoteString = (String)beginSpan(true, className, methodName, reqProxyObj, MODE_NONE, httpHostObj, true, state, accessor);

        if (remoteString != null) {
            state.host = remoteString;
        }
    }

    public void onInternalReturn(Object response, ApacheHttpHooks accessor) {
        finishResponse(response, accessor);
    }

    // Closes the blocking span kept in state.context. The header value is cleared first, even when
    // no span exists. When the response is null or is not recognised as an HttpClient response
    // proxy, the span is dropped without being submitted.
    private void finishResponse(Object response, ApacheHttpHooks accessor) {
        HttpRequestState state = getState();
        state.host = null;
        HttpRequestProbe.RequestInfo span = state.context;
        if (span == null) {
            return;
        }
        state.context = null;
        // Context is already cleared, so a null response discards the span.
        if (response == null) {
            return;
        }
        Object resolved = null;
        // The response is either HttpResponseProxy itself or a JDK dynamic proxy whose handler is
        // ResponseProxyHandler; the latter is what getProxyConnection receives.
        String name = response.getClass().getName();
        if (name.equals("org.apache.http.impl.execchain.HttpResponseProxy")) {
            resolved = response;
        } else if (name.startsWith("com.sun.proxy.") || name.startsWith("jdk.proxy")) {
            try {
                InvocationHandler invocationHandler = Proxy.getInvocationHandler(response);
                if (invocationHandler != null) {
                    name = invocationHandler.getClass().getName();
                    if (name.equals("org.apache.http.impl.execchain.ResponseProxyHandler")) {
                        resolved = invocationHandler;
                    }
                }
            } catch (Throwable t) {}
        }
        if (resolved == null) {
            return;
        }
        span.setStatusCode(accessor.getStatusCode(response));
        // With deferred completion, the span waits in pendingSpans until its connection is
        // released. Without a connection key it is submitted at once, like the non-deferred case.
        if (spanFactory.isDeferredCompletion()) {
            Object connKey = accessor.getProxyConnection(resolved);
            if (connKey != null) {
                pendingSpans.put(connKey, span);
            } else {
                spanFactory.submitRequestEvent(state.threadManager, span);
            }
        } else {
            spanFactory.submitRequestEvent(state.threadManager, span);
        }
    }

    // Same as finishWithError; the span gets the error and is not submitted here.
    public void onInternalError(Throwable thrown) {
        HttpRequestState state = getState();
        state.host = null;
        HttpRequestProbe.RequestInfo span = state.context;
        if (span == null) {
            return;
        }
        state.context = null;
        spanFactory.recordError(thrown, span);
    }

    public void beforeMinimalExecute(ApacheHttpHooks accessor, Object httpHostObj, Object reqProxyObj) {
        String className = "org.apache.http.impl.client.MinimalHttpClient";
        String methodName = "doExecute";
        startExecute(accessor, className, methodName, httpHostObj, reqProxyObj);
    }

    // Shared entry for all three blocking clients. Without a request nothing happens, so the later
    // return hook finds no context and exits.
    private void startExecute(ApacheHttpHooks accessor, String className, String methodName, Object httpHostObj, Object reqProxyObj) {
        if (reqProxyObj == null) {
            return;
        }
        HttpRequestState state = getState();
        // nestedCall true and forceTag false, so no header is written here; the value is kept in
        // state.host for tagRequest.
        String remoteString = (String)beginSpan(true, className, methodName, httpHostObj, MODE_NONE, reqProxyObj, false, state, accessor);

        if (remoteString != null) {
            state.host = remoteString;
        }
    }

    public void onMinimalReturn(Object response, ApacheHttpHooks accessor) {
        finishResponse(response, accessor);
    }

    public void onMinimalError(Throwable thrown) {
        finishWithError(thrown);
    }

    public void beforeAbstractExecute(ApacheHttpHooks accessor, Object httpHostObj, Object reqProxyObj) {
        String className = "org.apache.http.impl.client.AbstractHttpClient";
        String methodName = "doExecute";
        
        startExecute(accessor, className, methodName, httpHostObj, reqProxyObj);
    }

    // AbstractHttpClient shares return handling with onAbstractReturn.
    public void onAbstractExit(Object response, ApacheHttpHooks accessor) {        
        onAbstractReturn(response, accessor);
    }

    public void onClientError(Throwable thrown) {
        onMinimalError(thrown);
    }

    public void beforeExecute(ApacheHttpHooks accessor, Object httpHostObj, Object reqProxyObj) {
        String className = "org.apache.http.impl.client.AbstractHttpClient";
        String methodName = "execute";
        
        startExecute(accessor, className, methodName, httpHostObj, reqProxyObj);
    }

    // Like finishResponse, but with no proxy check: the status and connection key are read
    // directly from the response via getResponseConnection.
    public void onAbstractReturn(Object response, ApacheHttpHooks accessor) {
        HttpRequestState state = getState();
        state.host = null;
        HttpRequestProbe.RequestInfo span = state.context;
        if (span == null) {
            return;
        }
        state.context = null;
        // Context is already cleared, so a null response discards the span.
        if (response == null) {
            return;
        }
        span.setStatusCode(accessor.getStatusCode(response));
        if (spanFactory.isDeferredCompletion()) {
            Object connKey = accessor.getResponseConnection(response);
            if (connKey != null) {
                pendingSpans.put(connKey, span);
            } else {
                spanFactory.submitRequestEvent(state.threadManager, span);
            }
        } else {
            spanFactory.submitRequestEvent(state.threadManager, span);
        }
    }

    public void onAbstractError(Throwable thrown) {
        onMinimalError(thrown);
    }

    // Detaches the thread's span before recording the error, so a second error or return on this
    // thread finds nothing and does nothing.
    private void finishWithError(Throwable thrown) {
        HttpRequestState state = getState();
        state.host = null;
        HttpRequestProbe.RequestInfo span = state.context;
        if (span == null) {
            return;
        }
        state.context = null;
        spanFactory.recordError(thrown, span);
    }

    public void onExecuteReturn(Object response, ApacheHttpHooks accessor) {
        tagRequest(response, accessor);
    }

    // Writes the header value saved by startExecute onto the given object; does nothing without
    // the object or a saved value.
    private void tagRequest(Object response, ApacheHttpHooks accessor) {
        if (response == null) {
            return;
        }
        HttpRequestState state = getState();
        String tag = state.host;
        if (tag == null) {
            return;
        }
        // The tag comes from state.host, so it only works after a before hook on the same thread
        // and before a return or error hook clears it.
        accessor.setHeader(response, tierName, tag);
    }

    public void onPrepareTag(ApacheHttpHooks accessor, Object response) {
        tagRequest(response, accessor);
    }

    public void onConsumerClosed(Object consumer) {
        releaseSpan(consumer);
    }

    public void onConsumerCompleted(Object consumer) {
        releaseSpan(consumer);
    }

    // Submits a parked blocking span when its key is released. It returns early unless recording
    // and deferred completion are both on, so parked spans then stay in pendingSpans.
    private void releaseSpan(Object consumer) {
        if (!recording) {
            return;
        }
        if (!spanFactory.isDeferredCompletion()) {
            return;
        }
        // Removing under this key finds only a span stored under the same object by finishResponse
        // or onAbstractReturn; remove makes the submit happen at most once per entry.
        HttpRequestProbe.RequestInfo span = (HttpRequestProbe.RequestInfo)pendingSpans.remove(consumer);
        if (span != null) {
            // Submitted with no thread manager, since release may happen on another thread.
            spanFactory.submitRequestEvent((ProbeThreadManager)null, span);
        }
    }

    // A span that carries its own header value; attachPayload caches that tag on the consumer
    // instead of NO_TRACKING.
    public static class TaggedSpan extends HttpRequestProbe.RequestInfo {
        public final String tag;

        public TaggedSpan(ProbeContext2 context, String key, String url, String method, String tag) {
            super(context, key, url, method);
            this.tag = tag;
        }
    }

    // Swaps an async consumer for the object unwrapArgument returns, but only while recording or
    // remote tracking is on. A null result, or any failure passed to handleThrowable, returns the
    // original consumer, so the call always goes on with a usable argument.
    public Object resolveResponse(ApacheHttpHooks accessor, Object consumer) throws Throwable {
        if (consumer == null) {
            return consumer;
        }
        if ((!recording) && !isRemoteTracking()) {
            return consumer;
        }
        try {
            Object response = accessor.unwrapArgument(consumer);
            if (response == null) {
                return consumer;
            }
            return response;
        } catch (Throwable t) {
            handleThrowable(t);
        }
        return consumer;
    }

    // The completion context must carry a payload slot. The request is taken from the handler via
    // getCurrentRequest, and getTarget(handler) gives the base for relative URIs.
    public void onStartAsync(ApacheHttpHooks accessor, Object handler, Object completionContext) {
        if ((!recording) && !isRemoteTracking()) {
            return;
        }
        if (handler == null) {
            return;
        }
        if (!(completionContext instanceof PayloadAccess)) {
            return;
        }
        PayloadAccess info = (PayloadAccess)completionContext;
        String className = "org.apache.http.impl.nio.client.MinimalClientExchangeHandlerImpl";
        String methodName = "start";

        attachPayload(className, methodName, null, handler, MODE_FIRST_ARG, info, accessor);
    }

    // The consumer is found from state; execContext supplies both the current request and, via
    // getTarget, the URI base.
    public void onPrepareRequest(ApacheHttpHooks accessor, Object state, Object execContext) {
        if (state == null) {
            return;
        }
        if ((!recording) && !isRemoteTracking()) {
            return;
        }
        Object exchangeState = accessor.getResponseConsumer(state);
        if (!(exchangeState instanceof PayloadAccess)) {
            return;
        }
        PayloadAccess info = (PayloadAccess)exchangeState;
        String className = "org.apache.http.impl.nio.client.MainClientExec";
        String methodName = "prepareRequest";

        attachPayload(className, methodName, null, execContext, MODE_FIRST_ARG, info, accessor);
    }

    // The request is passed in directly; state serves as both the consumer source and, via
    // getStateTarget, the URI base.
    public void onInternalPrepareRequest(ApacheHttpHooks accessor, Object state, Object reqObj) {
        if (reqObj == null) {
            return;
        }
        if (state == null) {
            return;
        }
        if ((!recording) && !isRemoteTracking()) {
            return;
        }
        Object exchangeState = accessor.getResponseConsumer(state);
        if (!(exchangeState instanceof PayloadAccess)) {
            return;
        }
        PayloadAccess info = (PayloadAccess)exchangeState;
        String className = "org.apache.http.impl.nio.client.InternalState";
        String methodName = "prepareRequest";
        attachPayload(className, methodName, reqObj, state, MODE_SECOND_ARG, info, accessor);
    }

    // Runs once per consumer and caches the result in its data slot. On the first call it begins a
    // non-nested span and stores the span and header value; later calls just rewrite the cached
    // header onto the current request, for example on a retry, or stop at NO_TRACKING.
    private void attachPayload(String className, String methodName, Object request, Object source, int mode, PayloadAccess info, ApacheHttpHooks accessor) {
        HttpRequestState state = getState();
        String remoteString = (String)info.__ejt_getData();
        if (remoteString != null) {
            if (remoteString == NO_TRACKING) {
                return;
            }
            // The current request comes from source unless the caller passed one.
            if (request == null) {
                request = accessor.getCurrentRequest(source);
            }
            if (request == null) {
                return;
            }
            accessor.setHeader(request, tierName, remoteString);
            return;
        }
        if (request == null) {
            request = accessor.getCurrentRequest(source);
        }
        if (request == null) {
            return;
        }
        // The result is a span, a header value string, or null.
        Object span = beginSpan(false, className, methodName, source, mode, request, false, state, accessor);
        if (span instanceof TaggedSpan) {
            TaggedSpan tagged = (TaggedSpan)span;
            remoteString = tagged.tag;
            span = tagged;
        } else if (span instanceof HttpRequestProbe.RequestInfo) {
            remoteString = NO_TRACKING;
            span = (HttpRequestProbe.RequestInfo)span;
        } else if (span instanceof String) {
            remoteString = (String)span;
            span = null;
        } else {
            remoteString = NO_TRACKING;
            span = null;
        }

        // Both slots are always written, so the next call on this consumer takes the cached path
        // above.
        info.__ejt_setPayload(span);
        info.__ejt_setData(remoteString);
    }

    // The consumer is reached through the exchange handler, and the error goes to whatever span it
    // holds.
    public void onAsyncFailure(ApacheHttpHooks accessor, Object state, Exception thrown) {
        if (!recording) {
            return;
        }
        if (state == null) {
            return;
        }
        if (thrown == null) {
            return;
        }
        Object exchangeState = accessor.getHandlerResponseConsumer(state);
        if (!(exchangeState instanceof PayloadAccess)) {
            return;
        }
        PayloadAccess info = (PayloadAccess)exchangeState;
        failPayload(thrown, info);
    }

    // The consumer must implement PayloadAccess; the cast is not checked.
    public void onConsumerFailure(Object consumer, Exception thrown) {
        if (!recording) {
            return;
        }
        if (thrown == null) {
            return;
        }
        PayloadAccess info = (PayloadAccess)consumer;
        failPayload(thrown, info);
    }

    // Clears the payload before recording, so each span gets at most one error, and a later
    // releasePayload or onAsyncComplete finds nothing.
    private void failPayload(Exception thrown, PayloadAccess info) {
        HttpRequestProbe.RequestInfo span = (HttpRequestProbe.RequestInfo)info.__ejt_getPayload();
        if (span == null) {
            return;
        }
        info.__ejt_setPayload(null);
        spanFactory.recordError(thrown, span);
    }

    // With deferred completion this submits the span that onAsyncComplete left on the consumer and
    // clears the slot, so it is submitted only once.
    public void releasePayload(Object consumer) {
        if (!recording) {
            return;
        }
        if (!spanFactory.isDeferredCompletion()) {
            return;
        }
        PayloadAccess info = (PayloadAccess)consumer;
        HttpRequestProbe.RequestInfo span = (HttpRequestProbe.RequestInfo)info.__ejt_getPayload();
        if (span == null) {
            return;
        }
        info.__ejt_setPayload(null);
        spanFactory.submitRequestEvent((ProbeThreadManager)null, span);
    }

    // Always records the status code. Without deferred completion the span is submitted and
    // cleared at once; otherwise it stays on the consumer for releasePayload.
    public void onAsyncComplete(ApacheHttpHooks accessor, Object consumer, Object response) {
        if (!recording) {
            return;
        }
        if (response == null) {
            return;
        }
        PayloadAccess info = (PayloadAccess)consumer;
        HttpRequestProbe.RequestInfo span = (HttpRequestProbe.RequestInfo)info.__ejt_getPayload();
        if (span == null) {
            return;
        }
        span.setStatusCode(accessor.getStatusCode(response));
        if (!spanFactory.isDeferredCompletion()) {
            info.__ejt_setPayload(null);
            spanFactory.submitRequestEvent((ProbeThreadManager)null, span);
        }
    }

    // Wraps the task so it runs with an async call site made on the submitting thread. The task is
    // returned as is when neither recording nor remote tracking is on, or when no site is created.
    public Runnable wrapAsyncTask(Runnable task) {
        if (task == null) {
            return task;
        }
        boolean createSpan = recording;
        boolean isRemote = isRemoteTracking();
        if (createSpan || isRemote) {
            HttpRequestState state = getState();
            // The flags say whether the site needs remote tracking, span recording, or both; the
            // last argument matches the value used by beginSpan's fillAsync.
            CallSiteInfo info = state.threadManager.createAsyncSite(isRemote, createSpan, 32768);
            if (info != null) {
                return new ContextRunnable(info, task);
            }
        }
        return task;
    }
}
