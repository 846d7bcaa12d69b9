/*
 * Instruments servlet and Jetty request handling to record request payloads, telemetry and events,
 * and to split requests into named HTTP nodes by path or by resolver scripts. beginRequest, and
 * invoke for some servlet types, raise a per-thread RequestState depth. At the outermost entry
 * only, they call trackRequest, which reads the URI and a diagnostic header, builds the payload
 * and enters interception methods whose IDs it keeps in the state. endRequest and reportError both
 * go through handleError, which lowers the depth and, when it reaches zero, exits those methods,
 * emits the event and resets the state, so every entry needs a matching exit. Configuration is
 * held in static fields, set by setConfiguration and shared by all instances, and configuration
 * and lifecycle calls are also forwarded to a Netty HTTP delegate.
 */
package com.zendeno.agent.probe.servlet;

import com.zendeno.agent.GlobalScriptContext;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.SplitDispatcher;
import com.zendeno.agent.config.SessionLoader;
import com.zendeno.agent.probe.InterceptorProbeBase;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ServletDetector;
import com.zendeno.agent.probe.netty.http.NettyHttpInterceptor;
import com.zendeno.agent.probe.classloading.ProbeState;
import com.zendeno.agent.probe.context.EventRecorder;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.RemoteCallSite;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.InterceptionCategory;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.collections.Buffer;
import com.zendeno.api.agent.HttpRequest;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.util.Arrays;

public class ServletProbe extends ServletProbe2 {
    /**
     * Read once from the system property zendeno.debugSplitting when the class loads; when it is
     * set, exceptions thrown by resolver scripts are printed instead of silently dropped.
     */
    public static final boolean DEBUG_SPLITTING = Boolean.getBoolean("zendeno.debugSplitting");

    /**
     * trackRequest treats a diagnostic header that starts with this prefix as a JavaScript hint;
     * any other header value is parsed as a remote call site.
     */
    public static final String JAVASCRIPT_PREFIX = "J1:";
    public static final String PAGE_IMPRESSIONS = "Page Impressions";
    public static final String COMPLETED = "Completed";
    public static final String NOT_FOUND = "Not Found";
    public static final String AVERAGE_DURATION = "Average Request Duration";

    /**
     * Given to SessionLoader.transformClass for each resolver script in SCRIPT_SERVLET mode; it
     * ignores both names and only rewrites the class bytes with JakartaTransformer.
     */
    private static final SessionLoader.ClassTransformer CLASS_TRANSFORMER = new SessionLoader.ClassTransformer() {
        @Override
        public byte[] transform(String originalName, String newName, byte[] newClassFile) {
            return JakartaTransformer.transformBytes(newClassFile);
        }
    };

    /**
     * Written by setConfiguration together with jakartaScriptNames, and selectScripts picks one of
     * the two arrays by accessor.isJakarta(). The two arrays differ only in SCRIPT_SERVLET mode.
     */
    public static String[] scriptNames;
    private static String[] jakartaScriptNames;
    public static SplitType resolveMode = SplitType.PATH;
    /**
     * Mirrors the configuration's split flag; while it is false, capturing is forced off and
     * setCapturing can only turn it off.
     */
    static boolean enabled = false;
    /**
     * When true, enterHttpMethod creates HTTP nodes, and trackRequest takes its recording path
     * even if the context is not recording.
     */
    public static boolean capturing = false;
    public static boolean includeQueryString = false;

    /**
     * These codes are stored as the RequestState status and used as telemetry subtypes;
     * getMetaData maps them onto its counters.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 1;
    static final int RESULT_EXCEPTION = 2;
    public static final int RESULT_NOT_FOUND = 3;


    /**
     * Built from the same arguments as this probe and kept in step by the overrides at the end of
     * the class.
     */
    private final NettyHttpInterceptor delegate = new NettyHttpInterceptor(super.arguments);

    public ServletProbe() {
        super("x-ejt-ws-cs", true);
    }

    public NettyHttpInterceptor getDelegate() {
        return delegate;
    }

    @Override
    public ProbeMetaData getMetaData() {
        // The Errors counter combines RESULT_ERROR and RESULT_EXCEPTION, and the average duration
        // covers all four codes. customTypeNames lists the names in the order of RESULT_OK through
        // RESULT_NOT_FOUND.
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("Servlet/JSP")
                .payload(true)
                .events(true)
                .telemetry(true);

        metaData.startTelemetryGroup("Page Impressions", true, false);
        metaData.addCountTelemetry(COMPLETED, new int[] {RESULT_OK}, "pi", true);
        metaData.addCountTelemetry("Errors", new int[] {RESULT_ERROR, RESULT_EXCEPTION}, "pe", true);
        metaData.addCountTelemetry(NOT_FOUND, new int[] {RESULT_NOT_FOUND}, "pn", true);

        metaData.startTelemetryGroup("Average Request Duration");
        metaData.addAverageDurationTelemetry(AVERAGE_DURATION, new int[] {RESULT_OK, RESULT_ERROR, RESULT_EXCEPTION, RESULT_NOT_FOUND}, "rd", true);

        metaData.customTypeNames(COMPLETED, "Error", "Exception", NOT_FOUND);

        return metaData;
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // Appends one Jetty handler hook to the superclass definitions; only parameter index 0,
        // the Jetty Request, is passed on entry.
        InterceptionDefinition[] delegateDefinitions = super.getInterceptionMethods();
        return combine(delegateDefinitions, new InterceptionDefinition[] {
                new InterceptionDefinition("org.eclipse.jetty.server.Handler|-org.eclipse.jetty.", "handle", "(Lorg/eclipse/jetty/server/Request;Lorg/eclipse/jetty/server/Response;Lorg/eclipse/jetty/util/Callback;)Z", 68720009234L)
                        .setTargetMethodName("jetty")
                        .setEnterParameterIndices(new int[] {0})
                        .setFilter(InterceptionCategory.JETTY_HANDLER),
        });
    }

    @Override
    protected boolean isTracingEnabled() {
        return true;
    }

    @Override
    protected boolean isServletApiPresent() {
        return false;
    }

    @Override
    protected void invoke(AbstractRequestAccessor accessor, Object inner, Object request) {
        RequestState state = getState();
        // A null inner is treated as RESULT_OK. That keeps the branch below, which calls
        // inner.getClass(), from running on null.
        int status = inner == null ? RESULT_OK : classifyRequest(accessor, state, contextImpl, inner.getClass(), request);

        state.setStatus(status);
        // Only these statuses open a tracked request. Depth counts nested entries on this thread,
        // so only the outermost one (depth 1) calls trackRequest, and handleError must be called
        // once per entry to bring the depth back to zero.
        if (status == RESULT_ERROR || status == RESULT_EXCEPTION || status == 5) {
            try {
                state.depth++;
                boolean enableRemoteTracking = isRemoteTracking();
                boolean enableRecording = capturing || contextImpl.isRecording();
                if (state.depth == 1 && (enableRemoteTracking || enableRecording)) {
                    Class innerClass = inner.getClass();
                    // An ignored servlet class marks the request as sent, so handleError skips the
                    // event at depth zero but still resets the state.
                    if (ignoredServlets.contains(innerClass.getName())) {
                        state.sent = true;
                    } else {
                        trackRequest(accessor, request, enableRecording, enableRemoteTracking, state, true);
                    }
                }
                if (status == RESULT_EXCEPTION) {
                    // frameCount counts nested RESULT_EXCEPTION entries; classifyRequest caches a
                    // request name only while it is zero, and handleError decrements it again.
                    state.frameCount++;
                }
            } catch (Throwable t) {
                try {
                    handleThrowable(t);
                } catch (Throwable t2) {
                    t2.printStackTrace();
                }
            }
        }
    }

    private void trackRequest(RequestAccessor accessor, Object request, boolean enableRecording, boolean enableRemoteTracking, RequestState state, boolean checkConfig) {
        String requestURI = null;
        RemoteCallSite site = null;
        String javaScriptHint = null;

        try {
            // If reading the URI or the header throws, the values stay null and the steps that
            // need them below are skipped.
            requestURI = accessor.getRequestURI(request);

            // Passes the probe's arguments to the accessor for the header lookup.
            String diagnosticHeader = accessor.getHeaderValues(request, arguments);
            if (diagnosticHeader != null) {
                if (diagnosticHeader.startsWith(JAVASCRIPT_PREFIX)) {
                    javaScriptHint = diagnosticHeader;
                } else {
                    site = RemoteCallSite.fromRemoteString(diagnosticHeader);
                }
            }
        } catch (Throwable t) {
        }

        // A payload is created only while the context is recording. When only capturing is on,
        // script names are still resolved and HTTP nodes entered, but no payload or event is
        // produced.
        if (requestURI != null && enableRecording) {
            ServletPayloadInfo payload = null;
            if (contextImpl.isRecording()) {
                if (includeQueryString) {
                    // Example: URI /shop/cart with query id=7 stores /shop/cart?id=7, and a blank
                    // query stores /shop/cart; handleError prefers this path as the event
                    // description.
                    state.requestPath = requestURI + toQuerySuffix(accessor.getQueryString(request));
                }
                payload = new ServletPayloadInfo(null);
                state.payload = payload;
                ProbeHandler.fillTimingAndId(contextImpl, payload);
            }
            String resolvedURI = resolveScriptName(accessor, requestURI, request, state, checkConfig);
            if (payload != null) {
                // The resolved script name wins over the raw URI; for several scripts it is their
                // tab-joined names.
                payload.setDescription(contextImpl, resolvedURI != null ? resolvedURI : requestURI);
            }
        }
        if (javaScriptHint != null && SplitDispatcher.enabled) {
            // The hashed hint ID is kept in state.endTime so that handleError can exit this method
            // at the end of the request.
            long hashedHint = ProbeHandler.getJavaScriptMethodId(javaScriptHint);
            ((ZendeNoThreadManager) state.threadManager).enterSpecialMethod(hashedHint, 0, checkConfig, true);
            state.endTime = hashedHint;
        }
        if (site != null && enableRemoteTracking) {
            // The ID returned here is kept in state.startTime and exited in handleError; a value
            // of zero means nothing was entered.
            state.startTime = state.threadManager.enterInterceptionMethod(site, 4, true, checkConfig);
        }
    }

    private static String toQuerySuffix(String queryString) {
        // A query of only whitespace is treated as empty, so no bare "?" is appended.
        if (queryString == null || queryString.trim().length() == 0) {
            return "";
        } else {
            return "?" + queryString;
        }
    }

    @Override
    protected void handleError(Throwable e, boolean checkConfig) {
        // Runs the end-of-request work both for a normal end (e is null) and for a thrown error;
        // only statuses set by invoke or beginRequest for tracked requests are handled.
        RequestState requestState = getState();
        int status = requestState.getStatus();
        if (status == RESULT_ERROR || status == RESULT_EXCEPTION || status == 5) {
            // Checking depth > 0 ignores unmatched end calls; only the call that brings the depth
            // to zero exits methods and emits the event.
            if (requestState.depth > 0) {
                requestState.depth--;
                if (requestState.depth == 0) {
                    try {
                        if (!requestState.sent) {
                            int telemetrySubType = RESULT_OK;
                            String requestDescription = null;
                            Object returnValue = null;
                            if (requestState.payload != null) {
                                requestState.payload.calculateTime(contextImpl);
                                contextImpl.recordPayload(requestState.threadManager, requestState.payload);
                                if (requestState.requestPath != null) {
                                    requestDescription = requestState.requestPath;
                                }
                                if (e != null) {
                                    if (requestDescription == null) {
                                        requestDescription = requestState.payload.getDescription();
                                    }
                                    // Unwraps one level of cause, so a wrapper exception around a
                                    // NullPointerException is reported as the
                                    // NullPointerException.
                                    if (e.getCause() != null) {
                                        e = e.getCause();
                                    }
                                    returnValue = e;
                                    try {
                                        // toString can throw in the instrumented code; if it does,
                                        // the class name is used instead.
                                        requestDescription = requestDescription + " (Throwable: " + e.toString() + ")";
                                    } catch (Throwable ex) {
                                        requestDescription = requestDescription + " (Throwable: " + e.getClass().getName() + ")";
                                    }
                                    telemetrySubType = RESULT_EXCEPTION;
                                } else if (requestState.statusCode == 404) {
                                    returnValue = requestState.statusCode;
                                    telemetrySubType = RESULT_NOT_FOUND;
                                } else if (requestState.statusCode >= 400) {
                                    returnValue = requestState.statusCode;
                                    if (requestDescription == null) {
                                        requestDescription = requestState.payload.getDescription();
                                    }
                                    requestDescription = requestDescription + " (Status " + requestState.statusCode + ")";
                                    telemetrySubType = RESULT_ERROR;
                                }
                            }

                            // Exits the remote call site entered in trackRequest, then the
                            // JavaScript hint method, each only when its ID is nonzero.
                            if (requestState.startTime != 0) {
                                requestState.threadManager.exitInterceptionMethod(requestState.startTime, returnValue, checkConfig);
                            }
                            if (requestState.endTime != 0) {
                                requestState.threadManager.exitInterceptionMethod(requestState.endTime, returnValue, checkConfig);
                            }
                            // Drains the HTTP node IDs pushed by enterHttpMethod. Any exit that
                            // returns false resets telemetrySubType to RESULT_OK.
                            Buffer jb = requestState.buffer;
                            while (!jb.isEmpty()) {
                                long interceptionID = jb.pop(0L);
                                boolean exitEvent = requestState.threadManager.exitInterceptionMethod(interceptionID, returnValue, checkConfig);
                                if (!exitEvent) {
                                    telemetrySubType = RESULT_OK;
                                }
                            }

                            // The event is emitted only when a payload was recorded, and it uses
                            // the subtype and description worked out above.
                            if (requestState.payload != null) {
                                BaseProbeEvent event = (BaseProbeEvent) contextImpl.customEvent(requestState.threadManager,
                                        requestState.payload, telemetrySubType, null);
                                if (requestDescription != null) {
                                    event.withDescriptor(contextImpl, requestDescription);
                                }
                                contextImpl.addEvent(event);
                            }
                        }
                    } finally {
                        // Resetting in finally means the next request on this thread starts from a
                        // clean state even if recording the event throws.
                        requestState.reset();
                    }
                }
            }
            // Runs on every matching handleError call, not only at depth zero, and is the
            // counterpart of the increment in invoke.
            if (status == RESULT_EXCEPTION && requestState.frameCount > 0) {
                requestState.frameCount--;
            }
        }
    }

    /**
     * Tags each servlet class once with a detector-chosen status; later calls return the cached
     * tag. On the first sighting of a RESULT_EXCEPTION class with no exception frame open, the
     * request key is also cached.
     */
    private int classifyRequest(AbstractRequestAccessor accessor, RequestState state, ProbeContext2 context, Class innerClass, Object request) {
        ServletDetector detector = context.getRecorderInfo();
        Integer status = detector.getTypeTag(innerClass);
        if (status == null) {
            status = detector.detectServletType(accessor.isJakarta(), innerClass);
            detector.tagType(innerClass, status);

            if (request != null && status == RESULT_EXCEPTION && state.frameCount == 0) {
                cacheRequestName(accessor, detector, innerClass, request);
            }
            return status;
        }
        return status;
    }

    private void cacheRequestName(AbstractRequestAccessor accessor, ServletDetector detector, Class innerClass, Object request) {
        if (request != null) {
            try {
                // A failing or null request key is skipped; no name is cached then.
                String requestName = accessor.requestKey(request);
                if (requestName != null) {
                    detector.onTypeMatched(innerClass, requestName, RESULT_EXCEPTION);
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * PATH mode, SCRIPT_SERVLET without script support (&& binds before ||), or an empty name list
     * give one node named by the URI. Otherwise each script names the request. With one script its
     * name is returned, and with several the non-null names are tab-joined, for example "a\tb". If
     * every script throws, the URI is used. If the scripts only return null, the result is null
     * and the payload falls back to the URI.
     */
    private String resolveScriptName(RequestAccessor accessor, String requestURI, Object request, RequestState requestState, boolean checkConfig) {
        String scriptName = null;
        try {
            String[] _scriptNames = scriptNames;
            if (resolveMode == SplitType.PATH || resolveMode == SplitType.SCRIPT_SERVLET && !accessor.supportsScripts() || _scriptNames == null || _scriptNames.length == 0) {
                enterHttpMethod(requestURI, 1, requestState, checkConfig);
                scriptName = requestURI;
            } else {
                // A null array, for example from a failed script load, falls back to the URI.
                RequestResolverScript[] scripts = selectScripts(accessor, request);
                if (scripts == null) {
                    enterHttpMethod(requestURI, 1, requestState, checkConfig);
                    scriptName = requestURI;
                } else {
                    StringBuilder nameJoiner = null;
                    boolean hadScripts = false;
                    for (int i = 0; i < scripts.length; i++) {
                        try {
                            // The script input is recomputed by resolveValue on each iteration,
                            // with the current resolveMode.
                            String name = scripts[i].getName(GlobalScriptContext.getInstance(), requestState.resolveValue(accessor, request, requestURI, resolveMode));
                            hadScripts = true;
                            if (name != null) {
                                // Each script's node gets the backtrace index 20 plus its
                                // position, so script 0 uses 20 and script 1 uses 21.
                                enterHttpMethod(name, 20 + i, requestState, checkConfig);
                                if (scripts.length > 1) {
                                    if (nameJoiner == null) {
                                        nameJoiner = new StringBuilder(name);
                                    } else {
                                        nameJoiner.append('\t').append(name);
                                    }
                                } else {
                                    scriptName = name;
                                }
                            }
                        } catch (Throwable t) {
                            if (DEBUG_SPLITTING) {
                                t.printStackTrace();
                            }
                        }
                    }

                    if (nameJoiner != null) {
                        scriptName = nameJoiner.toString();
                    } else if (!hadScripts && scripts.length > 0) {
                        enterHttpMethod(requestURI, 1, requestState, checkConfig);
                        scriptName = requestURI;
                    }
                }
            }
        } catch (Throwable t) {
            // ignore
        }
        return scriptName;
    }

    private RequestResolverScript[] selectScripts(RequestAccessor accessor, Object request) {
        // Jakarta accessors get the copies renamed with JAKARTA_SUFFIX in setConfiguration.
        if (accessor.isJakarta()) {
            return accessor.resolveScripts(jakartaScriptNames, resolveMode);
        } else {
            return accessor.resolveScripts(scriptNames, resolveMode);
        }
    }

    private void enterHttpMethod(String name, int backtraceIndex, RequestState requestState, boolean checkConfig) {
        // Nodes are created only while capturing; the ID is pushed so that handleError can exit it
        // at depth zero.
        if (name != null && capturing) {
            long httpEvent = requestState.threadManager.enterInterceptionMethod("HTTP: " + name, backtraceIndex, true, checkConfig);
            requestState.buffer.push(httpEvent);
        }
    }

    /**
     * Like invoke without classification: the status is always RESULT_ERROR, so the matching
     * endRequest or reportError runs the full end-of-request path. checkConfig is false here.
     */
    public void beginRequest(RequestAccessor accessor, Object request) {
        RequestState requestState = getState();
        requestState.setStatus(RESULT_ERROR);
        try {
            requestState.depth++;
            boolean enableRemoteTracking = isRemoteTracking();
            boolean enableRecording = capturing || contextImpl.isRecording();
            if (requestState.depth == 1 && (enableRemoteTracking || enableRecording)) {
                trackRequest(accessor, request, enableRecording, enableRemoteTracking, requestState, false);
            }
        } catch (Throwable t) {
            try {
                handleThrowable(t);
            } catch (Throwable t2) {
                t2.printStackTrace();
            }
        }
    }

    /**
     * Must be paired with beginRequest, or with an invoke that opened tracking, to unwind the
     * depth.
     */
    public void endRequest(boolean checkConfig) {
        try {
            handleError(null, checkConfig);
        } catch (Throwable t) {
            try {
                handleThrowable(t);
            } catch (Throwable t2) {
                t2.printStackTrace();
            }
        }
    }

    public void reportError(Throwable throwable) {
        try {
            handleError(throwable, false);
        } catch (Throwable t) {
            try {
                handleThrowable(t);
            } catch (Throwable t2) {
                t2.printStackTrace();
            }
        }
    }

    /**
     * Returns scripts in the order of the names, or null when the names are null or any load
     * fails; a partly filled array is then discarded.
     */
    public static RequestResolverScript[] loadScripts(String[] scriptNames, ClassLoader cl) {
        if (scriptNames != null) {
            try {
                RequestResolverScript[] scripts = new RequestResolverScript[scriptNames.length];
                for (int i = 0; i < scriptNames.length; i++) {
                    scripts[i] = (RequestResolverScript) SessionLoader.loadScript(scriptNames[i], cl);
                }
                return scripts;
            } catch (Throwable t) {
                System.err.println("ZendeNo> Could not load scripts " + Arrays.toString(scriptNames));
                t.printStackTrace();
            }
        }
        return null;
    }

    public static void setCapturing(boolean newValue) {
        // Turning capturing on requires enabled; turning it off is always allowed.
        if (enabled || !newValue) {
            capturing = newValue;
        }
    }

    @Override
    public void setConfiguration(ProbeConfiguration _config, ProbeState state, boolean buffered) {
        super.setConfiguration(_config, state, buffered);

        // Only a RequestResolverConfig changes these statics; with any other configuration the
        // earlier values stay in place.
        if (_config instanceof RequestResolverConfig) {
            RequestResolverConfig config = (RequestResolverConfig) _config;
            enabled = config.isSplit();
            includeQueryString = config.isFullQuery();
            resolveMode = config.getSplitType();

            scriptNames = config.getResolverNames();
            // In SCRIPT_SERVLET mode each script gets a Jakarta copy, for example MyResolver
            // becomes MyResolver_Jakarta, registered through CLASS_TRANSFORMER.
            if (scriptNames != null && resolveMode == SplitType.SCRIPT_SERVLET) {
                String[] names = new String[scriptNames.length];
                for (int i = 0; i < names.length; i++) {
                    names[i] = scriptNames[i] + JakartaTransformer.JAKARTA_SUFFIX;
                    SessionLoader.transformClass(scriptNames[i], names[i], CLASS_TRANSFORMER);
                }
                jakartaScriptNames = names;
            } else {
                jakartaScriptNames = scriptNames;
            }
        }
        // A disabled state overrides the split flag, and capturing then follows
        // SplitDispatcher.enabled only while the probe is enabled.
        if (state == ProbeState.DISABLED) {
            enabled = false;
        }
        if (!enabled) {
            capturing = false;
        } else {
            capturing = SplitDispatcher.enabled;
        }
        // The delegate receives the same configuration after this probe has applied it.
        delegate.setConfiguration(_config, state, buffered);
    }

    @Override
    public InterceptorProbeBase tracking(boolean status, boolean[] statusBins, int context) {
        // This and the three overrides below forward to the delegate before the superclass, so
        // both see the same tracking, recording, context and recorder.
        delegate.tracking(status, statusBins, context);
        return super.tracking(status, statusBins, context);
    }

    @Override
    public void setRecording(boolean recording, boolean continuous, boolean resetting) {
        delegate.setRecording(recording, continuous, resetting);
        super.setRecording(recording, continuous, resetting);
    }

    @Override
    public void setContext(ProbeContext2 context) {
        delegate.setContext(context);
        super.setContext(context);
    }

    @Override
    public void setRecorder(EventRecorder recorder) {
        delegate.setRecorder(recorder);
        super.setRecorder(recorder);
    }

    public static class ScriptSpec {
        final int index;
        final String[] scriptNames;

        public ScriptSpec(int index, String[] scriptNames) {
            this.index = index;
            this.scriptNames = scriptNames;
        }
    }


    /**
     * HttpRequest view of a raw request that goes through the accessor, reads values lazily and
     * caches them. It is reusable: initialize must be called before each request.
     */
    public static class ProbeRequest implements HttpRequest {
        /**
         * Compared by identity, so a null query from the accessor is told apart from a query not
         * yet fetched.
         */
        private static final String UNKNOWN_QUERY = "__zendeno_unknown_query";

        private RequestAccessor accessor;
        private Object request;
        private String uri;

        private String requestString;
        private String queryString;
        private String method;

        /**
         * A single-element array reused by every getHeader call on this instance.
         */
        private final Object[] headerArgs = new Object[1];

        /**
         * Clears the caches so the values of a previous request are never returned.
         */
        public void initialize(RequestAccessor accessor, Object request, String uri) {
            this.accessor = accessor;
            this.request = request;
            this.uri = uri;
            requestString = null;
            queryString = UNKNOWN_QUERY;
            method = null;
        }

        @Override
        public String getRequestURI() {
            return uri;
        }

        @Override
        public String getQueryString() {
            if (queryString == UNKNOWN_QUERY) {
                // A null result is cached too, so the accessor is asked at most once per request.
                queryString = accessor.getQueryString(request);
            }
            return queryString;
        }

        @Override
        public String getRequestString() {
            // Example: URI /a with query x=1 gives /a?x=1, and a null query gives /a.
            if (requestString == null) {
                String queryString = getQueryString();
                if (queryString == null) {
                    requestString = uri;
                } else {
                    requestString = uri + "?" + queryString;
                }
            }
            return requestString;
        }

        @Override
        public String getMethod() {
            // A null method is not cached, so the accessor is asked again on each call.
            if (method == null) {
                method = accessor.getMethod(request);
            }
            return method;
        }

        @Override
        public String getHeader(String fqn) {
            // The header name is written into the shared array before each lookup.
            headerArgs[0] = fqn;
            return accessor.getHeaderValues(request, headerArgs);
        }

        @Override
        public Object getRequestObject() {
            return request;
        }
    }

}
