/*
 * Hooks Netty's HTTP/1 codec and HTTP/2 decoder and encoder, plus a shaded gRPC copy of the HTTP/2
 * hooks, and supplies the callbacks those hooks call to name requests and carry their state. Enter
 * callbacks push exactly one value, possibly null, onto the thread's TrackingState stack; each
 * exit callback pops one and exits its recorded methods, so enters and exits must pair up on one
 * thread. A state is a long[] of (index, element id) pairs or an AsyncRequestPayload holding one,
 * kept on the channel attribute or HTTP/2 stream for later callbacks. Response callbacks finish
 * payloads into events.
 */
package com.zendeno.agent.probe.netty.http;

import com.zendeno.agent.GlobalScriptContext;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.RuntimeSupportHolder;
import com.zendeno.agent.ThreadLocalFactory;
import com.zendeno.agent.callee.NettyRunnableTracking;
import com.zendeno.agent.probe.InterceptorProbeBase;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.wrapper.PayloadAccess;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.servlet.ServletProbe;
import com.zendeno.agent.probe.servlet.SplitType;
import com.zendeno.agent.probe.structures.RemoteCallSite;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.InterceptionCategory;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.PayloadInfo;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Tracks HTTP/1.x and HTTP/2 requests handled by Netty.
 * <p/>
 * Requests on a connection that carries one request at a time are called "simple" here,
 * requests on multiplexed HTTP/2 streams are called "frame" requests.
 */
public class NettyHttpInterceptor extends InterceptorProbeBase {
    /**
     * Internal, slash-separated name of the agent's HTTP/2 frame listener; the onHeadersRead and
     * onDataRead hooks target it, and it is passed to shaded beside the gRPC listener name.
     */
    public static final String HTTP2_LISTENER_CLASS = "com/zendeno/agent/callee/NettyHttp2FrameListener";
    public static final String HTTP2_LISTENER_CLIENT_CLASS = "com/zendeno/agent/callee/NettyHttp2FrameListenerClient";
    private static final String FIRE_CHANNEL_READ = "fireChannelRead";

    /**
     * Constructor argument handed to getHeader in resolveRequestName, together with the headers
     * read from the request.
     */
    private final Object[] args;
    /**
     * One TrackingState per thread, built on first use around the global thread manager. Every
     * push and pop goes through threadState.get(), so a state reaches another thread only through
     * channel attributes, streams or wrapped runnables.
     */
    private static final ThreadLocal<TrackingState> threadState = RuntimeSupportHolder.getInstance().createThreadLocal(new ThreadLocalFactory.ThreadLocalInitializer() {
        public TrackingState createTrackingState() {
            return new TrackingState(ZendeNoThreadManager.getZendeNoThreadManager());
        }

        public Object initialValue() {
            return createTrackingState();
        }
    });

    public NettyHttpInterceptor(Object[] args) {
        super(true);
        this.args = args;
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // Kept in a variable so that the List overload of fireChannelRead below can name it as its
        // enter method.
        InterceptionDefinition decodeInterceptor = new InterceptionDefinition("io.netty.handler.codec.ByteToMessageDecoder", FIRE_CHANNEL_READ, "(Lio/netty/channel/ChannelHandlerContext;Lio/netty/handler/codec/CodecOutputList;I)V", 16384L)
                .setTargetMethodName(FIRE_CHANNEL_READ)
                .setEnterParameterIndices(new int[]{0, 1, 2})
                .setFilter(InterceptionCategory.NETTY_HTTP1);
        // HTTP/1 hooks: both fireChannelRead overloads, channelReadComplete with fireChannelRead
        // named as its exit method, and the write method of both encoders, routed to encoderWrite.
        InterceptionDefinition[] http1Methods = new InterceptionDefinition[]{
                decodeInterceptor,

                new InterceptionDefinition("io.netty.handler.codec.ByteToMessageDecoder", FIRE_CHANNEL_READ, "(Lio/netty/channel/ChannelHandlerContext;Ljava/util/List;I)V", 16384L)
                        .setTargetMethodName(FIRE_CHANNEL_READ)
                        .setEnterParameterIndices(new int[]{0, 1, 2})
                        .setFilter(InterceptionCategory.NETTY_HTTP1)
                        .setEnterMethods(new InterceptionMethod[]{decodeInterceptor}),

                new InterceptionDefinition("io.netty.handler.codec.ByteToMessageDecoder", "channelReadComplete", "(Lio/netty/channel/ChannelHandlerContext;)V", 16384L)
                        .setTargetMethodName("channelReadComplete")
                        .setEnterParameterIndices(new int[]{0})
                        .setFilter(InterceptionCategory.NETTY_HTTP1)
                        .setExitMethods(new InterceptionMethod[]{new InterceptionMethod(FIRE_CHANNEL_READ, "")}),

                new InterceptionDefinition("io.netty.handler.codec.MessageToMessageEncoder", "write", "(Lio/netty/channel/ChannelHandlerContext;Ljava/lang/Object;Lio/netty/channel/ChannelPromise;)V", 6144L)
                        .setTargetMethodName("encoderWrite")
                        .setEnterParameterIndices(new int[]{0, 1})
                        .setFilter(InterceptionCategory.NETTY_HTTP1),

                new InterceptionDefinition("io.netty.handler.codec.http.HttpObjectEncoder", "write", "(Lio/netty/channel/ChannelHandlerContext;Ljava/lang/Object;Lio/netty/channel/ChannelPromise;)V", 6144L)
                        .setTargetMethodName("encoderWrite")
                        .setEnterParameterIndices(new int[]{0, 1})
                        .setFilter(InterceptionCategory.NETTY_HTTP1),
        };

        // HTTP/2 hooks: EventExecutor.execute, the decoder's decodeFrame and its frameListener
        // getter and setter, the encoder's writeHeaders and writeData, and the agent listener's
        // onHeadersRead and onDataRead. The parameter indices pick out the stream id, the headers
        // and the end-of-stream flag; for example, index 7 in the long writeHeaders overload.
        InterceptionDefinition[] http2Methods = new InterceptionDefinition[]{

                new InterceptionDefinition("io.netty.util.concurrent.EventExecutor", "execute", "(Ljava/lang/Runnable;)V", 14352L)
                        .setTargetMethodName("execute")
                        .setEnterParameterIndices(new int[]{0})
                        .setFilterIndex(0),

                new InterceptionDefinition("io.netty.handler.codec.http2.DefaultHttp2ConnectionDecoder", "decodeFrame", "(Lio/netty/channel/ChannelHandlerContext;Lio/netty/buffer/ByteBuf;Ljava/util/List;)V", 34359744512L)
                        .setTargetMethodName("http2DecodeFrame")
                        .setEnterParameterIndices(new int[]{0})
                        .setParameterNames(new String[]{"listener"})
                        .setFilter(InterceptionCategory.NETTY_HTTP2),

                new InterceptionDefinition("io.netty.handler.codec.http2.DefaultHttp2ConnectionDecoder", "frameListener", "()Lio/netty/handler/codec/http2/Http2FrameListener;", 268440576L)
                        .setTargetMethodName("http2FrameListener"),

                new InterceptionDefinition("io.netty.handler.codec.http2.DefaultHttp2ConnectionDecoder", "frameListener", "(Lio/netty/handler/codec/http2/Http2FrameListener;)V", 34359744512L)
                        .setTargetMethodName("http2SetFrameListener")
                        .setEnterParameterIndices(new int[]{0})
                        .setFilterIndex(0)
                        .setFilter(InterceptionCategory.NETTY_HTTP2),

                new InterceptionDefinition("io.netty.handler.codec.http2.DefaultHttp2ConnectionEncoder", "writeHeaders", "(Lio/netty/channel/ChannelHandlerContext;ILio/netty/handler/codec/http2/Http2Headers;IZLio/netty/channel/ChannelPromise;)Lio/netty/channel/ChannelFuture;", 6144L)
                        .setTargetMethodName("http2WriteHeaders")
                        .setEnterParameterIndices(new int[]{0, 1, 2, 4})
                        .setFilter(InterceptionCategory.NETTY_HTTP2),

                new InterceptionDefinition("io.netty.handler.codec.http2.DefaultHttp2ConnectionEncoder", "writeHeaders", "(Lio/netty/channel/ChannelHandlerContext;ILio/netty/handler/codec/http2/Http2Headers;ISZIZLio/netty/channel/ChannelPromise;)Lio/netty/channel/ChannelFuture;", 6144L)
                        .setTargetMethodName("http2WriteHeaders")
                        .setEnterParameterIndices(new int[]{0, 1, 2, 7})
                        .setFilter(InterceptionCategory.NETTY_HTTP2),

                new InterceptionDefinition("io.netty.handler.codec.http2.DefaultHttp2ConnectionEncoder", "writeData", "(Lio/netty/channel/ChannelHandlerContext;ILio/netty/buffer/ByteBuf;IZLio/netty/channel/ChannelPromise;)Lio/netty/channel/ChannelFuture;", 6144L)
                        .setTargetMethodName("http2WriteData")
                        .setEnterParameterIndices(new int[]{0, 1, 4})
                        .setFilter(InterceptionCategory.NETTY_HTTP2),

                new InterceptionDefinition(HTTP2_LISTENER_CLASS, "onHeadersRead", "(Lio/netty/channel/ChannelHandlerContext;ILio/netty/handler/codec/http2/Http2Headers;ISZIZ)V", 34359754752L)
                        .setTargetMethodName("http2OnHeadersRead")
                        .setEnterParameterIndices(new int[]{1, 2, 7})
                        .setFilter(InterceptionCategory.NETTY_HTTP2),

                new InterceptionDefinition(HTTP2_LISTENER_CLASS, "onHeadersRead", "(Lio/netty/channel/ChannelHandlerContext;ILio/netty/handler/codec/http2/Http2Headers;IZ)V", 34359754752L)
                        .setTargetMethodName("http2OnHeadersRead")
                        .setEnterParameterIndices(new int[]{1, 2, 4})
                        .setFilter(InterceptionCategory.NETTY_HTTP2),

                new InterceptionDefinition(HTTP2_LISTENER_CLASS, "onDataRead", "(Lio/netty/channel/ChannelHandlerContext;ILio/netty/buffer/ByteBuf;IZ)I", 34359755008L)
                        .setTargetMethodName("http2OnDataRead")
                        .setEnterParameterIndices(new int[]{1})
                        .setFilter(InterceptionCategory.NETTY_HTTP2),
        };

        // The result holds the HTTP/1 hooks, the HTTP/2 hooks, and a further list that shaded
        // builds from the HTTP/2 hooks, the plain and shaded-gRPC Netty prefixes, the two listener
        // names and the two filter categories.
        return combine(http1Methods, http2Methods,
                shaded(http2Methods, new String[]{"io/netty/", "io/grpc/netty/shaded/io/netty/", HTTP2_LISTENER_CLASS, "com/zendeno/agent/callee/NettyHttp2FrameListenerGrpc"}, InterceptionCategory.NETTY_HTTP2, InterceptionCategory.NETTY_HTTP2_GRPC)
        );
    }

    // *** RESPONSE TRACKING ***

    public void recordResponseStatus(ContextAccessor contextAccessor, Object accessObj, int frameType, Object rawStatus, boolean completed) {
        // Looks first for a frame request through the stream held on the frame listener wrapper,
        // then falls back to the request stored on the channel attribute. The status is parsed,
        // and the request is finished when completed is true.
        if (!recording) return;

        // Only frameType 1 may use the channel-attribute fallback, and finding a frame payload
        // below turns it off, so one response never updates two requests.
        boolean attemptSimple = frameType == 1;

        PayloadAccess helperFrame = contextAccessor.getFrameListener(accessObj);
        if (helperFrame != null) {
            Object map = contextAccessor.getStream(helperFrame, frameType);
            if (map != null) {
                Object payload = contextAccessor.getData(helperFrame, map);
                if (payload instanceof AsyncRequestPayload) {
                    attemptSimple = false; // it was a frame request, never try the simple request
                    setStatusFromSequence(contextAccessor, rawStatus, completed, (AsyncRequestPayload)payload);
                }
            }
        }
        if (attemptSimple) {
            AsyncRequestPayload payload = getRequestReference(contextAccessor, accessObj);
            if (payload != null) {
                setStatusFromSequence(contextAccessor, rawStatus, completed, payload);
            }
        }
    }

    private void setStatusFromSequence(ContextAccessor contextAccessor, Object rawStatus, boolean completed, AsyncRequestPayload payload) {
        // getStatus converts the raw status. A null or non-numeric result keeps the previous code,
        // while completed still finishes the request. Example: "503" parses to 503 and is stored
        // as category 1.
        CharSequence statusCode = contextAccessor.getStatus(rawStatus);
        if (statusCode != null) {
            try {
                payload.setStatusCode(Integer.parseInt(String.valueOf(statusCode)));
            } catch (NumberFormatException e) {
                // not a numeric status, keep the previous one
            }
        }
        if (completed) {
            finishAsyncRequest(payload);
        }
    }

    public void endRequest(ContextAccessor contextAccessor, Object accessObj, int frameType, boolean sending) {
        // Same lookup order as recordResponseStatus, but it acts only when sending is true and
        // finishes the payload without touching its status.
        if (!sending || !recording) return;

        boolean attemptSimple = frameType == 1;

        PayloadAccess helperFrame = contextAccessor.getFrameListener(accessObj);
        if (helperFrame != null) {
            Object map = contextAccessor.getStream(helperFrame, frameType);
            if (map != null) {
                Object payload = contextAccessor.getData(helperFrame, map);
                if (payload instanceof AsyncRequestPayload) {
                    attemptSimple = false; // it was a frame request, never try the simple request
                    finishAsyncRequest((AsyncRequestPayload)payload);
                }
            }
        }
        if (attemptSimple) {
            AsyncRequestPayload payload = getRequestReference(contextAccessor, accessObj);
            if (payload != null) {
                finishAsyncRequest(payload);
            }
        }
    }

    // *** CONTEXT TRACKING ***

    public void enterTracking(ContextAccessor contextAccessor, Object args, int frameType) {
        // Re-enters the state stored on an HTTP/2 stream so that work on this thread counts toward
        // that request. The finally block pushes even on an early return or when nothing is found,
        // so the matching exit always has a value to pop.
        TrackingState trackingState = threadState.get();
        Object restoredState = null;

        try {
            boolean anyRemoteActive = isRemoteTracking();
            boolean anyProfilerActive = recording || ServletProbe.capturing;

            // With neither remote tracking nor profiling active, null is pushed and the matching
            // exit does nothing.
            if (!(anyRemoteActive || anyProfilerActive)) {
                return;
            }

            // When another state is already active, nothing is restored and null is pushed, so the
            // matching exit leaves the outer state active.
            if (trackingState.activeState == null) {
                PayloadAccess helperFrame = (PayloadAccess)args;
                Object map = contextAccessor.getStream(helperFrame, frameType);

                if (map != null) {
                    // getData returns the long[] or AsyncRequestPayload that beginHttpRequest
                    // stored with setData; restoreFrames re-enters its methods and makes it
                    // active.
                    restoredState = contextAccessor.getData(helperFrame, map);
                    restoreFrames(trackingState, restoredState);
                }
            }
        } finally {
            trackingState.push(restoredState);
        }
    }

    public void exitAfterFrameRead() {
        // Pops the value pushed by the matching enter callback and exits its methods.
        // exitAfterWrite, exitAfterReset, exitAfterFinish and exitAfterFlush do the same.
        exitInterceptionMethods();
    }

    public void beginHttpRequest(ContextAccessor contextAccessor, Object args, int frameType, Object rawStatus, boolean endOfStream) {
        // Starts an HTTP/2 request from its headers. It names the request, stores the state on the
        // stream for later callbacks, and pushes it so the matching exit leaves the entered
        // methods.
        PayloadAccess helperFrame = (PayloadAccess)args;

        TrackingState trackingState = threadState.get();
        Object newState = null;
        try {
            boolean anyRemoteActive = isRemoteTracking();
            boolean anyProfilerActive = recording || ServletProbe.capturing;

            if (!(anyRemoteActive || anyProfilerActive)) {
                return;
            }

            // A nested call while a state is active starts no request and pushes null.
            if (trackingState.activeState == null) {
                // getPath reads the request path from the headers; with no path, no request is
                // started and null is pushed.
                CharSequence minimalName = contextAccessor.getPath(rawStatus);
                if (minimalName != null) {
                    String requestUri = String.valueOf(minimalName);
                    Object contextMap = null;

                    // If the stream has already ended, the map is only needed while recording
                    if (recording || !endOfStream) {
                        contextMap = contextAccessor.getStream(helperFrame, frameType);
                    }

                    // resolveRequestName also makes the state active on this thread. A null result
                    // is never stored on the stream.
                    newState = resolveRequestName(contextAccessor, requestUri, rawStatus, trackingState, anyRemoteActive, recording, anyProfilerActive);
                    if (newState != null) {
                        if (contextMap != null) {
                            contextAccessor.setData(helperFrame, contextMap, newState);
                        }
                    }
                }
            }
        } finally {
            trackingState.push(newState);
        }
    }

    public void exitAfterWrite() {
        exitInterceptionMethods();
    }

    public Object getAttribute(ContextAccessor contextAccessor, Object map, Object frame2) {
        return contextAccessor.attachDelegate(map, frame2);
    }

    public void propagateContext(ContextAccessor contextAccessor, Object map, Object state, Object contextObj) {
        // A null context does nothing. A PayloadAccess wrapper is attached only while recording.
        // Any other object goes to createFrameListener together with the recording flag.
        if (contextObj == null) {
            return;
        }
        if (contextObj instanceof PayloadAccess) {
            if (!recording) {
                return;
            }
            PayloadAccess setHelper = (PayloadAccess)contextObj;

            // Only a wrapper that has data and no second data is attached; a wrapper that already
            // has second data, or that has no data, is left alone.
            if (setHelper.__ejt_getData2() != null) {
                return;
            } else if (setHelper.__ejt_getData() == null) {
                return;
            } else {
                contextAccessor.setFrameListener(state, setHelper);
            }
        } else {
            contextAccessor.createFrameListener(state, map, contextObj, recording);
        }
    }

    public Object unwrapDelegate(Object accessObj) {
        // Returns the object a wrapper delegates to; any other object, including null, is returned
        // unchanged.
        if (accessObj instanceof PayloadAccess) {
            PayloadAccess helperFrame = (PayloadAccess)accessObj;
            return helperFrame.__ejt_getDelegate();
        }
        return accessObj;
    }

    public Object wrapRunnable(Runnable delegate) {
        // Wraps the task with this interceptor and the thread's active state so the state travels
        // with it. With no active state, a null task, or a task that is already a
        // NettyRunnableTracking, the task is returned as is, which avoids wrapping twice.
        TrackingState trackingState = threadState.get();
        Object wrapState = trackingState.activeState;
        if (wrapState != null && delegate != null) {
            if (!(delegate instanceof NettyRunnableTracking)) {
                delegate = new NettyRunnableTracking(delegate, this, wrapState);
            }
        }
        return delegate;
    }

    // *** SHARED RESOLVING APPARATUS ***

    private static String stripQuery(String requestUri) {
        // Example: "/a?b=1" becomes "/a"; a URI without '?' is returned unchanged.
        int pos = requestUri.indexOf('?');
        return (pos == -1) ? requestUri : requestUri.substring(0, pos);
    }

    private void recordHttpMethod(String requestUri, int methodId, TrackingState trackingState, long[] frames, int frameCount) {
        // Enters a method named "HTTP: " plus the name and writes the pair (methodId, element id)
        // at frameCount and frameCount + 1, so the caller must have reserved both slots. A null
        // name leaves both slots zero, and later passes skip zero pairs.
        if (requestUri != null) {
            long elemId = trackingState.threadManager.enterInterceptionMethod("HTTP: " + requestUri, methodId, true);
            frames[frameCount] = methodId;
            frames[frameCount + 1] = elemId;
        }
    }

    // *** DECODED REQUEST TRACKING ***

    public void captureHeaderList(HttpAccessor contextAccessor, Object listenerRef, List headerList, int argCount) {
        // HTTP/1 path. It finds the first request among the first argCount decoded messages, names
        // it, and stores the state in the channel attribute. If the batch holds no request, it
        // restores the state stored earlier. Exactly one value is pushed in every case.
        TrackingState trackingState = threadState.get();

        Object restoredState = null;
        try {
            // An empty batch pushes null.
            if (argCount == 0) {
                return;
            }

            boolean anyRemoteActive = isRemoteTracking();
            boolean anyProfilerActive = recording || ServletProbe.capturing;

            if (!(anyRemoteActive || anyProfilerActive)) {
                return;
            }
            if (trackingState.activeState == null) {
                // Without an attribute reference nothing can be stored or restored, so null is
                // pushed.
                AtomicReference atomicLong = contextAccessor.getAttributeReference(listenerRef);

                if (atomicLong != null) {
                    Object linesOfInterest = null;
                    // Only the first request in the batch is used; if two requests are decoded at
                    // once, the second is not named here.
                    for (int idx = 0; idx < argCount; idx++) {
                        Object headerName = headerList.get(idx);
                        if (contextAccessor.isHttpRequest(headerName)) {
                            linesOfInterest = headerName;
                            break;
                        }
                    }

                    if (linesOfInterest != null) {
                        String requestUri = contextAccessor.getUri(linesOfInterest);
                        if (requestUri != null) {
                            // resolveRequestName enters the methods itself, so restoreFrames is
                            // needed only on the restore path below.
                            restoredState = resolveRequestName(contextAccessor, requestUri, linesOfInterest, trackingState, anyRemoteActive, recording, anyProfilerActive);
                            if (restoredState != null) {
                                atomicLong.set(restoredState);
                            }
                        }
                    } else {
                        // A batch without a request message reuses the state stored when the
                        // request was decoded. A null there leaves no state active.
                        restoredState = restoreState(trackingState, atomicLong);
                    }
                }
            }
        } finally {
            trackingState.push(restoredState);
        }
    }

    private Object restoreState(TrackingState trackingState, AtomicReference atomicLong) {
        Object restoredState;
        // Reads the stored state and re-enters its methods; the same value is returned for the
        // caller to push.
        restoredState = atomicLong.get();
        restoreFrames(trackingState, restoredState);
        return restoredState;
    }

    // *** SHARED RESOLVING APPARATUS ***

    private Object resolveRequestName(ResolverAccessor contextAccessor, String requestUri, Object rawStatus, TrackingState trackingState, boolean anyRemoteActive, boolean recording, boolean capturing) {
        // Builds the request state. It reads the tracking header, names the request from its URI
        // or from resolver scripts, enters one method per name, script call and remote call, and
        // collects (index, element id) pairs in frames. It returns an AsyncRequestPayload when
        // recording with a name, and otherwise the bare frames, which may be null. The recording
        // parameter hides the field of the same name.
        Object state = null;
        try {
            String targetName = null;
            Object httpRequestFrame = null;
            String javaScriptCall = null;
            RemoteCallSite keyInfo = null;
            // The header is read only when capturing or tracking remote calls. A value starting
            // with "J1:" is kept as a script call id; any other value is parsed as a
            // RemoteCallSite.
            if (capturing || anyRemoteActive) {
                httpRequestFrame = contextAccessor.getHeaders(rawStatus);
                String id = contextAccessor.getHeader(httpRequestFrame, args);
                if(id != null) {
                    if (id.startsWith("J1:")) {
                        javaScriptCall = id;
                    } else {
                        keyInfo = RemoteCallSite.fromRemoteString(id);
                    }
                }
            }
            // A script call needs capturing and a remote call needs remote tracking; otherwise the
            // header value is ignored.
            boolean remoteCallTracked = keyInfo != null && anyRemoteActive;
            boolean jScriptTracked = javaScriptCall != null && capturing;

            // frameCount counts pairs, and the array holds 2 * frameCount longs. Example:
            // capturing without scripts, with both a script call and a remote call, gives 3 pairs
            // and 6 slots: URI at 0-1, script call at 2-3, remote call at 4-5.
            int frameCount = 0;
            long[] frames = null;
            if (jScriptTracked) {
                frameCount++;
            }
            if (remoteCallTracked) {
                frameCount++;
            }
            // Offset of the next entry in frames
            int offset = 0;
            if (capturing || recording) {
                String[] scriptNames = ServletProbe.scriptNames;
                // Scripts name the request only in SCRIPT_GENERIC mode with at least one script
                // name; every other case uses the URI without its query.
                if(scriptNames != null && scriptNames.length != 0 && ServletProbe.resolveMode == SplitType.SCRIPT_GENERIC) {
                    RequestResolverScript[] scripts = contextAccessor.loadScripts(scriptNames);
                    // When loadScripts returns null, the URI fallback is used exactly as in the
                    // non-script branch.
                    if(scripts == null) {
                        targetName = stripQuery(requestUri);
                        if (capturing) {
                            frameCount++;
                            frames = new long[frameCount * 2];
                            offset = 2;
                            recordHttpMethod(targetName, 19, trackingState, frames, 0);
                        }
                    } else {
                        boolean resolved = false;
                        StringBuilder resultBuilder = null;
                        if (capturing) {
                            // One pair is reserved per script. A script that returns null or
                            // throws leaves its pair zero.
                            frameCount += scripts.length;
                            frames = new long[frameCount * 2];
                        }
                        for (int i = 0; i < scripts.length; i++) {
                            try {
                                RequestResolverScript script = scripts[i];
                                String methodName = script.getName(GlobalScriptContext.getInstance(), contextAccessor.createRequest(trackingState, rawStatus, httpRequestFrame, requestUri));
                                // resolved turns true once any script returns without throwing,
                                // even if it returns a null name.
                                resolved = true;
                                if (methodName != null) {
                                    if (capturing) {
                                        recordHttpMethod(methodName, 150 + i, trackingState, frames, offset);
                                        offset += 2;
                                    }
                                    // With several scripts the names are joined with tabs, so "a"
                                    // and "b" give "a\tb". A single script's name is used as is,
                                    // and a null from it leaves the request unnamed.
                                    if (scripts.length > 1) {
                                        if (resultBuilder == null) {
                                            resultBuilder = new StringBuilder(methodName);
                                        } else {
                                            resultBuilder.append('\t').append(methodName);
                                        }
                                    } else {
                                        targetName = methodName;
                                    }
                                }
                            } catch (Throwable t) {
                                // A failing script is skipped, and its stack trace is printed only
                                // when DEBUG_SPLITTING is on.
                                if (ServletProbe.DEBUG_SPLITTING) {
                                    t.printStackTrace();
                                }
                            }
                        }
                        if (resultBuilder != null) {
                            targetName = resultBuilder.toString();
                        } else if (!resolved && scripts.length > 0) {
                            targetName = stripQuery(requestUri);
                            if (capturing) {
                                Arrays.fill(frames, 0L); // reset the frames reserved for the scripts
                                // The URI pair takes slots 0-1, so later pairs start at 2. Unused
                                // slots stay zero and are skipped later.
                                offset = 2;
                                recordHttpMethod(targetName, 19, trackingState, frames, 0);
                            }
                        }
                    }
                } else {
                    targetName = stripQuery(requestUri);
                    if (capturing) {
                        frameCount++;
                        frames = new long[frameCount * 2];
                        offset = 2;
                        recordHttpMethod(targetName, 19, trackingState, frames, 0);
                    }
                }
            }
            if (jScriptTracked) {
                // The script call is entered with index 0, and its method id is stored as the
                // element id, matching the (index, element id) order in which restoreFrames
                // re-enters pairs.
                final long methodId = ProbeHandler.getJavaScriptMethodId(javaScriptCall);
                trackingState.threadManager.enterSpecialMethod(methodId, 0, true, true);
                if (frames == null) {
                    frames = new long[frameCount * 2];
                }
                frames[offset] = 0;
                frames[offset + 1] = methodId;
                offset += 2;
            }
            if (remoteCallTracked) {
                // The remote call pair uses index 4 and always comes last, so offset is not
                // advanced. Example: remote tracking alone gives frames of length 2, holding 4 and
                // the element id.
                long elemId = trackingState.threadManager.enterInterceptionMethod(keyInfo, 4, true);
                if (frames == null) {
                    frames = new long[frameCount * 2];
                }
                frames[offset] = 4;
                frames[offset + 1] = elemId;
            }

            // A payload is built only when recording and the request is named. queryString
            // receives the whole URI, query included, only with includeQueryString, and
            // AsyncRequestPayload keeps it as requestName.
            if (recording && targetName != null) {
                String queryString = null;
                if (ServletProbe.includeQueryString) {
                    queryString = requestUri;
                }
                AsyncRequestPayload payload = new AsyncRequestPayload(contextImpl, targetName, queryString, frames);
                trackingState.threadManager.fillAsyncNoStack(payload);
                state = payload;
            } else {
                // Without a payload the bare frames are the state, so exits and restores still
                // handle methods entered when only capturing or remote tracking.
                state = frames;
            }
        } catch (Throwable t) {
            // ignore
        }
        // Marking the state active here makes nested enter callbacks on this thread push null
        // instead of restoring another state.
        trackingState.activeState = state;
        return state;
    }

    public void exitAfterReset() {
        exitInterceptionMethods();
    }

    public void recordResponseMarker(HttpAccessor contextAccessor, Object context2, Object rawAccessObj) {
        // HTTP/1 response path. An HttpResponse sets the status on the channel's payload, and
        // either status 101 or the last content finishes it. The finished flag stops a second
        // finish, and payloadChecked avoids a second attribute lookup.
        if (rawAccessObj != null && context2 != null) {
            if (recording) {
                boolean finished = false;
                AsyncRequestPayload payload = null;
                boolean payloadChecked = false;
                if (contextAccessor.isHttpResponse(rawAccessObj)) {
                    payload = getRequestReference(contextAccessor, context2);
                    if (payload != null) {
                        int statusCode = contextAccessor.getStatusCode(rawAccessObj);
                        payload.setStatusCode(statusCode);
                        // A 101 response finishes the request at once; any other code waits for
                        // the last content, so a 200 is finished only when the final content
                        // passes.
                        finished = statusCode == 101;
                    }
                    payloadChecked = true;
                }
                if (finished || contextAccessor.isLastHttpContent(rawAccessObj)) {
                    if (!payloadChecked) {
                        payload = getRequestReference(contextAccessor, context2);
                    }
                    if (payload != null && !payload.finished) {
                        payload.finished = true;
                        finishAsyncRequest(payload);
                    }
                }
            }
        }
    }

    private static AsyncRequestPayload getRequestReference(ResolverAccessor resolverAccess, Object context2) {
        // Only an AsyncRequestPayload counts. A bare frames array, which is stored when not
        // recording or when the request is unnamed, and an empty reference both yield null.
        AtomicReference atomicLong = resolverAccess.getAttributeReference(context2);
        if (atomicLong != null) {
            Object reference = atomicLong.get();
            if (reference instanceof AsyncRequestPayload) {
                return (AsyncRequestPayload)reference;
            }
        }
        return null;
    }

    // *** COMPLETION HANDLING ***

    private void finishAsyncRequest(AsyncRequestPayload asyncRequestToFinish) {
        // Computes the elapsed async time and builds an event carrying the status category. It
        // adds requestName as the descriptor only when event recording is on, then adds the event
        // and the payload.
        ZendeNoThreadManager.calculateAsyncTime(asyncRequestToFinish);
        BaseProbeEvent event = (BaseProbeEvent)contextImpl.customEvent((ProbeThreadManager)null, (PayloadInfo)asyncRequestToFinish, asyncRequestToFinish.statusCode, (Object)null);
        if (eventRecording && asyncRequestToFinish.requestName != null) {
            // If event recording is on add the full request to the event
            event.withDescriptor(contextImpl, asyncRequestToFinish.requestName);
        }
        contextImpl.addEvent(event);
        contextImpl.addPayloadInfo(asyncRequestToFinish);
    }

    public void startCapture(HttpAccessor contextAccessor, Object context2) {
        // Restores the state stored on the channel attribute so that this thread's work counts
        // toward that request. Null is pushed when a state is already active or no attribute
        // exists.
        TrackingState trackingState = threadState.get();

        Object restoredState = null;
        try {
            if (trackingState.activeState != null) {
                return; // Already inside a running method, no async
            }

            AtomicReference atomicLong = contextAccessor.getAttributeReference(context2);
            if (atomicLong != null) {
                restoredState = restoreState(trackingState, atomicLong);
            }
        } finally {
            trackingState.push(restoredState);
        }
    }

    public void exitAfterFinish() {
        exitInterceptionMethods();
    }

    private void restoreFrames(TrackingState trackingState, Object restoredValue) {
        // Re-enters, in order, every pair with a non-zero element id, then makes the value active
        // even if it is null or of another type. Example: {19, e1, 4, e2} enters e1 with index 19,
        // then e2 with index 4.
        long[] frames = null;

        if (restoredValue instanceof long[]) {
            frames = (long[])restoredValue;
        } else if (restoredValue instanceof AsyncRequestPayload) {
            frames = ((AsyncRequestPayload)restoredValue).frames;
        }
        if (frames != null) {
            int l = frames.length;
            for (int idx = 0; idx < l; idx += 2) {
                int index = (int)frames[idx];
                long elemId = frames[idx + 1];
                if (elemId != 0) {
                    trackingState.threadManager.enterSpecialMethod(elemId, index, false, false);
                }
            }
        }
        trackingState.activeState = restoredValue;
    }

    private void exitInterceptionMethods() {
        // Pops one value. Only a non-null value clears the active state, so a null pushed by a
        // nested or untracked enter keeps the outer state active.
        TrackingState trackingState = threadState.get();
        Object restoredState = trackingState.pop();

        long[] longs = null;
        if (restoredState instanceof long[]) {
            longs = (long[])restoredState;
        } else if (restoredState instanceof AsyncRequestPayload) {
            longs = ((AsyncRequestPayload)restoredState).frames;
        }
        if (restoredState != null) {
            trackingState.activeState = null;
        }

        if (longs != null) {
            // Walks the pairs from last to first, so methods exit in reverse order of entry.
            // Example: length 4 gives i = 2, exiting longs[3], then i = 0, exiting longs[1]; zero
            // ids are skipped.
            for (int i = longs.length - 1 - 1; i >= 0; i -= 2) {
                long elemId = longs[i + 1];
                if (elemId != 0) {
                    trackingState.threadManager.exitInterceptionMethod(elemId, null);
                }
            }
        }
    }

    public void restoreAsync(Object restoredValue) {
        // Restores a state carried to this thread directly. If a state is already active, null is
        // pushed so the matching exit leaves that state in place.
        TrackingState trackingState = threadState.get();
        if (trackingState.activeState == null) {
            restoreFrames(trackingState, restoredValue);
        } else {
            restoredValue = null;
        }
        trackingState.push(restoredValue);
    }

    public void exitAfterFlush() {
        exitInterceptionMethods();
    }

    /**
     * Recorded request. The name goes to the base class, requestName keeps the queryString
     * argument (the full URI or null), frames holds the entered pairs, statusCode holds a
     * category, and finished stops recordResponseMarker from finishing twice.
     */
    static class AsyncRequestPayload extends BasePayloadInfo {
        final String requestName;
        final long[] frames;
        public int statusCode = 0;
        public boolean finished = false;

        public AsyncRequestPayload(InterceptorContext context, String method, String queryString, long[] methods) {
            super(context, method);
            this.requestName = queryString;
            this.frames = methods;
        }

        @Override
        public int getType() {
            return -4;
        }

        public void setStatusCode(int statusCode) {
            // Maps the HTTP code to a category: 404 gives 3, any other code from 400 up gives 1,
            // and everything else gives 0. Example: 500 gives 1 and 302 gives 0.
            if (statusCode == 404) {
                this.statusCode = 3;
            } else if (statusCode >= 400) {
                this.statusCode = 1;
            } else {
                this.statusCode = 0;
            }
        }
    }
}
