/*
 * Hooks reactor-netty's HTTP client connect step. interceptConnect takes a ResponseAccessor and
 * the request sender. It may write a remote call-site header onto the request context. While
 * recording, it builds a RequestInfo, fills it into the thread manager and attaches one
 * ResponseCallbacks object as the body, response, error and possibly close and complete consumer.
 * applyResponseName, endSegment, recordError and endSpan annotate or submit a RequestInfo through
 * the tracker and pass any failure to ProbeHandler. The wrap methods decorate lambdas so that
 * HttpRequestState.payloadInfo holds a chosen call site while they run; interceptConnect reads
 * that field to pick async or sync propagation.
 */
package com.zendeno.agent.probe.apache.http;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.CallSiteInfo;
import com.zendeno.agent.probe.InterceptorProbeBase;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.classloading.HookSpec;
import com.zendeno.agent.probe.classloading.HookSpecs;
import com.zendeno.agent.probe.classloading.ValueType;
import com.zendeno.agent.util.InterceptionCategory;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptorContext;

import java.net.URI;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Four hook specs, each naming a method and the functional type of its argument at index 0, which
 * match the Function, Supplier and Consumer types the wrap methods accept.
 */
@HookSpecs(hooks = {@HookSpec(methodName="webfluxExchange", argumentTypes=ValueType.FUNCTION, index=0),
        @HookSpec(methodName="webfluxExchange5", argumentTypes=ValueType.SUPPLIER, index=0),
        @HookSpec(methodName="webfluxApacheConnect", argumentTypes=ValueType.SUPPLIER, index=0),
        @HookSpec(methodName="webfluxApacheExecute", argumentTypes=ValueType.CONSUMER, index=0)})
public class ReactorConnectInterceptor extends InterceptorProbeBase
{
    // Header name under which the call site's remote string is written onto the outgoing request.
    private final String remoteHeaderName;
    // Per-thread request state; its value is dereferenced without a null check, so it must hold a
    // state on any thread that reaches interceptConnect or the wrap methods.
    private final ThreadLocal<HttpRequestState> contextHolder;
    // Package-visible so code in this package can share the same tracker.
    final HttpRequestProbe tracker;

    public ReactorConnectInterceptor(boolean probeEnabled, String remoteHeaderName, ThreadLocal<HttpRequestState> contextHolder, HttpRequestProbe tracker)
    {
        super(probeEnabled);
        this.contextHolder = contextHolder;
        this.remoteHeaderName = remoteHeaderName;
        this.tracker = tracker;
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods()
    {
        // Targets the no-argument connect method returning a Mono, routes it to reactorConnect and
        // limits it to the REACTOR_CLIENT category.
        return new InterceptionDefinition[] {
                new InterceptionDefinition("reactor.netty.http.client.HttpClientConnect", "connect", "()Lreactor/core/publisher/Mono;", 34359744512L)
            .setTargetMethodName("reactorConnect").setFilter(InterceptionCategory.REACTOR_CLIENT)
        };
    }

    // Sets the remote call site header on the request and, while recording, registers the request and its callbacks.
    public void interceptConnect(ResponseAccessor accessor, Object requestSender) throws Exception
    {
        // Each local starts null, meaning "not fetched yet", so the recording stage below reuses
        // what the propagation stage already computed instead of calling the accessor again.
        Object requestContext = null;
        URI serverUri = null;
        String remoteStringCtx = null;
        HttpRequestState requestState = null;
        // Tri-state Boolean: null until accessor.isCompleted has been asked, so it is asked at
        // most once.
        Boolean isCompleted = null;

        final boolean requiresRemotePropagation = isRemoteTrackingUpdatePossible();
        if (requiresRemotePropagation) {
            // Stays true unless the tracker's remote-tracking check turns it off, in which case no
            // header is written.
            boolean propagationOnly = true;
            if (tracker.isRemoteUrlTracking()) {
                requestContext = accessor.getContext(requestSender);
                // Without a request context nothing can be set or recorded, so the whole method
                // returns, skipping recording too.
                if (requestContext == null) return;

                serverUri = accessor.getUri(requestContext);
                // With no URI the name is rebuilt from host and scheme; resolveRequestUri never
                // returns null, so remoteStringCtx is set whenever this branch runs.
                if (serverUri == null) {
                    remoteStringCtx = resolveRequestUri(accessor, requestContext);
                }
                else {
                    remoteStringCtx = serverUri.toString();
                }

                if (remoteStringCtx != null) {
                    String urlComponent = remoteStringCtx;

                    // Only the bare root path is checked against the completed flag; any other
                    // string is passed to the tracker as is.
                    if (remoteStringCtx.equals("/")) {
                        // A bare "/" is reported as deferred if the request is flagged as completed.
                        isCompleted = accessor.isCompleted(requestContext);
                        if (isCompleted == Boolean.TRUE) {
                            urlComponent = "<deferred>";
                        }
                    }
                    // Fetched here so the later stages reuse it instead of reading the ThreadLocal
                    // again.
                    requestState = currentState();
                    propagationOnly = tracker.checkRemoteTracking(requestState, false, urlComponent);
                }
            }

            if (propagationOnly) {
                if (requestState == null) {
                    requestState = currentState();
                }

                // A non-null payloadInfo is a call site placed on this thread by one of the
                // Context wrappers; otherwise a synchronous call site is entered.
                CallSiteInfo callSiteInfo2 = requestState.payloadInfo;
                if (callSiteInfo2 != null) {                      // async/context based propagation
                    // A zero id skips the header entirely.
                    if (callSiteInfo2.getId() != 0) {
                        if (requestContext == null) {
                            requestContext = accessor.getContext(requestSender);
                            if (requestContext == null) return;
                        }
                        // A first-hit call site is registered before its remote string is written
                        // into the header.
                        if (callSiteInfo2 instanceof CallSiteInfo.FirstHitCallSite) {
                            ProbeHandler.registerCallSite((CallSiteInfo.FirstHitCallSite) callSiteInfo2);
                        }
                        accessor.setHeader(requestContext, remoteHeaderName, callSiteInfo2.getRemoteStringInAgent());
                    }
                }
                else {                                            // sync propagation
                    // Entered under the hooked class and method names; a null result or zero id
                    // means no header.
                    CallSite callSite = requestState.threadManager.enterCallSite("reactor.netty.http.client.HttpClientConnect", "connect", true);
                    if (callSite != null && callSite.getId() != 0) {
                        if (requestContext == null) {
                            requestContext = accessor.getContext(requestSender);
                            if (requestContext == null) return;
                        }
                        accessor.setHeader(requestContext, remoteHeaderName, callSite.getRemoteStringInAgent());
                    }
                }
            }
        }

        // recording is inherited; this stage runs independently of whether propagation ran.
        if (recording) {
            if (requestContext == null) {
                requestContext = accessor.getContext(requestSender);
                if (requestContext == null) return;
            }
            if (requestState == null) {
                requestState = currentState();
            }

            // Reuses the flag read in the root-path case above, if any.
            if (isCompleted == null) isCompleted = accessor.isCompleted(requestContext);
            final boolean isCompleted2 = isCompleted == Boolean.TRUE;

            HttpRequestProbe.RequestInfo requestInfo = null;
            // A completed request gets a segment named only by its path; its description is filled
            // later from the query by applyResponseName.
            if (isCompleted2) {
                final DescribedSegment describedSegment = new DescribedSegment(accessor.getPath(requestContext));
                requestInfo = describedSegment;
            } else {
                String remoteStringFallback = null;
                String name = null;
                // Both null means URL tracking did not run above, so the URI and its
                // host-and-scheme fallback are resolved here.
                if (serverUri == null && remoteStringCtx == null) {
                    serverUri = accessor.getUri(requestContext);
                    if (serverUri == null) {
                        String requestUri = resolveRequestUri(accessor, requestContext);
                        name = tracker.resolveRequestKey(requestState, true, requestUri);
                        // The raw URL is kept as a separate fallback only when the tracker puts
                        // URLs into names.
                        if (tracker.isUrlInName()) remoteStringFallback = requestUri;
                    }
                    else if (tracker.isUrlInName()) {
                        // name first holds the URI string, which also becomes the fallback, then
                        // is replaced by the tracker's built name.
                        name = remoteStringFallback = serverUri.toString();
                        name = tracker.buildUriName(requestState, true, name, serverUri);
                    }
                    else {
                        name = tracker.buildRequestName(requestState, true, serverUri);
                    }
                }
                else if (remoteStringCtx == null) {
                    if (tracker.isUrlInName()) {
                        name = remoteStringFallback = serverUri.toString();
                        name = tracker.buildUriName(requestState, true, name, serverUri);
                    }
                    else {
                        name = tracker.buildRequestName(requestState, true, serverUri);
                    }
                }
                else {
                    // Reuses the string from the URL-tracking stage, which is either the URI's
                    // toString or the host-and-scheme fallback.
                    name = tracker.resolveRequestKey(requestState, true, remoteStringCtx);
                    if (tracker.isUrlInName()) remoteStringFallback = remoteStringCtx;
                }

                // A null name from the tracker means the request is not recorded and no callbacks
                // are attached.
                if (name != null) {
                    final HttpRequestProbe.RequestInfo requestInfoFinal = new HttpRequestProbe.RequestInfo(contextImpl,
                            name, remoteStringFallback, accessor.getPath(requestContext));
                    requestInfo = requestInfoFinal;
                }
            }

            if (requestInfo != null) {
                // May be null; fillAsync receives it either way, while registration happens only
                // for a first-hit site.
                final CallSiteInfo callSiteInfo2 = requestState.payloadInfo;

                if (callSiteInfo2 instanceof CallSiteInfo.FirstHitCallSite) {
                    // Uses the same 32768 value passed to fillAsync and createDeferredAsyncSite.
                    ProbeHandler.registerPayload((CallSiteInfo.FirstHitCallSite) callSiteInfo2, 32768);
                }

                // Read once so the callbacks and the close-consumer choice below agree.
                final boolean isDeferredEnd = tracker.isDeferredCompletion();
                requestState.threadManager.fillAsync(callSiteInfo2, requestInfo, 32768);

                // One callbacks object backs every consumer, so body, response, error, close and
                // complete events all refer to the same requestInfo and context.
                final ResponseCallbacks requestCompletion = new ResponseCallbacks(this, requestInfo,
                        isDeferredEnd, isCompleted2, accessor, requestContext);
                accessor.setBodyConsumer(requestContext, requestCompletion);
                accessor.setResponseConsumer(requestContext, requestCompletion.asResponseConsumer());
                accessor.setErrorConsumer(requestContext, requestCompletion.asErrorConsumer());
                if (isDeferredEnd) accessor.setCloseConsumer(requestContext, requestCompletion.asCloseConsumer());
                // The complete consumer is attached only for requests already flagged completed,
                // matching the DescribedSegment built for them.
                if (isCompleted2) {
                    accessor.setCompleteConsumer(requestContext, requestCompletion.asCompleteConsumer());
                }
            }
        }
    }

    // Returns whatever the ThreadLocal holds on the calling thread, without a null check.
    private HttpRequestState currentState()
    {
        return contextHolder.get();
    }

    private String resolveRequestUri(ResponseAccessor accessor, Object ctx) {
        String host = accessor.getHost(ctx);
        String name = host == null ? "/" : host;
        if (name.startsWith("/")) {
            String scheme = accessor.getScheme(ctx);
            if (scheme != null) {
                if (scheme.endsWith("/")) scheme = scheme.substring(0, scheme.length() - 1);
                name = scheme + name;
            }
        }
        return name;
    }

    // The cast fails for anything but a DescribedSegment; that ClassCastException is caught and
    // passed to ProbeHandler.
    void applyResponseName(ResponseAccessor accessor, HttpRequestProbe.RequestInfo requestInfo, Object ctx) {
        try {
            final DescribedSegment segment = (DescribedSegment) requestInfo;
            // Acts only until a description has been applied; a null query leaves the flag unset
            // so a later call can still try.
            if (!segment.descriptionSet) {
                final String query = accessor.getQuery(ctx);
                if (query != null) {
                    // Reads the state of whichever thread calls this method, not the thread that
                    // ran connect.
                    final HttpRequestState requestStateBound = currentState();
                    String name = tracker.resolveRequestKey(requestStateBound, false, query);
                    String url = tracker.isUrlInName() ? query : null;
                    segment.updateDescription(contextImpl, name, url);
                }
            }
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }
    }

    // Returns true unless the request has a descriptor and log is false. Without a descriptor
    // nothing is done and true is returned. If reading the status code or submitting throws, the
    // failure is handled and true is still returned.
    boolean endSegment(ResponseAccessor accessor, HttpRequestProbe.RequestInfo requestInfo, Object ctx, boolean log) {
        boolean success = true;
        try {
            if ( requestInfo.getDescriptor() != null ) {
                requestInfo.setStatusCode(accessor.getStatusCode(ctx));
                if ( log ) {
                    tracker.submitRequestEvent((ProbeThreadManager) null, requestInfo);
                }
                else {
                    success = false;
                }
            }
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }
        return success;
    }

    void recordError(HttpRequestProbe.RequestInfo requestInfo, Throwable e) {
        try {
            // Errors are recorded only for requests the tracker gave a descriptor.
            if ( requestInfo.getDescriptor() != null ) tracker.recordError(e, requestInfo);
        } catch (Throwable ee) {
            ProbeHandler.handleThrowable(ee);
        }
    }

    // Unlike endSegment, submits without checking the descriptor or setting a status code.
    public void endSpan(HttpRequestProbe.RequestInfo requestInfo) {
        try {
            tracker.submitRequestEvent((ProbeThreadManager) null, requestInfo);
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }
    }

    // Returns the delegate itself when it is null, when neither recording nor remote tracking is
    // on, or when no deferred site can be created; otherwise the wrapper runs it under a freshly
    // created deferred async site.
    public Supplier wrapSupplier(Supplier delegate)
    {
        if (delegate == null) return delegate;

        final boolean outboundWrappingRequired = recording;
        final boolean remotePropagationRequired = isRemoteTracking();
        if (!outboundWrappingRequired && !remotePropagationRequired) return delegate;

        HttpRequestState requestState = currentState();
        final CallSiteInfo callSiteInfo = requestState.threadManager.createDeferredAsyncSite(remotePropagationRequired, outboundWrappingRequired, 32768);
        if (callSiteInfo == null) return delegate;

        return new ContextSupplier(callSiteInfo, delegate);
    }

    // Same rules as wrapSupplier, for a Function.
    public Function wrapFunction(Function delegate)
    {
        if (delegate == null) return delegate;

        final boolean outboundWrappingRequired = recording;
        final boolean remotePropagationRequired = isRemoteTracking();
        if (!outboundWrappingRequired && !remotePropagationRequired) return delegate;

        HttpRequestState requestState = currentState();
        final CallSiteInfo callSiteInfo = requestState.threadManager.createDeferredAsyncSite(remotePropagationRequired, outboundWrappingRequired, 32768);
        if (callSiteInfo == null) return delegate;

        return new ContextFunction(callSiteInfo, delegate);
    }

    // Differs from wrapSupplier by capturing the thread's existing payloadInfo instead of creating
    // a deferred site; with none set, the delegate is returned as is.
    public Supplier wrapCurrentSupplier(Supplier delegate)
    {
        if (delegate == null) return delegate;

        final boolean outboundWrappingRequired = recording;
        final boolean remotePropagationRequired = isRemoteTracking();
        if (!outboundWrappingRequired && !remotePropagationRequired) return delegate;

        HttpRequestState requestState = currentState();
        final CallSiteInfo callSiteInfo = requestState.payloadInfo;
        if (callSiteInfo == null) return delegate;

        return new ContextSupplier(callSiteInfo, delegate);
    }

    // Same as wrapCurrentSupplier, for a Consumer.
    public Consumer wrapConsumer(Consumer delegate)
    {
        if (delegate == null) return delegate;

        final boolean outboundWrappingRequired = recording;
        final boolean remotePropagationRequired = isRemoteTracking();
        if (!outboundWrappingRequired && !remotePropagationRequired) return delegate;

        HttpRequestState requestState = currentState();
        final CallSiteInfo callSiteInfo = requestState.payloadInfo;
        if (callSiteInfo == null) return delegate;

        return new ContextConsumer(callSiteInfo, delegate);
    }

    // A RequestInfo created with only a path whose description is applied afterwards, at most
    // once.
    public static class DescribedSegment extends HttpRequestProbe.RequestInfo
    {
        /**
         * Returned by getMethod; stays null until updateDescription receives a non-null name.
         */
        public String description;
        /**
         * Marks that updateDescription has run, so applyResponseName does not name the segment
         * twice.
         */
        public boolean descriptionSet;

        public DescribedSegment(String uri) {
            super(uri);
        }

        /**
         * A null name leaves the description unset but still marks the segment as handled.
         */
        public void updateDescription(InterceptorContext context, String name, String description) {
            if ( name != null ) {
                setDescription(context, name);
                this.description = description;
            }
            descriptionSet = true;
        }

        @Override
        public String getMethod()
        {
            return description;
        }
    }

    // The wrappers below set the call site on the thread state while the delegate runs.
    public static class ContextSupplier implements Supplier
    {
        private final CallSiteInfo site;
        private final Supplier delegate;

        public ContextSupplier(CallSiteInfo site, Supplier delegate) {
            this.site = site;
            this.delegate = delegate;
        }

        public Object get() {
            final HttpRequestState threadState = HttpRequestProbe.getThreadState();
            // The previous site is restored in finally, so nested wrappers and exceptions thrown
            // by the delegate leave the thread's earlier site in place.
            final CallSiteInfo previous = threadState.payloadInfo;
            threadState.payloadInfo = site;
            try {
                return delegate.get();
            }
            finally {
                threadState.payloadInfo = previous;
            }
        }
    }

    public static class ContextConsumer implements Consumer {
        private final CallSiteInfo site;
        private final Consumer delegate;

        public ContextConsumer(CallSiteInfo site, Consumer delegate) {
            this.site = site;
            this.delegate = delegate;
        }

        public void accept(Object t) {
            // Same save-and-restore of payloadInfo as ContextSupplier.get.
            final HttpRequestState threadState = HttpRequestProbe.getThreadState();
            final CallSiteInfo previous = threadState.payloadInfo;
            threadState.payloadInfo = site;
            try {
                delegate.accept(t);
            }
            finally {
                threadState.payloadInfo = previous;
            }
        }
    }

    public static class ContextFunction implements Function
    {
        private final CallSiteInfo site;
        private final Function delegate;

        public ContextFunction(CallSiteInfo site, Function delegate) {
            this.site = site;
            this.delegate = delegate;
        }

        public Object apply(Object t) {
            // Same save-and-restore of payloadInfo as ContextSupplier.get.
            final HttpRequestState threadState = HttpRequestProbe.getThreadState();
            final CallSiteInfo previous = threadState.payloadInfo;
            threadState.payloadInfo = site;
            try {
                return delegate.apply(t);
            }
            finally {
                threadState.payloadInfo = previous;
            }
        }
    }
}
