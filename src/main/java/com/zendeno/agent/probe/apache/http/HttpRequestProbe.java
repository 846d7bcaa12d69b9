/*
 * Instruments outgoing HTTP calls made through HttpURLConnection, the JDK 11 HttpClient, OkHttp 3,
 * Jersey and the Apache CXF reactive clients. Each call becomes a RequestInfo payload that is
 * later completed with a status code or an exception and handed to the abstract submit and fire
 * methods. getInterceptionMethods names the library methods to hook, and the public methods below
 * are the hook targets. They communicate only through the per-thread HttpRequestState in
 * threadState, so a start hook stores state.context and a later finish or fail hook on the same
 * thread reads and clears it. HttpURLConnection requests that outlive the hooking thread are
 * parked in the weak-keyed connectionMap. The wrap methods carry a CallSiteInfo into executor
 * threads through state.payloadInfo.
 */
package com.zendeno.agent.probe.apache.http;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.RuntimeSupportHolder;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.CallSiteInfo;
import com.zendeno.agent.probe.InterceptorProbeBase;
import com.zendeno.agent.probe.ProbeCallback;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.wrapper.PayloadAccess;
import com.zendeno.agent.probe.classloading.HookSpec;
import com.zendeno.agent.probe.classloading.HookSpecs;
import com.zendeno.agent.probe.classloading.ProbeSpec;
import com.zendeno.agent.probe.classloading.ProbeSpecs;
import com.zendeno.agent.probe.classloading.ValueType;
import com.zendeno.agent.probe.context.EventRecorder;
import com.zendeno.agent.probe.context.InterceptorBase;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.ThreadLocalFactory.ThreadLocalInitializer;
import com.zendeno.agent.util.InterceptionCategory;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.JavaVersion;
import com.zendeno.agent.util.OperationCallback;
import com.zendeno.agent.util.ResultHandler;
import com.zendeno.agent.util.ReflectionUtil;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.Unit;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;

/**
 * Declares the named hooks this probe exposes, each receiving an argument of the given value type
 * at the given index; okInit and jerseyFlowableInvoker are the two marked required. The probe spec
 * ties urlGetInputStream to its fixed id.
 */
@HookSpecs(
        hooks = {
                @HookSpec(
                        methodName = "okStreamAllocRelease",
                        argumentTypes = ValueType.OBJECT),
                @HookSpec(
                        methodName = "okInit",
                        argumentTypes = ValueType.OBJECT,
                        index = 0,
                        required = true),
                @HookSpec(
                        methodName = "jaxSubmit",
                        argumentTypes = ValueType.CALLABLE,
                        index = 0),
                @HookSpec(
                        methodName = "jaxSupplyAsync",
                        argumentTypes = ValueType.OBJECT,
                        index = 0),
                @HookSpec(
                        methodName = "jaxThenCompose",
                        argumentTypes = ValueType.OBJECT,
                        index = 0),
                @HookSpec(
                        methodName = "sseSchedule",
                        argumentTypes = ValueType.RUNNABLE,
                        index = 0),
                @HookSpec(
                        methodName = "sseSubmit",
                        argumentTypes = ValueType.CALLABLE,
                        index = 0),
                @HookSpec(
                        methodName = "jerseyFlowableInvoker",
                        argumentTypes = ValueType.OBJECT,
                        index = 0,
                        required = true)
        })
@ProbeSpecs(
        probes = @ProbeSpec(
                        methodName = "urlGetInputStream",
                        id = 1168231171328L))
public abstract class HttpRequestProbe extends InterceptorProbeBase {
    // Internal class name in slash form, used below as the interception target for the subscribe
    // hook that maps to jerseyFlowableOnSubscribe.
    public static final String jerseySubscriberClass = "com/zendeno/agent/callee/JerseyFlowableOnSubscribe";
    public static final String wsCsHeader = "x-ejt-ws-cs";
    public static final String pwsHeader = "x-ejt-pws";
    // Serves as an identity marker and not merely as an empty value: captureRemoteOnPost stores
    // this exact instance when no tracking header is found, and trackConnection compares with !=
    // to recognise it. Any other empty string would be taken as a real header value.
    private static final String emptyString = "";

    private static final String ibmHttpsClientClass = "com/ibm/net/ssl/www2/protocol/https/c";
    public static final String httpUrlConnectionClass = "sun/net/www/protocol/http/HttpURLConnection";

    // Dotted class names are required here because HttpReflection passes httpClientClass to
    // Class.forName; the interception definitions accept both the dotted and the slash form.
    private static final String httpClientClass = "sun.net.www.http.HttpClient";
    private static final String httpsClientClass = "sun.net.www.protocol.https.HttpsClient";

    private static final int successStatus = 200;

    // Counter keys registered by addRequestTelemetry, one per outcome: completed, HTTP error and
    // exception.
    protected static final String completedCountKey = "rc";
    protected static final String httpErrorCountKey = "rh";
    protected static final String exceptionCountKey = "re";

    // Outcome codes returned by RequestInfo.getOutcome and passed to fireRequestEvent. recordError
    // always fires typeException.
    public static final int typeCompleted = 0;
    public static final int typeHttpError = 1;
    public static final int typeException = 2;

    public static final String requestsGroup = "Requests";
    public static final String completedName = "Completed";
    public static final String httpErrorsName = "HTTP errors";
    public static final String exceptionsName = "Exceptions";
    public static final String averageDurationName = "Average Completed Request Duration";

    // Column names registered as additional data in getMetaData.
    public static final String statusCodeName = "Status Code";
    public static final String methodName = "Method";
    public static final String throwableName = "Throwable";
    public static final String httpErrorName = "HTTP error";

    // Shared result handler that traceCall passes to HttpClientHelperLoader.wrapRequest. When a
    // code arrives, it sets the status and submits the event with no thread manager. When an error
    // arrives, it records the error first and then stamps CANCELLED_STATUS, so a later failRequest
    // on the same RequestInfo sees the stamp and does not record the error a second time.
    private final ResultHandler<RequestInfo> completionCallback;

    // Static, so every instance and both sub-probes, which receive it in the constructor, work on
    // one HttpRequestState per thread. The state is created lazily on the first get in each
    // thread.
    private static final ThreadLocal<HttpRequestState> threadState = RuntimeSupportHolder.getInstance().createThreadLocal(new ThreadLocalInitializer() {
        public HttpRequestState create() {
            return new HttpRequestState();
        }

        // Delegates to create, so both initialisation paths produce a fresh HttpRequestState.
        public Object initialValue() {
            return create();
        }
    });

    // Header name under which the remote tracking string is read and written on HttpURLConnection
    // requests, JDK client headers and OkHttp listeners.
    private final String trackingKey;
    // Values are a ConnectionEntry when isDeferredCompletion is true and a bare RequestInfo
    // otherwise, so every reader casts according to that mode. Keys are weak, so an entry whose
    // connection object is collected before completion disappears without being reported.
    private final ConcurrentMap<Object, Object> connectionMap;
    private final ApacheHttpProbe urlProbe;
    private final ApacheClientProbe clientProbe;
    // Either the reflectively loaded reactor interceptor or an EmptyInterceptorProbe; it is never
    // null, so the fan-out methods call it unconditionally.
    private final InterceptorProbeBase delegateProbe;

    // Builds the completion callback, the shared connection map and the three sub-probes. The
    // sub-probes receive the same threadState and connectionMap plus this probe, so they update
    // the same per-thread and per-connection records that the hook methods here read.
    protected HttpRequestProbe(boolean enabled, String trackingKey) {
        super(enabled);
        this.trackingKey = trackingKey;
        completionCallback = new ResultHandler<RequestInfo>() {
            @Override
            public void handleCode(RequestInfo payload, int code) {
                // While recording is off, status callbacks are dropped and no event is submitted.
                if (recording) {
                    payload.setStatusCode(code);
                    submitRequestEvent(null, payload);
                }
            }

            @Override
            public void handleError(RequestInfo payload, Throwable t) {
                // Order matters: recordError runs before the cancelled stamp, so the exception
                // text is already set and getOutcome reports an exception and not a plain
                // completion.
                recordError(t, payload);
                payload.setStatusCode(RequestInfo.CANCELLED_STATUS);
            }
        };
        // Initial capacity 16 with weak keys, so the map never keeps a connection object reachable
        // by itself.
        connectionMap = new com.zendeno.agent.util.collections.CacheBuilder().initialCapacity(16).weakKeys().buildMap();
        urlProbe = new ApacheHttpProbe(enabled, trackingKey, threadState, connectionMap, this);
        clientProbe = new ApacheClientProbe(enabled, trackingKey, threadState, connectionMap, this);
        InterceptorProbeBase delegate;
        // The reactor interceptor is loaded by name only when the probe is enabled and runs on
        // Java 8 or newer. Any failure to load or construct it, such as a missing class or a
        // constructor mismatch, is reported through ProbeHandler and replaced with an empty probe.
        if (enabled && JavaVersion.JAVA_MAJOR_VERSION >= 8) {
            try {
                delegate = (InterceptorProbeBase) Class.forName("com.zendeno.agent.probe.apache.http.ReactorConnectInterceptor").getConstructor(boolean.class, String.class, ThreadLocal.class, HttpRequestProbe.class).newInstance(true, trackingKey, threadState, this);
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
                delegate = new InterceptorProbeBase.EmptyInterceptorProbe(true);
            }
        } else {
            delegate = new InterceptorProbeBase.EmptyInterceptorProbe(true);
        }
        delegateProbe = delegate;
    }

    // Together with tracking, this decides whether full URLs are stored in state.url for the
    // remote tracking checks in trackConnection and traceCallStart.
    public abstract boolean isRemoteUrlTracking();

    public abstract boolean isUrlRecording();

    // Returns whether remote tracking should continue for this URL. fromUrl is true only when
    // called from the HttpURLConnection path in trackConnection.
    public abstract boolean checkRemoteTracking(HttpRequestState state, boolean fromUrl, String fullUrl);

    // Returns the request key for OkHttp calls. A null result means no RequestInfo is created, but
    // state.url is still stored.
    public abstract String resolveRequestKey(HttpRequestState state, boolean fromUrl, String fullUrl);

    // Names an HttpURLConnection request. A null result skips the request, and a thrown exception
    // makes startUrlRequest fall back to UrlNames.describeUrl.
    public abstract String buildUrlName(HttpRequestState state, boolean isRequestMode, String fullUrl, URL url);

    public abstract String buildUriName(HttpRequestState state, boolean isRequestMode, String fullUrl, URI uri);

    // Names a JDK HttpClient request in traceCall. A null result leaves the request unrecorded,
    // although the RequestState set in the finally block still carries any call site.
    public abstract String buildRequestName(HttpRequestState state, boolean isRequestMode, URI uri);

    // Selects between the two completion modes: deferred keeps a ConnectionEntry until the
    // connection is released or failed, while immediate completes on the response code or on
    // finish or fail of the HttpURLConnection.
    public abstract boolean isDeferredCompletion();

    public abstract boolean isUrlInName();

    public abstract RequestInfo createRequestInfo(String requestKey, String httpMethod, String name, String description);

    // Callers pass the request key, then the full URL or null as name, then the HTTP method or
    // call text as description.
    public abstract RequestInfo createRequestInfo(String requestKey, String name, String description);

    protected abstract void finishRequest(RequestInfo payload);

    protected abstract void fireRequestEvent(RequestInfo requestInfo, int outcome);

    protected abstract void submitRequestEvent(ProbeThreadManager threadManager, RequestInfo payload);

    // customTypeNames lists completed, HTTP error and exception in the same order as the
    // typeCompleted, typeHttpError and typeException values 0, 1 and 2. The metadata declares
    // deferred and async operation because events are often submitted on a different thread from
    // the one that started the request.
    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("HTTP Requests").payload(true).events(true).telemetry(true).controlObjectView(false);
        metaData.customTypeNames(completedName, httpErrorName, "Exception");
        metaData.addAdditionalData(statusCodeName, DataType.INT);
        metaData.addAdditionalData(methodName, DataType.INTERNED_STRING);
        metaData.addAdditionalData(throwableName, DataType.STRING, true);
        addRequestTelemetry(metaData);
        metaData.deferredOperations(true);
        metaData.async(true);
        return metaData;
    }

    // Protected so subclasses can extend the telemetry. It registers one per-second counter group
    // for the three outcomes and a separate group for average duration in microseconds.
    protected void addRequestTelemetry(MetaDataImpl metaData) {
        metaData.startTelemetryGroup(requestsGroup, true, false);
        metaData.addCustomTelemetry(completedName, Unit.PER_SECOND, 0, completedCountKey, true);
        metaData.addCustomTelemetry(httpErrorsName, Unit.PER_SECOND, 0, httpErrorCountKey, true);
        metaData.addCustomTelemetry(exceptionsName, Unit.PER_SECOND, 0, exceptionCountKey, true);

        metaData.startTelemetryGroup(averageDurationName);
        metaData.addCustomTelemetry(averageDurationName, Unit.MICROSECONDS, 0, "at", true);
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // Legacy mode applies when neither the current nor the backported URL client is detected.
        // It switches the New hooks to the urlNewPrev target, keeps a single exit index, and
        // chooses the older followRedirect overload below.
        boolean legacyApacheProbes = !JavaVersion.hasCurrentUrlClient() && !JavaVersion.hasBackportedUrlClient();
        String urlKey = "urlNew";
        // Exit indices point at the URL and the HttpURLConnection arguments of each New signature.
        // For HttpClient.New(URL, Proxy, int, boolean, HttpURLConnection) that is URL 0 and
        // connection 4; for the https variant taking (SSLSocketFactory, URL, HostnameVerifier,
        // Proxy, boolean, int, HttpURLConnection) it is URL 1 and connection 6. Legacy mode keeps
        // only the URL index.
        int[] exitIndices = {0, 4};
        int[] exitIndices2 = {1, 6};
        if (legacyApacheProbes) {
            urlKey = "urlNewPrev";
            exitIndices = new int[] {0};
            exitIndices2 = new int[] {1};
        }

        // Java Http 11 Client
        InterceptionDefinition[] result = {
                new InterceptionDefinition("jdk.internal.net.http.MultiExchange", "<init>", "(Ljava/net/http/HttpRequest;Ljdk/internal/net/http/HttpRequestImpl;Ljdk/internal/net/http/HttpClientImpl;Ljava/net/http/HttpResponse$BodyHandler;Ljava/net/http/HttpResponse$PushPromiseHandler;Ljava/security/AccessControlContext;)V", 0x3800L).setTargetMethodName("javaMultiExchangeInit").setEnterParameterIndices(new int[] {0, 1}),
                new InterceptionDefinition("jdk/internal/net/http/HttpRequestImpl", "newInstanceForRedirection", "(Ljava/net/URI;Ljava/lang/String;Ljdk/internal/net/http/HttpRequestImpl;)Ljdk/internal/net/http/HttpRequestImpl;", 0x1400L).setTargetMethodName("javaNewRequest").setExitParameterIndices(new int[] {2}),
                new InterceptionDefinition("jdk/internal/net/http/HttpRequestImpl", "newInstanceForRedirection", "(Ljava/net/URI;Ljava/lang/String;Ljdk/internal/net/http/HttpRequestImpl;Z)Ljdk/internal/net/http/HttpRequestImpl;", 0x1400L).setTargetMethodName("javaNewRequest").setExitParameterIndices(new int[] {2}),
                new InterceptionDefinition("jdk/internal/net/http/HttpRequestImpl", "newInstanceForAuthentication", "(Ljdk/internal/net/http/HttpRequestImpl;)Ljdk/internal/net/http/HttpRequestImpl;", 0x1400L).setTargetMethodName("javaNewRequest").setExitParameterIndices(new int[] {0}),

                new InterceptionDefinition(httpClientClass, "New", "(Ljava/net/URL;Ljava/net/Proxy;IZLsun/net/www/protocol/http/HttpURLConnection;)Lsun/net/www/http/HttpClient;", 77443629056L).setTargetMethodName(urlKey).setEnterParameterIndices(new int[] {0}).setExitParameterIndices(exitIndices),

                new InterceptionDefinition(httpsClientClass, "New", "(Ljavax/net/ssl/SSLSocketFactory;Ljava/net/URL;Ljavax/net/ssl/HostnameVerifier;Ljava/net/Proxy;ZILsun/net/www/protocol/http/HttpURLConnection;)Lsun/net/www/http/HttpClient;",
                        77443629056L).setTargetMethodName(urlKey).setEnterParameterIndices(new int[] {1}).setExitParameterIndices(exitIndices2),

                new InterceptionDefinition(ibmHttpsClientClass, "a", "(Ljavax/net/ssl/SSLSocketFactory;Ljava/net/URL;Ljavax/net/ssl/HostnameVerifier;Ljava/net/Proxy;ZILsun/net/www/protocol/http/HttpURLConnection;)Lsun/net/www/http/HttpClient;",
                        77443629056L).setTargetMethodName(urlKey).setEnterParameterIndices(new int[] {1}).setExitParameterIndices(exitIndices2),

                // Jersey async Http request processing
                new InterceptionDefinition("org.glassfish.jersey.client.ClientRuntime", "createRunnableForAsyncProcessing", "(Lorg/glassfish/jersey/client/ClientRequest;Lorg/glassfish/jersey/client/ResponseCallback;)Ljava/lang/Runnable;",
                        268443648L).setTargetMethodName("jerseyAsync").setParameterNames(new String[] {"connector"})
                                .setPriority(200),
                new InterceptionDefinition("org.glassfish.jersey.client.ClientRuntime", "submit", "(Ljava/util/concurrent/ExecutorService;Ljava/lang/Runnable;)Ljava/util/concurrent/Future;",
                        14336L).setTargetMethodName("jerseyAsyncSubmit")
                        .setParameterNames(new String[] {"connector"}).setEnterParameterIndices(new int[] {1})
                                .setFilterIndex(1).setPriority(200)
        };

        // Adds the older New overloads that have no connection parameter, plus the outer
        // getNewHttpClient, setNewClient and proxiedConnect hooks on both the http and the https
        // connection classes. These are included in legacy mode or whenever InterceptorBase
        // reports that it is enabled.
        if (legacyApacheProbes || InterceptorBase.isEnabled()) {
            // The https connection class is chosen by JVM vendor, because the two runtimes use
            // different internal class names.
            String httpsClass = JavaVersion.isIbmJvm() ? "com/ibm/net/ssl/www2/protocol/https/d" : "sun.net.www.protocol.https.AbstractDelegateHttpsURLConnection";
            result = combine(result, new InterceptionDefinition[] {
                new InterceptionDefinition(httpClientClass, "New", "(Ljava/net/URL;Ljava/net/Proxy;IZ)Lsun/net/www/http/HttpClient;",
                        77443629056L).setTargetMethodName("urlNewPrev")
                        .setEnterParameterIndices(new int[] {0}).setExitParameterIndices(new int[] {0}),

                new InterceptionDefinition(httpsClientClass, "New", "(Ljavax/net/ssl/SSLSocketFactory;Ljava/net/URL;Ljavax/net/ssl/HostnameVerifier;Ljava/net/Proxy;ZI)Lsun/net/www/http/HttpClient;",
                        77443629056L).setTargetMethodName("urlNewPrev")
                        .setEnterParameterIndices(new int[] {1}).setExitParameterIndices(new int[] {1}),

                new InterceptionDefinition(ibmHttpsClientClass, "a", "(Ljavax/net/ssl/SSLSocketFactory;Ljava/net/URL;Ljavax/net/ssl/HostnameVerifier;Ljava/net/Proxy;ZI)Lsun/net/www/http/HttpClient;",
                        77443629056L).setTargetMethodName("urlNewPrev")
                        .setEnterParameterIndices(new int[] {1}).setExitParameterIndices(new int[] {1}),

                new InterceptionDefinition("sun/net/www/protocol/http/HttpURLConnection", "getNewHttpClient", "(Ljava/net/URL;Ljava/net/Proxy;I)Lsun/net/www/http/HttpClient;",
                        34359763200L).setTargetMethodName("urlNewPrevOuter"),

                new InterceptionDefinition("sun/net/www/protocol/http/HttpURLConnection", "getNewHttpClient", "(Ljava/net/URL;Ljava/net/Proxy;IZ)Lsun/net/www/http/HttpClient;",
                        34359763200L).setTargetMethodName("urlNewPrevOuter"),

                new InterceptionDefinition("sun/net/www/protocol/http/HttpURLConnection", "setNewClient", "(Ljava/net/URL;Z)V",
                        34359763200L).setTargetMethodName("urlNewPrevOuter"),

                new InterceptionDefinition("sun/net/www/protocol/http/HttpURLConnection", "proxiedConnect", "(Ljava/net/URL;Ljava/lang/String;IZ)V",
                        34359763200L).setTargetMethodName("urlNewPrevOuter"),

                new InterceptionDefinition(httpsClass, "getNewHttpClient", "(Ljava/net/URL;Ljava/net/Proxy;I)Lsun/net/www/http/HttpClient;",
                        34359763200L).setTargetMethodName("urlNewPrevOuter"),

                new InterceptionDefinition(httpsClass, "getNewHttpClient", "(Ljava/net/URL;Ljava/net/Proxy;IZ)Lsun/net/www/http/HttpClient;",
                        34359763200L).setTargetMethodName("urlNewPrevOuter"),

                new InterceptionDefinition(httpsClass, "setNewClient", "(Ljava/net/URL;Z)V",
                        34359763200L).setTargetMethodName("urlNewPrevOuter"),

                new InterceptionDefinition(httpsClass, "proxiedConnect", "(Ljava/net/URL;Ljava/lang/String;IZ)V",
                        34359763200L).setTargetMethodName("urlNewPrevOuter")
            });
        }

        // The redirect hook uses the four-argument followRedirect0 by default and the no-argument
        // followRedirect in legacy mode, matching the choice made for the New hooks above.
        String followRedirectMethodKey = "followRedirect0";
        String followRedirectMethodSignature = "(Ljava/lang/String;ILjava/net/URL;)Z";
        if (legacyApacheProbes) {
            followRedirectMethodKey = "followRedirect";
            followRedirectMethodSignature = "()Z";
        }

        // The OkHttp, JDK client send, keep-alive, redirect, SSE, Jersey subscriber and CXF
        // definitions come first in the returned array, followed by the result array built above.
        return combine(new InterceptionDefinition[] {
            new InterceptionDefinition("okhttp3/RealCall", "newRealCall", "(Lokhttp3/OkHttpClient;Lokhttp3/Request;Z)Lokhttp3/RealCall;",
                137438953472L).setTargetMethodName("okNewCall")
                .setEnterParameterIndices(new int[] {1}).setFilter(InterceptionCategory.OKHTTP),

            new InterceptionDefinition("okhttp3/RealCall", "getResponseWithInterceptorChain", "()Lokhttp3/Response;",
                206158431232L).setTargetMethodName("okGetResponse").setFilter(InterceptionCategory.OKHTTP),

            new InterceptionDefinition("okhttp3/RealCall$Companion", "newRealCall", "(Lokhttp3/OkHttpClient;Lokhttp3/Request;Z)Lokhttp3/RealCall;",
                137438953472L).setTargetMethodName("okNewCall")
                .setEnterParameterIndices(new int[] {1}).setFilter(InterceptionCategory.OKHTTP),

            new InterceptionDefinition("okhttp3/internal/connection/RealCall", "<init>", "(Lokhttp3/OkHttpClient;Lokhttp3/Request;Z)V",
                16384L).setTargetMethodName("okInitCall")
                .setEnterParameterIndices(new int[] {1}).setFilter(InterceptionCategory.OKHTTP),

            new InterceptionDefinition("okhttp3/internal/connection/RealCall", "getResponseWithInterceptorChain$okhttp", "()Lokhttp3/Response;",
                206158431232L).setTargetMethodName("okGetResponse").setFilter(InterceptionCategory.OKHTTP),

            new InterceptionDefinition("com/zendeno/agent/callee/OkHttp3EventListener", "callStart", "(Lokhttp3/Call;)V",
                38654711808L).setTargetMethodName("okCallStart"),

            new InterceptionDefinition("com/zendeno/agent/callee/OkHttp3EventListener", "responseHeadersEnd", "(Lokhttp3/Call;Lokhttp3/Response;)V",
                34359744512L).setTargetMethodName("okCallResponse")
                .setEnterParameterIndices(new int[] {1}).setFilter(InterceptionCategory.OKHTTP),

            new InterceptionDefinition("com/zendeno/agent/callee/OkHttp3EventListener", "callEnd", "(Lokhttp3/Call;)V",
                34359744512L).setTargetMethodName("okCallEnd"),

            new InterceptionDefinition("com/zendeno/agent/callee/OkHttp3EventListener", "callFailed", "(Lokhttp3/Call;Ljava/io/IOException;)V",
                34359744512L).setTargetMethodName("okCallFailed")
                .setEnterParameterIndices(new int[] {1}),

            new InterceptionDefinition("com/zendeno/agent/callee/OkHttp3EventListener", "requestHeadersStart", "(Lokhttp3/Call;)V",
                34359744512L).setTargetMethodName("okHeaderStart"),

            new InterceptionDefinition("okhttp3.internal.http1.Http1Codec", "writeRequest", "(Lokhttp3/Headers;Ljava/lang/String;)V",
                    6144L).setTargetMethodName("okWriteHeaders").setEnterParameterIndices(new int[] {0})
                    .setFilterIndex(0).setFilter(InterceptionCategory.OKHTTP),

            new InterceptionDefinition("okhttp3.internal.http2.Http2Codec", "http2HeadersList", "(Lokhttp3/Request;)Ljava/util/List;",
                    137438958592L).setTargetMethodName("okHttp2Headers").setFilter(InterceptionCategory.OKHTTP),

            new InterceptionDefinition("okhttp3.internal.http1.Http1ExchangeCodec", "writeRequest", "(Lokhttp3/Headers;Ljava/lang/String;)V",
                    6144L).setTargetMethodName("okWriteHeaders").setEnterParameterIndices(new int[] {0})
                    .setFilterIndex(0).setFilter(InterceptionCategory.OKHTTP),

            new InterceptionDefinition("okhttp3.internal.http2.Http2ExchangeCodec", "http2HeadersList", "(Lokhttp3/Request;)Ljava/util/List;",
                    137438958592L).setTargetMethodName("okHttp2Headers").setFilter(InterceptionCategory.OKHTTP),

            new InterceptionDefinition("okhttp3.internal.http2.Http2ExchangeCodec$Companion", "http2HeadersList", "(Lokhttp3/Request;)Ljava/util/List;",
                    137438958592L).setTargetMethodName("okHttp2Headers").setFilter(InterceptionCategory.OKHTTP),

            // Java Http Client 11
            new InterceptionDefinition("jdk.internal.net.http.HttpClientImpl", "sendAsync",
                "(Ljava/net/http/HttpRequest;Ljava/net/http/HttpResponse$BodyHandler;Ljava/net/http/HttpResponse$PushPromiseHandler;Ljava/util/concurrent/Executor;)Ljava/util/concurrent/CompletableFuture;",
                    4563410944L).setTargetMethodName("javaSendAsync")
                    .setEnterParameterIndices(new int[] {0, 1}).setFilterIndex(1),

            new InterceptionDefinition("jdk.internal.net.http.HttpClientImpl", "send",
                "(Ljava/net/http/HttpRequest;Ljava/net/http/HttpResponse$BodyHandler;)Ljava/net/http/HttpResponse;",
                    73014452480L).setTargetMethodName("javaSend")
                    .setEnterParameterIndices(new int[] {0, 1}).setFilterIndex(1),

            new InterceptionDefinition("sun.net.www.protocol.https.HttpsClient", "putInKeepAliveCache", "()V",
                34359752704L).setTargetMethodName("urlFinished"),

            new InterceptionDefinition("com/ibm/net/ssl/www2/protocol/https/c", "putInKeepAliveCache", "()V",
                34359752704L).setTargetMethodName("urlFinished"),

            new InterceptionDefinition("sun.net.www.http.HttpClient", "putInKeepAliveCache", "()V",
                34359752704L).setTargetMethodName("urlFinished"),

            new InterceptionDefinition("sun.net.www.http.HttpClient", "closeServer", "()V",
                34359752704L).setTargetMethodName("urlFinished"),

            new InterceptionDefinition(httpUrlConnectionClass, followRedirectMethodKey, followRedirectMethodSignature,
                    34359755008L).setTargetMethodName("urlRedirect"),

            new InterceptionDefinition(httpUrlConnectionClass, "disconnect", "()V",
                    34359755008L).setTargetMethodName("urlDisconnect"),

            // RestEasy SSE
            new InterceptionDefinition("org.jboss.resteasy.plugins.providers.sse.client.SseEventSourceScheduler", "schedule",
                "(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)V", 0x3800L).setTargetMethodName("restEasySse")
                    .setEnterParameterIndices(new int[] {0}).setFilterIndex(0),

            new InterceptionDefinition(jerseySubscriberClass, "subscribe", "(Lio/reactivex/FlowableEmitter;)V",
                34359762944L).setTargetMethodName("jerseyFlowableOnSubscribe"),

            // Apache CXF reactive clients
            new InterceptionDefinition("org.apache.cxf.jaxrs.rx2.client.FlowableRxInvokerImpl", "create",
                "(Ljava/util/function/Supplier;)Lio/reactivex/Flowable;", 0x3800L).setTargetMethodName("cfxFlowableCreate")
                    .setEnterParameterIndices(new int[] {0}).setFilterIndex(0),
            new InterceptionDefinition("org.apache.cxf.jaxrs.rx2.client.ObservableRxInvokerImpl", "create",
                "(Ljava/util/function/Supplier;)Lio/reactivex/Observable;", 0x3800L)
                    .setTargetMethodName("cfxFlowableCreate").setEnterParameterIndices(new int[] {0}).setFilterIndex(0),
            new InterceptionDefinition("org.apache.cxf.jaxrs.rx3.client.FlowableRxInvokerImpl", "create",
                "(Ljava/util/function/Supplier;)Lio/reactivex/rxjava3/core/Flowable;", 0x3800L)
                    .setTargetMethodName("cfxFlowableCreate").setEnterParameterIndices(new int[] {0}).setFilterIndex(0),
            new InterceptionDefinition("org.apache.cxf.jaxrs.rx3.client.ObservableRxInvokerImpl", "create",
                "(Ljava/util/function/Supplier;)Lio/reactivex/rxjava3/core/Observable;", 0x3800L)
                    .setTargetMethodName("cfxFlowableCreate").setEnterParameterIndices(new int[] {0}).setFilterIndex(0),
        }, result);
    }

    // Static, so the anonymous callbacks, asyncBinder and the wrappers running on executor threads
    // can reach the calling thread's state.
    public static HttpRequestState getThreadState() {
        return threadState.get();
    }

    @Override
    public void setRecording(boolean recording, boolean tracking, boolean eventRecording) {
        // Pushes the flags to every sub-probe before updating this probe's own fields, so the
        // sub-probes never lag behind this probe's recording state.
        urlProbe.setRecording(recording, tracking, eventRecording);
        clientProbe.setRecording(recording, tracking, eventRecording);
        delegateProbe.setRecording(recording, tracking, eventRecording);
        super.setRecording(recording, tracking, eventRecording);
    }

    // Works only after traceCall has left a RequestState with a call site on top of
    // state.attributes in the same thread. Calls made after wrapCompletion, endCurrentRequest or
    // failRequest have cleared the attributes add nothing.
    public void injectTrackingHeader(Object headers, Object additionalData) {
        if (headers == null || !isRemoteTracking()) {
            return;
        }
        Object attribute = getThreadState().attributes.peek();
        if (!(attribute instanceof RequestState)) {
            return;
        }
        RequestState requestState = (RequestState) attribute;
        if (requestState.callSite == null) {
            return;
        }
        String remoteStringInAgent = requestState.callSite.getRemoteStringInAgent();
        JdkHeaders.instance.setHeader(additionalData, trackingKey, remoteStringInAgent);
    }

    // Skipped while state.sampled is true. traceSend sets that flag before tracing, so a sendAsync
    // reached on the same thread during a blocking send is not traced a second time.
    public Object traceSendAsync(Class clazz, final Object client, Object future) {
        HttpRequestState state = getThreadState();
        if (!state.sampled) {
            future = traceCall(clazz, "sendAsync", client, future, state);
        }

        return future;
    }

    // Runs only for unsampled calls. It clears the thread's attributes and context, and while
    // recording it chains a failure callback onto the future so that an asynchronous failure
    // records the error. Success reporting is left to the completionCallback attached in
    // traceCall.
    public Object wrapCompletion(Object future) {
        HttpRequestState state = getThreadState();
        if (!state.sampled) {
            state.attributes.clear();
            if (recording) {
                // Captured before state.context is cleared below, so the failure callback still
                // refers to this request after the thread moves on.
                final RequestInfo info = state.context;
                if (info != null) {
                    future = RuntimeSupportHolder.getInstance().chainCompletion(future, new OperationCallback<Object>() {
                        @Override
                        public void onSuccess(Object arg, Object result) {
                            // no action
                        }

                        @Override
                        public void onFailure(Object arg, Throwable throwable) {
                            recordError(throwable, info);
                        }
                    }, null);
                }
            }

            state.context = null;
        }

        return future;
    }

    // Clears the per-request attributes and context, except during a blocking send, where they are
    // kept until resetState or failRequest.
    public void endCurrentRequest() {
        HttpRequestState state = getThreadState();
        if (!state.sampled) {
            state.attributes.clear();
            state.context = null;
        }
    }

    // Marks the thread as inside a blocking send before tracing, so nested traceSendAsync and
    // wrapCompletion calls leave the state alone.
    public Object traceSend(Class clazz, final Object client, Object result) {
        HttpRequestState state = getThreadState();
        state.sampled = true;
        return traceCall(clazz, "send", client, result, state);
    }

    // Called at the end of a blocking send. It clears the sampled flag along with the attributes
    // and context, so the next call on this thread starts fresh.
    public void resetState() {
        HttpRequestState state = getThreadState();
        state.sampled = false;
        state.attributes.clear();
        state.context = null;
    }

    // Ends a blocking send with an error. A RequestInfo already stamped CANCELLED_STATUS by
    // completionCallback.handleError is skipped, so each failure is recorded once.
    public void failRequest(Throwable t) {
        HttpRequestState state = getThreadState();
        state.sampled = false;
        state.attributes.clear();
        if (recording) {
            RequestInfo info = state.context;
            if (info != null && info.getStatusCode() != RequestInfo.CANCELLED_STATUS) {
                recordError(t, info);
            }
        }

        state.context = null;
    }

    // Works in two phases. First, when remote tracking may update, it builds a RequestState whose
    // call site comes from the async payload site, else from a RequestState already on the
    // attributes stack, else from a new call site entered on the thread manager. Second, when
    // recording, it creates a RequestInfo, stores it in state.context and wraps the call's result
    // with completionCallback. The finally block stores requestState even on early returns, so the
    // attributes slot always reflects this call and may hold null.
    private Object traceCall(Class clazz, String methodName, final Object client, Object result, HttpRequestState state) {
        RequestState requestState = null;
        try {

            CallSiteInfo callSite = state.payloadInfo;

            URI uri = null;
            if (isRemoteTrackingUpdatePossible()) {
                boolean valid = true;
                if (isRemoteUrlTracking()) {
                    uri = HttpClientHelperLoader.getUri(client);
                    if (uri != null) {
                        // A false answer leaves requestState null, so no RequestState is stored
                        // and injectTrackingHeader adds nothing for this call.
                        valid = checkRemoteTracking(state, false, uri.toString());
                    }
                }
                if (valid) {
                    requestState = new RequestState();
                    if (callSite != null) {
                        // A payload site with id 0 is not attached. The RequestState then has no
                        // call site, and injectTrackingHeader returns without a header.
                        if (callSite.getId() != 0) {
                            requestState.callSite = callSite;
                            requestState.hasRemoteSite = true;
                        }
                    } else {
                        Object attribute = state.attributes.peek();
                        if (attribute instanceof HttpRequestProbe.RequestState) {
                            CallSite existingSite = ((HttpRequestProbe.RequestState) attribute).callSite;
                            if (existingSite != null) {
                                requestState.callSite = existingSite;
                                requestState.hasRemoteSite = true;
                            } else {
                                CallSite createdSite = state.threadManager.enterCallSite(clazz.getName(), methodName, true);
                                // setCallSite wraps the entered site in a new CallSite built from
                                // it, while reused sites above are shared as they are and flagged
                                // hasRemoteSite.
                                requestState.setCallSite(createdSite);
                            }
                        } else {
                            CallSite createdSite2 = state.threadManager.enterCallSite(clazz.getName(), methodName, true);
                            requestState.setCallSite(createdSite2);
                        }
                    }
                }
            }

            if (!recording) {
                return result;
            }

            // Reuses the URI fetched for the tracking check, so the client is asked at most once
            // when both features are on.
            if (uri == null) {
                uri = HttpClientHelperLoader.getUri(client);
            }

            if (uri == null) {
                return result;
            }

            String requestKey = buildRequestName(state, true, uri);
            if (requestKey == null) {
                return result;
            }

            final RequestInfo info = createRequestInfo(requestKey, isUrlInName() ? uri.toString() : null, HttpClientHelperLoader.getMethod(client));
            // Fills the async details of the payload from the current payload site before the
            // request leaves the thread.
            state.threadManager.fillAsync(callSite, info, 32768);
            // Kept in state.context so wrapCompletion and failRequest on this thread can find the
            // request.
            state.context = info;
            // Wrapping the result with the deferred flag lets the helper report the status code
            // through completionCallback once the response arrives.
            return HttpClientHelperLoader.wrapRequest(result, completionCallback, info, isDeferredCompletion());
        } finally {
            state.attributes.set(requestState);
        }
    }

    // finishRequest always runs, but an exception event is built only while event recording is on.
    // That event takes the async time, the exception text and the typeException outcome.
    void recordError(Throwable t, RequestInfo info) {
        finishRequest(info);
        if (eventRecording) {
            ZendeNoThreadManager.calculateAsyncTime(info);
            info.recordException(t);
            fireRequestEvent(info, typeException);
        }
    }

    // Copies only the first value of the tracking header from the source headers to the target.
    // For example, a source list of v1 and v2 under trackingKey sets v1 on the target, while an
    // absent or empty list copies nothing.
    public void extractRemoteKey(Object target, Object source) {
        if (isRemoteTracking()) {
            JdkHeaders jdkHeaders = JdkHeaders.instance;
            Map map = jdkHeaders.getHeaders(source);
            if (map != null) {
                List list = (List) map.get(trackingKey);
                int listLength = list != null ? list.size() : 0;
                if (listLength > 0) {
                    String callPathHex = (String) list.get(0);
                    if (callPathHex != null) {
                        jdkHeaders.setHeader(target, trackingKey, callPathHex);
                    }
                }
            }
        }
    }

    // Acts only in deferred mode. While a POST-captured path is active, it moves the released
    // connection's entry into state.responseData for trackConnection and failUrlRequest. Otherwise
    // it completes the request only when the reuse flag reads as an explicit false; a null flag,
    // meaning an unreadable field, leaves the entry in the map.
    public void onConnectionRelease(Object connection) {
        if (recording) {
            if (!isDeferredCompletion()) {
                return;
            }
            HttpRequestState state = getThreadState();
            if (state.path != null) {
                ConnectionEntry httpEntry = (ConnectionEntry) connectionMap.remove(connection);
                if (httpEntry != null) {
                    state.responseData = httpEntry;
                }
            } else {
                Boolean reuse = HttpReflection.getReuseFlag(connection);
                if (reuse != null && !reuse) {
                    ConnectionEntry httpEntry = (ConnectionEntry) connectionMap.remove(connection);
                    if (httpEntry != null) {
                        completeConnectionRequest(state, httpEntry.connectionRef.get(), httpEntry.request);
                    }
                }
            }
        }
    }

    // Uses the code stored in state.priority by onResponseCode or markPendingResponseCode. The
    // connection may be null when a ConnectionEntry's weak reference was cleared; then
    // getResponseCode yields 0 and the name is left unchanged.
    private void completeConnectionRequest(HttpRequestState state, HttpURLConnection connection, RequestInfo info) {
        int code = state.priority;
        // -10 marks a response code that still has to be read from the connection
        if (code == -10) {
            // For example, a priority of -10 with a responseCode field of 404 gives 404, while a
            // field value of -1 or an unreadable field gives 0.
            code = HttpReflection.getResponseCode(connection);
        }

        info.setStatusCode(code);
        if (connection != null) {
            // Replaces the payload's name with the connection's request method, for example GET or
            // POST.
            info.setName(connection.getRequestMethod());
        }

        submitRequestEvent(state.threadManager, info);
    }

    // In deferred mode, the code is only stored in state.priority for completeConnectionRequest to
    // use when the connection is released. In immediate mode, the request is removed from
    // connectionMap and completed at once with this code.
    public void onResponseCode(Object connection) {
        if (recording) {
            HttpRequestState state = getThreadState();
            int code = HttpReflection.getResponseCode((HttpURLConnection) connection);
            if (isDeferredCompletion()) {
                state.priority = code;
            } else {
                RequestInfo info = (RequestInfo) connectionMap.remove(connection);
                if (info != null) {
                    info.setStatusCode(code);
                    completeConnectionRequest(state, (HttpURLConnection) connection, info);
                }
            }
        }
    }

    // Sets the -10 marker described in completeConnectionRequest, so the code is read from the
    // connection at completion time.
    public void markPendingResponseCode() {
        getThreadState().priority = -10;
    }

    // For a POST, it reads the tracking header already present on the connection's requests. Every
    // other method leaves the emptyString marker. A non-null state.path makes startUrlRequest skip
    // the request and makes trackConnection copy this value, unless it is the marker, back onto
    // the connection.
    public void captureRemoteOnPost(Object connection) {
        if (recording || tracking) {
            String path = emptyString;
            HttpURLConnection connection2 = (HttpURLConnection) connection;
            if (connection2.getRequestMethod().equals("POST")) {
                Object requests = HttpReflection.getRequests(connection2);
                if (requests != null) {
                    Object value = HttpReflection.findHeaderValue(requests, trackingKey);
                    if (value instanceof String) {
                        path = (String) value;
                    }
                }
            }
            getThreadState().path = path;
        }
    }

    // Clears the POST path together with any ConnectionEntry moved into responseData, which
    // restores the normal start and track behaviour.
    public void clearPostPayload() {
        HttpRequestState state = getThreadState();
        if (state.path != null) {
            state.path = null;
            state.responseData = null;
        }
    }

    // Does nothing while a POST path is active. Otherwise it names the request, preferring
    // buildUrlName when URL recording is on and falling back to UrlNames.describeUrl, and skips
    // the request when the name is null. It then stores a new RequestInfo in state.context for
    // trackConnection or failUrlRequest.
    private void startUrlRequest(URL url, HttpRequestState state) {
        if (recording) {
            if (state == null) {
                state = getThreadState();
            }
            if (state.path != null) {
                return;
            }
            String fullUrl = null;
            String name;
            if (isUrlRecording()) {
                try {
                    fullUrl = url.toString();
                    // Keeps the computed URL string so trackConnection can reuse it for the remote
                    // tracking check instead of calling url.toString again. trackConnection
                    // consumes and clears it.
                    if (isRemoteUrlTracking() && tracking) {
                        state.url = fullUrl;
                    }
                    name = buildUrlName(state, false, fullUrl, url);
                } catch (Throwable t) {
                    if (isDebugUserScripts()) {
                        t.printStackTrace();
                    }
                    // Any failure in naming, including one from a subclass, falls back to the
                    // plain URL description, so one bad URL never stops the request from being
                    // recorded.
                    name = UrlNames.describeUrl(url);
                }
            } else {
                name = UrlNames.describeUrl(url);
            }
            if (name == null) {
                return;
            }
            String text = null;
            // The full URL goes into the payload only when it is wanted in the name and events are
            // being recorded; otherwise null is passed.
            if (isUrlInName() && eventRecording) {
                if (fullUrl == null) {
                    fullUrl = url.toString();
                    if (isRemoteUrlTracking() && tracking) {
                        state.url = fullUrl;
                    }
                }
                text = fullUrl;
            }
            // Passes GET as the description. completeConnectionRequest later replaces the name
            // with the connection's actual request method.
            RequestInfo requestInfo = createRequestInfo(name, text, "GET");
            state.context = requestInfo;
            state.threadManager.fillAsync(state.payloadInfo, requestInfo, 32768);
        }
    }

    // In POST mode, it fails the request held in the released connection's entry; otherwise it
    // fails the one in state.context. The context is cleared before recordError runs, so a later
    // hook cannot report the same request again.
    private void failUrlRequest(Throwable error, HttpRequestState state) {
        RequestInfo info;
        if (recording) {
            if (state == null) {
                state = getThreadState();
            }
            info = null;
            if (state.path != null) {
                ConnectionEntry entry = state.responseData;
                if (entry != null) {
                    info = entry.request;
                }
            } else {
                info = state.context;
            }
            if (info != null) {
                state.context = null;
                recordError(error, info);
            }
        }
    }

    // Runs when the outermost New exits. While recording, it hands the pending RequestInfo to
    // connectionMap so a later thread can complete it. When remote tracking can update, it also
    // writes the tracking header onto the connection's requests.
    private void trackConnection(Object thisObj, Class targetClass, URL url, HttpURLConnection connection, HttpRequestState state) {
        if (recording) {
            if (state == null) {
                state = getThreadState();
            }

            // Deferred mode stores a ConnectionEntry under thisObj and holds the connection
            // weakly, while immediate mode stores the bare RequestInfo under the
            // HttpURLConnection. The immediate-mode key is the one that onResponseCode,
            // failConnection and finishConnection remove.
            if (isDeferredCompletion()) {
                if (state.path != null) {
                    ConnectionEntry entry = state.responseData;
                    if (entry != null) {
                        connectionMap.put(thisObj, entry);
                    }
                } else {
                    RequestInfo info = state.context;
                    if (info != null) {
                        state.context = null;
                        connectionMap.put(thisObj, new ConnectionEntry(info, connection));
                    }
                }
            } else {
                RequestInfo info = state.context;
                if (info != null) {
                    state.context = null;
                    connectionMap.put(connection, info);
                }
            }
        }

        // A POST-captured path is copied back as the header. Otherwise, after the optional URL
        // check, the header value comes from the RequestState's call site, else from the payload
        // site, else from a newly entered call site.
        if (isRemoteTrackingUpdatePossible()) {
            if (state == null) {
                state = getThreadState();
            }

            if (state.path != null) {
                String path = state.path;
                // the empty marker from captureRemoteOnPost means no header value was found
                if (path != emptyString) {
                    HttpReflection.setHeader(connection, trackingKey, path);
                }
            } else {
                boolean cont = true;
                if (isRemoteUrlTracking()) {
                    String fullUrl = state.url;
                    if (fullUrl == null) {
                        fullUrl = url.toString();
                    } else {
                        // Clears the stored URL once it is used, so a stale URL cannot leak into
                        // the next request's check.
                        state.url = null;
                    }
                    cont = checkRemoteTracking(state, true, fullUrl);
                }
                if (cont) {
                    Object threadAttribute = state.attributes.peek();
                    if (threadAttribute instanceof HttpRequestProbe.RequestState) {
                        CallSite callSite = ((HttpRequestProbe.RequestState) threadAttribute).callSite;
                        if (callSite != null) {
                            HttpReflection.setHeader(connection, trackingKey, callSite.getRemoteStringInAgent());
                        }
                    } else {
                        Object requests = HttpReflection.getRequests(connection);
                        // The header is added only when the requests do not already carry the
                        // tracking key, so an existing value is never duplicated.
                        if (requests != null && HttpReflection.findHeaderValue(requests, trackingKey) == null) {
                            CallSite site = null;
                            if (state.payloadInfo != null) {
                                site = state.payloadInfo;
                            } else {
                                site = state.threadManager.enterCallSite(targetClass.getName(), "New", true);
                            }
                            // Sites with id 0 are not written, which matches the rule applied in
                            // traceCall.
                            if (site != null && site.getId() != 0) {
                                HttpReflection.addHeader(requests, trackingKey, site.getRemoteStringInAgent());
                            }
                        }
                    }
                }
            }
        }
    }

    // These public forms pass a null state, so the private versions fetch the thread state only
    // when they actually need it.
    public void startUrlRequest(URL url) {
        startUrlRequest(url, (HttpRequestState)null);
    }

    public void failUrlRequest(Throwable error) {
        failUrlRequest(error, (HttpRequestState)null);
    }

    public void trackConnection(Object thisConnection, Class targetClass, URL url, HttpURLConnection connection) {
        trackConnection(thisConnection, targetClass, url, connection, null);
    }

    // Acts only in immediate mode. A FileNotFoundException, or an IOException whose message starts
    // with Server returned HTTP, counts as a received response; the request completes with the
    // code from the connection, so a 404 ends as typeHttpError through getOutcome. Any other
    // throwable is recorded as an exception.
    public void failConnection(Throwable t, HttpURLConnection connection) {
        if (recording && !isDeferredCompletion()) {
            RequestInfo info = (RequestInfo) connectionMap.remove(connection);
            if (info != null) {
                if (t instanceof FileNotFoundException || t instanceof IOException && t.getMessage() != null && t.getMessage().startsWith("Server returned HTTP")) {
                    completeConnectionRequest(getThreadState(), connection, info);
                } else {
                    recordError(t, info);
                }
            }
        }
    }

    // Completes and removes the connection's request only in immediate mode; in deferred mode,
    // onConnectionRelease does this.
    public void finishConnection(HttpURLConnection connection) {
        if (recording && !isDeferredCompletion()) {
            HttpRequestState state = getThreadState();
            RequestInfo info = (RequestInfo) connectionMap.remove(connection);
            if (info != null) {
                completeConnectionRequest(state, connection, info);
            }
        }
    }

    // Must run before enterUrl, because enterUrl and the exit methods act only when
    // state.connection is set.
    public void setConnection(Object connection) {
        if (recording || tracking) {
            getThreadState().connection = (HttpURLConnection)connection;
        }
    }

    public void clearConnection() {
        getThreadState().connection = null;
    }

    // state.state counts nested entries so that only the outermost call starts a request. For
    // example, an outer enter moves 0 to 1 and starts, an inner enter moves 1 to 2 and is ignored,
    // the inner exit returns to 1, and the outer exit reaches 0 and tracks the connection.
    public void enterUrl(URL url) {
        if (recording || tracking) {
            HttpRequestState state = getThreadState();
            int oldState = state.state++;
            if (oldState == 0) {
                HttpURLConnection connection = state.connection;
                if (connection != null) {
                    startUrlRequest(url, state);
                }
            }
        }
    }

    // An exit at depth 0 is ignored, so the counter never goes negative even when enterUrl skipped
    // its increment while recording and tracking were off.
    public void exitUrlWithError(Throwable throwable) {
        HttpRequestState state = getThreadState();
        int oldState = state.state;
        if (oldState > 0) {
            state.state = oldState - 1;
            if (oldState == 1) {
                HttpURLConnection connection = state.connection;
                if (connection != null) {
                    failUrlRequest(throwable, state);
                }
            }
        }
    }

    // Only the exit that returns the depth from 1 to 0 tracks the connection, using the same state
    // object the entry used.
    public void exitUrl(Object thisObj, Class targetClass, URL url) {
        HttpRequestState state = getThreadState();
        int oldState = state.state;
        if (oldState > 0) {
            state.state = oldState - 1;
            if (oldState == 1) {
                HttpURLConnection connection = state.connection;
                if (connection != null) {
                    trackConnection(thisObj, targetClass, url, connection, state);
                }
            }
        }
    }

    public void trackPayload(OkHttp3ListenerHook hook, Object listener) {
        recordPayload2(hook, listener);
    }

    // Reads recording into a local, so both checks see the same value even if it changes
    // concurrently. state.url is stored even when recording is off, for the remote URL tracking
    // done in traceCallStart and completeWithPayload. The description is the call's toString, or
    // <unknown> when the hook returns no call.
    private void recordPayload2(OkHttp3ListenerHook hook, Object listener) {
        if (listener != null) {
            boolean recording = this.recording;
            if (recording || tracking && isRemoteUrlTracking()) {
                Object url = hook.getListener(listener);
                if (url != null) {
                    HttpRequestState state = getThreadState();
                    String urlString = url.toString();
                    if (recording) {
                        String requestKey = resolveRequestKey(state, false, urlString);
                        if (requestKey != null) {
                            Object call = hook.getCall(listener);
                            state.context = createRequestInfo(requestKey, isUrlInName() ? urlString : null, call == null ? "<unknown>" : call.toString());
                        }
                    }

                    state.url = urlString;
                }
            }
        }
    }

    public void clearDeferred() {
        clearRequestInfo();
    }

    private void clearRequestInfo() {
        getThreadState().context = null;
    }

    // Takes and clears both context and url before attaching, so neither carries over to the next
    // call on this thread, even if attachEvent throws. Nothing is attached without a call, or when
    // there is no request and remote tracking cannot update.
    public void completeWithPayload(Object call, OkHttp3ListenerHook hook) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        HttpRequestState state = getThreadState();
        RequestInfo info = state.context;
        String url = state.url;
        state.context = null;
        state.url = null;
        if (call != null && (info != null || isRemoteTrackingUpdatePossible())) {
            hook.attachEvent(call, info, url);
        }
    }

    public void recordPayloadOnly(OkHttp3ListenerHook hook, Object listener) {
        recordPayload2(hook, listener);
    }

    public void clearPendingRequest() {
        clearRequestInfo();
    }

    // Same hand-off as completeWithPayload, but a failure in detachEvent is reported through
    // ProbeHandler and the original call is returned unchanged.
    public Object completeWithReturn(OkHttp3ListenerHook hook, Object call) {
        HttpRequestState state = getThreadState();
        RequestInfo info = state.context;
        String url = state.url;
        state.context = null;
        state.url = null;
        if (call != null && (info != null || isRemoteTrackingUpdatePossible())) {
            try {
                return hook.detachEvent(call, info, url);
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
            }
        }

        return call;
    }

    // Runs when an OkHttp call starts, possibly on another thread. A payload on the accessor gets
    // its async details filled. When remote tracking is on, the accessor's data is set to the call
    // site that later becomes the header: the payload site if its id is nonzero, else the
    // RequestState's site, else a new site copied from the thread manager. A failed URL check sets
    // the data to null.
    public void traceCallStart(Class clazz, PayloadAccess accessor) {
        HttpRequestState state = null;
        Object payload = accessor.__ejt_getPayload();
        if (payload != null) {
            RequestInfo info = (RequestInfo) payload;
            state = getThreadState();
            state.threadManager.fillAsync(state.payloadInfo, info, 32768);
        }

        if (isRemoteTracking()) {
            if (state == null) {
                state = getThreadState();
            }

            boolean cont = true;
            if (isRemoteUrlTracking()) {
                Object data = accessor.__ejt_getData();
                // The URL check applies only when the accessor's data is a String; any other data
                // skips the check and tracking continues.
                if (data instanceof String) {
                    String fullUrl = (String)data;
                    cont = checkRemoteTracking(state, false, fullUrl);
                }
            }

            if (cont) {
                CallSite callSite;
                CallSiteInfo callSiteInfo = state.payloadInfo;
                if (callSiteInfo != null) {
                    if (callSiteInfo.getId() != 0) {
                        accessor.__ejt_setData(callSiteInfo);
                    }
                } else {
                    Object attributes = state.attributes.peek();
                    if (attributes instanceof HttpRequestProbe.RequestState) {
                        callSite = ((HttpRequestProbe.RequestState) attributes).callSite;
                        accessor.__ejt_setData(callSite);
                    } else {
                        callSite = state.threadManager.enterCallSite(clazz.getName(), "callStart", true);
                        if (callSite != null) {
                            callSite = new CallSite(callSite);
                        }
                        accessor.__ejt_setData(callSite);
                    }
                }
            } else {
                accessor.__ejt_setData(null);
            }
        }
    }

    // Clears the context before recording, so a second failure hook on this thread finds nothing
    // to record.
    public void failPendingRequest(Throwable t) {
        HttpRequestState state = getThreadState();
        RequestInfo info = state.context;
        if (info != null) {
            state.context = null;
            recordError(t, info);
        }
    }

    // Submits the pending request with the thread manager of the current thread. A status is taken
    // from the response only when one is given.
    public void finishPendingRequest(Object response, OkHttp3ListenerHook hook) {
        HttpRequestState state = getThreadState();
        RequestInfo info = state.context;
        if (info != null) {
            state.context = null;
            if (response != null) {
                recordStatusFromPayload(response, info, hook);
            }

            submitRequestEvent(state.threadManager, info);
        }
    }

    // In deferred mode, it stores the status on the payload and leaves it attached for
    // endPayloadRequest. In immediate mode, it detaches the payload and moves it to state.context,
    // so a following finishPendingRequest or failPendingRequest on this thread completes it.
    public void completePayloadRequest(OkHttp3ListenerHook hook, PayloadAccess accessor, Object response) {
        if (response != null) {
            Object payload = accessor.__ejt_getPayload();
            if (payload != null) {
                RequestInfo info = (RequestInfo) payload;
                if (isDeferredCompletion()) {
                    recordStatusFromPayload(response, info, hook);
                } else {
                    accessor.__ejt_setPayload(null);
                    HttpRequestState state = getThreadState();
                    state.context = info;
                }
            }
        }
    }

    // The hook's value for the response is applied only when it is an Integer; anything else
    // leaves the status unchanged.
    private static void recordStatusFromPayload(Object response, RequestInfo info, OkHttp3ListenerHook hook) {
        Object statusCodeObj = hook.getOriginalCall(response);
        if (statusCodeObj instanceof Integer) {
            info.setStatusCode(((Integer) statusCodeObj).intValue());
        }
    }

    public void handleCallbackPayload(Object payload) {
        if (payload instanceof PayloadAccess) {
            endPayloadRequest((PayloadAccess) payload);
        }
    }

    // Submits with no thread manager and leaves the payload on the accessor.
    public void endPayloadRequest(PayloadAccess accessor) {
        Object payload = accessor.__ejt_getPayload();
        if (payload != null) {
            RequestInfo info = (RequestInfo) payload;
            submitRequestEvent(null, info);
        }
    }

    public void failPayloadRequest(PayloadAccess accessor, Exception e) {
        Object payload = accessor.__ejt_getPayload();
        if (payload != null) {
            RequestInfo info = (RequestInfo) payload;
            recordError(e, info);
        }
    }

    // Stores the call site that traceCallStart put on the accessor, so the next attachCallSite or
    // attachCallSiteToList on this thread can use it once.
    public void captureCallSite(PayloadAccess accessor) {
        Object data = accessor.__ejt_getData();
        if (data instanceof CallSite) {
            HttpRequestState state = getThreadState();
            state.callSite = (CallSite)data;
        }
    }

    // Consumes the stored call site, so only the first listener built on this thread after
    // captureCallSite carries it. Without a site, the listener is returned unchanged.
    public Object attachCallSite(OkHttp3ListenerHook hook, Object listener) {
        if (listener != null && isRemoteTracking()) {
            HttpRequestState state = getThreadState();
            CallSite site = state.callSite;
            if (site != null) {
                state.callSite = null;
                return hook.createListener(listener, trackingKey, site);
            }
        }

        return listener;
    }

    // Consumes the stored call site and appends the listener built for it; a null listener is not
    // added.
    public void attachCallSiteToList(List list, OkHttp3ListenerHook hook) {
        if (list != null && isRemoteTracking()) {
            HttpRequestState state = getThreadState();
            CallSite callSite = state.callSite;
            if (callSite != null) {
                state.callSite = null;
                Object result;
                try {
                    result = hook.createListenerFor(trackingKey, callSite);
                } catch (IllegalArgumentException e) {
                    result = hook.createListenerFor(trackingKey, callSite);
                }

                if (result != null) {
                    list.add(result);
                }
            }
        }
    }

    // Wraps only runnables of connectors whose class name ends with ApacheConnector or
    // HttpUrlConnector, for example x.ApacheConnector. A runnable that is already a
    // ContextRunnable is left as it is, so repeated submission does not nest wrappers.
    public Object wrapConnectorRunnable(Object runnable, Object connector) {
        if (connector != null && runnable != null) {
            boolean isRecording = recording;
            boolean isTracking = isRemoteTracking();
            if ((isRecording || isTracking) && !(runnable instanceof ContextRunnable)) {
                String connectorName = connector.getClass().getName();
                if (connectorName.endsWith("ApacheConnector") || connectorName.endsWith("HttpUrlConnector")) {
                    ProbeThreadManager manager = getThreadState().threadManager;
                    CallSiteInfo callSiteInfo = manager.createAsyncSite(isTracking, isRecording, 32768);
                    if (callSiteInfo != null) {
                        return new ContextRunnable(callSiteInfo, (Runnable) runnable);
                    }
                }
            }
        }

        return runnable;
    }

    // Uses the same connector filter as wrapConnectorRunnable, but stores the new site in
    // state.payloadInfo so the following wrapPendingRunnable on this thread attaches it.
    public void prepareAsyncSite(Object value) {
        if (value != null) {
            boolean isRecording = recording;
            boolean isTracking = isRemoteTracking();
            if (isRecording || isTracking) {
                String className = value.getClass().getName();
                if (className.endsWith("ApacheConnector") || className.endsWith("HttpUrlConnector")) {
                    HttpRequestState state = getThreadState();
                    state.payloadInfo = state.threadManager.createAsyncSite(isTracking, isRecording, 32768);
                }
            }
        }
    }

    // Consumes payloadInfo whenever it is set, even when the runnable is null, so the site never
    // leaks into a later submission.
    public Object wrapPendingRunnable(Object value) {
        HttpRequestState state = getThreadState();
        CallSiteInfo info = state.payloadInfo;
        if (info != null) {
            state.payloadInfo = null;
            if (value != null) {
                value = new ContextRunnable(info, (Runnable)value);
            }
        }
        return value;
    }

    public void clearAsyncSite() {
        getThreadState().payloadInfo = null;
    }

    public Object wrapRunnable(Runnable runnable) {
        return wrapAsyncRunnable(runnable);
    }

    // Reuses the thread's current payload site when there is one, so work spawned from inside an
    // async task keeps that task's site; otherwise a new async site is created. The wrapper
    // installs the site on the executing thread and restores that thread's previous site
    // afterwards, including when run throws.
    private Runnable wrapAsyncRunnable(final Runnable runnable) {
        boolean isTracking = isRemoteTracking();
        if (runnable != null && (recording || isTracking)) {
            HttpRequestState state = getThreadState();
            final CallSiteInfo asyncSite;
            CallSiteInfo payloadSite = state.payloadInfo;
            if (payloadSite != null) {
                asyncSite = payloadSite;
            } else {
                asyncSite = state.threadManager.createAsyncSite(isTracking, recording, 32768);
            }

            if (asyncSite != null) {
                return new Runnable() {
                    @Override
                    public void run() {
                        HttpRequestState state = getThreadState();
                        final CallSiteInfo previous = state.payloadInfo;
                        state.payloadInfo = asyncSite;

                        try {
                            runnable.run();
                        } finally {
                            state.payloadInfo = previous;
                        }
                    }
                };
            }
        }

        return runnable;
    }

    // Chooses the site as wrapAsyncRunnable does, then lets the runtime wrap the supplier with
    // asyncBinder, which installs the site while the supplier runs.
    public Object wrapWithAsyncSite(Object callback) {
        boolean isTracking = isRemoteTracking();
        if (callback != null && (recording || isTracking)) {
            HttpRequestState state = getThreadState();
            CallSiteInfo asyncSite;
            CallSiteInfo payloadSite = state.payloadInfo;
            if (payloadSite != null) {
                asyncSite = payloadSite;
            } else {
                asyncSite = state.threadManager.createAsyncSite(isTracking, recording, 32768);
            }

            if (asyncSite != null) {
                return RuntimeSupportHolder.getInstance().wrapSupplier(callback, asyncBinder, asyncSite, null);
            }
        }

        return callback;
    }

    // Always creates a fresh async site, unlike wrapCallableAsync, and leaves a callable that is
    // already a ContextCallable unwrapped.
    public Callable wrapCallable(Callable callable) {
        if (callable != null) {
            boolean isRecording = recording;
            boolean isTracking = isRemoteTracking();
            if ((isRecording || isTracking) && !(callable instanceof ContextCallable)) {
                ProbeThreadManager manager = getThreadState().threadManager;
                CallSiteInfo callSiteInfo = manager.createAsyncSite(isTracking, isRecording, 32768);
                if (callSiteInfo != null) {
                    return new ContextCallable(callSiteInfo, callable);
                }
            }
        }

        return callable;
    }

    public Runnable wrapRunnable2(Runnable runnable) {
        return wrapAsyncRunnable(runnable);
    }

    // The callable counterpart of wrapAsyncRunnable: it reuses or creates a site, installs it
    // around call, and restores the previous site in the finally block.
    public Callable wrapCallableAsync(final Callable callable) {
        boolean isTracking = isRemoteTracking();
        if (callable != null && (recording || isTracking)) {
            HttpRequestState state = getThreadState();
            final CallSiteInfo asyncSite;
            CallSiteInfo payloadSite = state.payloadInfo;
            if (payloadSite != null) {
                asyncSite = payloadSite;
            } else {
                asyncSite = state.threadManager.createAsyncSite(isTracking, recording, 32768);
            }

            if (asyncSite != null) {
                return new Callable() {
                    @Override
                    public Object call() throws Exception {
                        HttpRequestState state = getThreadState();
                        final CallSiteInfo previous = state.payloadInfo;
                        state.payloadInfo = asyncSite;

                        try {
                            return callable.call();
                        } finally {
                            state.payloadInfo = previous;
                        }
                    }
                };
            }
        }

        return callable;
    }

    // The proxy factory receives a fresh async site and wraps the submitter with it. Without a
    // site, factory or submitter, the submitter is returned unchanged.
    public Object wrapWithSubmitter(ProxyFactory proxyFactory, Object submitter) {
        if (submitter != null && proxyFactory != null) {
            boolean isRecording = recording;
            boolean isTracking = isRemoteTracking();
            if (isRecording || isTracking) {
                ProbeThreadManager threadManager = getThreadState().threadManager;
                CallSiteInfo callSiteInfo = threadManager.createAsyncSite(isTracking, isRecording, 32768);
                if (callSiteInfo != null) {
                    return proxyFactory.wrap(submitter, callSiteInfo);
                }
            }
        }

        return submitter;
    }

    // Fills the slot only when it is empty, so a site already installed on this thread takes
    // precedence over the accessor's payload.
    public void restoreAsyncSite(Object accessor) {
        if (accessor instanceof PayloadAccess) {
            HttpRequestState state = getThreadState();
            if (state.payloadInfo == null) {
                state.payloadInfo = (CallSiteInfo) ((PayloadAccess)accessor).__ejt_getPayload();
            }
        }
    }

    public void clearAsyncSiteSlot() {
        getThreadState().payloadInfo = null;
    }

    // invoke installs arg1 as the calling thread's payload site and returns that thread's state.
    // invokeVoid clears the site on the state it is given as instance; unlike the Runnable
    // wrapper, it does not restore a previous site.
    private static final ProbeCallback asyncBinder = new ProbeCallback() {
        public Object invoke(Object instance, Object arg1, Object arg2) {
            HttpRequestState state = getThreadState();
            state.payloadInfo = (CallSiteInfo)arg1;
            return state;
        }

        public void invokeVoid(Object instance, Object arg1, Object arg2, Object arg3) {
            ((HttpRequestState)instance).payloadInfo = null;
        }
    };

    // Same site choice as attachAsyncSite, but the runtime wraps the callback as a function
    // instead of a supplier.
    public Object bindAsyncSite(Object callback) {
        if (callback != null) {
            boolean isRecording = recording;
            boolean isTracking = isRemoteTracking();

            if (isRecording || isTracking) {
                HttpRequestState state = getThreadState();
                CallSiteInfo asyncSite;
                CallSiteInfo payloadSite = state.payloadInfo;
                if (payloadSite != null) {
                    asyncSite = payloadSite;
                } else {
                    asyncSite = state.threadManager.createAsyncSite(isTracking, isRecording, 32768);
                }

                if (asyncSite != null) {
                    return RuntimeSupportHolder.getInstance().wrapFunction(callback, asyncBinder, asyncSite, null);
                }
            }
        }

        return callback;
    }

    public Object attachAsyncSite(Object callback) {
        if (callback != null) {
            boolean isRecording = recording;
            boolean isTracking = isRemoteTracking();

            if (isRecording || isTracking) {
                HttpRequestState state = getThreadState();
                CallSiteInfo asyncSite;
                CallSiteInfo payloadSite = state.payloadInfo;
                if (payloadSite != null) {
                    asyncSite = payloadSite;
                } else {
                    asyncSite = state.threadManager.createAsyncSite(isTracking, isRecording, 32768);
                }

                if (asyncSite != null) {
                    return RuntimeSupportHolder.getInstance().wrapSupplier(callback, asyncBinder, asyncSite, null);
                }
            }
        }

        return callback;
    }

    public String getTrackingKey() {
        return trackingKey;
    }

    @Override
    public InterceptorProbeBase tracking(boolean recording, boolean[] foundPtr, int stackingState) {
        // Lets each sub-probe update the shared found flags before this probe's own tracking
        // decision.
        urlProbe.tracking(recording, foundPtr, stackingState);
        clientProbe.tracking(recording, foundPtr, stackingState);
        delegateProbe.tracking(recording, foundPtr, stackingState);
        return super.tracking(recording, foundPtr, stackingState);
    }

    @Override
    public void setContext(ProbeContext2 context) {
        // Sub-probes get the same context and recorder as this probe, so their payloads are
        // recorded alongside this probe's.
        urlProbe.setContext(context);
        clientProbe.setContext(context);
        delegateProbe.setContext(context);
        super.setContext(context);
    }

    @Override
    public void setRecorder(EventRecorder recorder) {
        urlProbe.setRecorder(recorder);
        clientProbe.setRecorder(recorder);
        delegateProbe.setRecorder(recorder);
        super.setRecorder(recorder);
    }

    public ApacheHttpProbe getUrlProbe() {
        return urlProbe;
    }

    public ApacheClientProbe getClientProbe() {
        return clientProbe;
    }

    public InterceptorProbeBase getDelegateProbe() {
        return delegateProbe;
    }

    // Resolves the internal JDK fields and methods once, in the static initializer. Any lookup
    // failure leaves its member null, and each accessor then returns null or 0 or does nothing, so
    // callers must tolerate missing values.
    public static class HttpReflection {
        private static final Field responseCodeField;
        private static final Method setHeaderMethod;
        private static final Method addHeaderMethod;
        private static final Method findValueMethod;
        private static final Field reuseField;
        private static final Field requestsField;

        /**
         * Returns null when the field is missing or cannot be read; onConnectionRelease then
         * leaves the request pending.
         */
        public static Boolean getReuseFlag(Object connection) {
            Field reuseField2 = reuseField;
            if (reuseField2 != null) {
                try {
                    return (Boolean) reuseField2.get(connection);
                } catch (Throwable thrown) {
                }
            }

            return null;
        }

        public static Object getRequests(HttpURLConnection connection) {
            Field requestsField2 = requestsField;
            if (requestsField2 != null) {
                try {
                    return requestsField2.get(connection);
                } catch (Throwable t) {
                }
            }
            return null;
        }

        static {
            // Each lookup has its own try block, so one missing member does not prevent the others
            // from being resolved.
            Field rfield1 = null;
            try {
                rfield1 = ReflectionUtil.findField(Class.forName(HttpRequestProbe.httpClientClass), "reuse").value;
            } catch (Throwable ignored) {
            }
            reuseField = rfield1;

            rfield1 = null;
            try {
                rfield1 = ReflectionUtil.findField(HttpURLConnection.class, "responseCode").value;
            } catch (Throwable ignored) {
            }
            responseCodeField = rfield1;

            rfield1 = null;
            try {
                rfield1 = ReflectionUtil.findField(Class.forName("sun.net.www.protocol.http.HttpURLConnection"), "requests").value;
            } catch (Throwable ignored) {
            }
            requestsField = rfield1;

            Method findValue = null;
            Method setValue = null;
            Method addValue = null;
            try {
                // The three header methods are resolved together, so if the class or any of them
                // is missing, the lookups after the failing one stay null.
                Class clazz = Class.forName("sun.net.www.MessageHeader");
                findValue = ReflectionUtil.findMethod(clazz, "findValue", String.class).value;
                setValue = ReflectionUtil.findMethod(clazz, "set", String.class, String.class).value;
                addValue = ReflectionUtil.findMethod(clazz, "add", String.class, String.class).value;
            } catch (Throwable ignored) {
            }
            findValueMethod = findValue;
            setHeaderMethod = setValue;
            addHeaderMethod = addValue;
        }

        /**
         * Returns 0 for a null connection, a missing or unreadable field, or the value -1;
         * otherwise it returns the stored code.
         */
        private static int getResponseCode(HttpURLConnection connection) {
            int code = 0;
            Field responseCodeField2 = responseCodeField;
            if (!(connection == null || responseCodeField2 == null)) {
                try {
                    Object code2 = responseCodeField2.get(connection);
                    if (code2 != null) {
                        code = (Integer) code2;
                        if (code == -1) {
                            code = 0;
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
            return code;
        }

        private static Object findHeaderValue(Object messageHeader, String key) {
            Object foundValue = null;
            Method findValueMethod2 = findValueMethod;
            if (findValueMethod2 != null) {
                try {
                    foundValue = findValueMethod2.invoke(messageHeader, key);
                } catch (Throwable ignored) {
                }
            }
            return foundValue;
        }

        /**
         * Invokes set on the connection's requests header object, while addHeader invokes add on a
         * header object the caller already has. trackConnection uses add only after finding the
         * key absent.
         */
        private static void setHeader(HttpURLConnection connection, String key, String value) {
            Method setHeaderMethod2 = setHeaderMethod;
            if (setHeaderMethod2 != null) {
                Object requests = getRequests(connection);
                if (requests != null) {
                    try {
                        setHeaderMethod2.invoke(requests, key, value);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        public static void addHeader(Object headerList, String key, String value) {
            Method addHeaderMethod2 = addHeaderMethod;
            if (addHeaderMethod2 != null) {
                try {
                    addHeaderMethod2.invoke(headerList, key, value);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    // Payload of one outgoing request. Its outcome is derived from the exception text first and
    // the status code second, and getValues reports the status, name and exception text in that
    // order.
    public static class RequestInfo extends BasePayloadInfo {
        /**
         * Stamped by completionCallback.handleError so failRequest can tell that the failure was
         * already recorded.
         */
        public static final int CANCELLED_STATUS = -100;
        public final String method;
        private String name;
        /**
         * Volatile, so a status written by a completion callback on another thread is visible to
         * readers such as failRequest.
         */
        private volatile int statusCode;
        private String exceptionText;

        /**
         * The name argument goes to the base payload, while the url argument is stored in this
         * class's own name field, which getValues reports and setName replaces.
         */
        public RequestInfo(ProbeContext2 context, String name, String requestMethod, String url) {
            super(context, name);
            method = requestMethod;
            this.name = url;
        }

        public RequestInfo(String url) {
            name = url;
            method = null;
        }

        @Override
        public int getType() {
            return -21;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }

        /**
         * A null throwable becomes <Unknown>. A CompletionException, matched by class name, is
         * unwrapped one level to its cause. If toString throws, the class name is used instead.
         */
        public void recordException(Throwable t) {
            if (t == null) {
                exceptionText = "<Unknown>";
            } else {
                if (t.getClass().getName().equals("java.util.concurrent.CompletionException")) {
                    t = t.getCause();
                }
                try {
                    exceptionText = t.toString();
                } catch (Throwable t2) {
                    exceptionText = t.getClass().getName();
                }
            }
        }

        public Object[] getValues() {
            return new Object[] {statusCode, name, exceptionText};
        }

        /**
         * Exception text takes precedence over the status. For example, 404 gives typeHttpError,
         * while 200 or 0 with no exception gives typeCompleted.
         */
        public int getOutcome( )  {
            if (exceptionText != null) {
                return HttpRequestProbe.typeException;
            }

            if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {   // 400
                return HttpRequestProbe.typeHttpError;
            }

            return HttpRequestProbe.typeCompleted;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getMethod() {
            return method;
        }
    }

    // Entry that traceCall puts on state.attributes. hasRemoteSite is true when the call site was
    // reused from the payload site or from an earlier RequestState, and false when it was newly
    // entered.
    public static class RequestState {
        public BasePayloadInfo payload;
        public CallSite callSite;
        public boolean hasRemoteSite;

        /**
         * A non-null site is wrapped in a new CallSite built from it.
         */
        public void setCallSite(CallSite newCallSite) {
            if (newCallSite == null) {
                callSite = null;
            } else {
                callSite = new CallSite(newCallSite);
            }
        }
    }

    // Deferred-mode map value. The connection is held weakly, so completeConnectionRequest may
    // receive null from connectionRef.get() and then skips reading the method.
    static class ConnectionEntry {
        private final WeakReference<HttpURLConnection> connectionRef;
        private final RequestInfo request;

        public ConnectionEntry(RequestInfo request, HttpURLConnection connection) {
            this.request = request;
            connectionRef = new WeakReference<HttpURLConnection>(connection);
        }
    }

    // Installs its site for the duration of call and clears the slot afterwards instead of
    // restoring a previous site, unlike the wrapper built in wrapCallableAsync.
    private static class ContextCallable implements Callable {
        private final CallSiteInfo asyncSite;
        private final Callable callable;

        public ContextCallable(CallSiteInfo info, Callable delegate) {
            asyncSite = info;
            callable = delegate;
        }

        @Override
        public Object call() throws Exception {
            HttpRequestState state = getThreadState();
            state.payloadInfo = asyncSite;
            try {
                return callable.call();
            } finally {
                state.payloadInfo = null;
            }
        }
    }
}
