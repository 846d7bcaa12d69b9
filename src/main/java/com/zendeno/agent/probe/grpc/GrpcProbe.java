/*
 * Instruments gRPC client and server calls. The interception definitions name the gRPC internals
 * to hook, and the public methods below take what those hooks pass in. On the client side,
 * beginAsyncSite creates an async site and a payload carried on the call's metadata,
 * attachRemoteId adds the site's remote string, and endAsyncCall records the payload when the
 * listener closes. On the server side, beginRemoteCall or startAsyncCall read a start key from
 * incoming metadata and keep an interception id in per-thread GrpcProbeState; endRemoteCall closes
 * it or wrapExecutor carries it to the application executor. Finished calls feed atomic counters
 * that fillTelemetryData drains once per period.
 */
package com.zendeno.agent.probe.grpc;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.RuntimeSupportHolder;
import com.zendeno.agent.ThreadLocalFactory;
import com.zendeno.agent.probe.CallSiteInfo;
import com.zendeno.agent.probe.InterceptorProbeBase;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.TelemetryFiller;
import com.zendeno.agent.probe.classloading.ProbeState;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.wrapper.PayloadAccess;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionCategory;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.ProbeContext;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.Unit;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Passes true to InterceptorProbeBase and implements TelemetryFiller, so its six counters become
 * the six custom telemetries declared in getMetaData.
 */
public class GrpcProbe extends InterceptorProbeBase implements TelemetryFiller {

    public static final String TAG_NAME = "x-ejt-grpc";

    /**
     * Call kinds stored in GrpcCallPayload.callKind, in the same order as the names given to
     * customTypeNames. recordCall turns a failed client call (0) into 2 and any other failed call
     * into 3.
     */
    private static final int TYPE_CLIENT_CALL = 0;
    private static final int TYPE_SERVER_CALL = 1;
    private static final int TYPE_CLIENT_ERROR = 2;
    private static final int TYPE_SERVER_ERROR = 3;

    public static final String CLIENT_ERRORS_LABEL = "Client Errors";
    public static final String SERVER_ERRORS_LABEL = "Server Errors";
    public static final String CLIENT_ERROR_LABEL = "Client Error";
    public static final String SERVER_ERROR_LABEL = "Server Error";

    /**
     * Each thread gets its own GrpcProbeState, created on its first get. An id stored by
     * beginRemoteCall or startAsyncCall is therefore seen only by later calls on the same thread,
     * which is why wrapExecutor captures it before work moves to another thread.
     */
    private final ThreadLocal<GrpcProbeState> threadState = RuntimeSupportHolder.getInstance().createThreadLocal(new ThreadLocalFactory.ThreadLocalInitializer() {
        public GrpcProbeState createInitialValue() {
            return new GrpcProbeState(GrpcProbe.this);
        }

        public Object initialValue() {
            return createInitialValue();
        }
    });

    /**
     * Set only by setConfiguration from a GrpcProbeConfig, and false until then. clientRecording
     * gates payload creation in beginAsyncSite and serverRecording gates it in startAsyncCall.
     */
    private boolean clientRecording = false;
    private boolean serverRecording = false;

    /**
     * Totals since the last fillTelemetryData. Successful calls add to the count and the duration,
     * while failed calls add only to the error count, so the averages cover successful calls only.
     */
    private final AtomicLong clientCallCount = new AtomicLong();
    private final AtomicLong clientDurationTotal = new AtomicLong();
    private final AtomicLong clientErrorCount = new AtomicLong();
    private final AtomicLong serverCallCount = new AtomicLong();
    private final AtomicLong serverErrorCount = new AtomicLong();
    private final AtomicLong serverDurationTotal = new AtomicLong();

    public GrpcProbe() {
        super(true);
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        return new InterceptionDefinition[] {
            new InterceptionDefinition("io/grpc/internal/ClientCallImpl", "start", "(Lio/grpc/ClientCall$Listener;Lio/grpc/Metadata;)V",
                6144L)
                .setFilter(InterceptionCategory.GRPC).setTargetMethodName("startClientMetadata").setEnterParameterIndices(new int[] { 1 }).setFilterIndex(1),
            new InterceptionDefinition("io/grpc/internal/ClientCallImpl", "start", "(Lio/grpc/ClientCall$Listener;Lio/grpc/Metadata;)V",
                34359744512L)
                .setFilter(InterceptionCategory.GRPC).setTargetMethodName("startClientListener").setEnterParameterIndices(new int[] { 0 }).setFilterIndex(0),
            new InterceptionDefinition(GrpcAccessor.CLIENT_CALL_LISTENER_CLASS, "onClose", "(Lio/grpc/Status;Lio/grpc/Metadata;)V",
                34359744512L)
                .setTargetMethodName("close").setFilter(InterceptionCategory.GRPC).setEnterParameterIndices(new int[] { 0 }),
            new InterceptionDefinition("io.grpc.internal.ServerImpl$ServerTransportListenerImpl", "streamCreated", "(Lio/grpc/internal/ServerStream;Ljava/lang/String;Lio/grpc/Metadata;)V",
                6144L)
                .setTargetMethodName("server").setEnterParameterIndices(new int[] { 0, 1, 2 }).setFilterIndex(0).setFilter(InterceptionCategory.GRPC),
            new InterceptionDefinition("io.grpc.internal.ServerImpl$JumpToApplicationThreadServerStreamListener", "<init>", "(Ljava/util/concurrent/Executor;Ljava/util/concurrent/Executor;Lio/grpc/internal/ServerStream;Lio/grpc/Context$CancellableContext;Lio/perfmark/Tag;)V",
                6144L)
                .setTargetMethodName("jumpInit").setEnterParameterIndices(new int[] { 0 }).setFilterIndex(0),

            new InterceptionDefinition("io.grpc.internal.ServerImpl$JumpToApplicationThreadServerStreamListener", "<init>", "(Ljava/util/concurrent/Executor;Ljava/util/concurrent/Executor;Lio/grpc/internal/ServerStream;Lio/grpc/Context$CancellableContext;)V",
                6144L)
                .setTargetMethodName("jumpInit").setEnterParameterIndices(new int[] { 0 }).setFilterIndex(0),

            new InterceptionDefinition(GrpcAccessor.SERVER_STREAM_CLASS, "close", "(Lio/grpc/Status;Lio/grpc/Metadata;)V",
                34359744512L)
                .setTargetMethodName("close").setFilter(InterceptionCategory.GRPC).setEnterParameterIndices(new int[] { 0 }),
            new InterceptionDefinition("io.grpc.internal.ServerImpl$ServerTransportListenerImpl", "startWrappedCall", "(Ljava/lang/String;Lio/grpc/internal/ServerImpl$ServerTransportListenerImpl$ServerCallParameters;Lio/grpc/Metadata;)Lio/grpc/internal/ServerStreamListener;",
                16640L)
                .setTargetMethodName("startWrappedCall").setEnterParameterIndices(new int[] { 2 }).setFilter(InterceptionCategory.GRPC),

            new InterceptionDefinition("io.grpc.internal.ServerImpl$ServerTransportListenerImpl", "startWrappedCall", "(Ljava/lang/String;Lio/grpc/ServerMethodDefinition;Lio/grpc/internal/ServerStream;Lio/grpc/Metadata;Lio/grpc/Context$CancellableContext;Lio/perfmark/Tag;)Lio/grpc/internal/ServerStreamListener;",
                16640L)
                .setTargetMethodName("startWrappedCall").setEnterParameterIndices(new int[] { 3 }).setFilter(InterceptionCategory.GRPC),

            new InterceptionDefinition("io.grpc.internal.ServerImpl$ServerTransportListenerImpl", "startWrappedCall", "(Ljava/lang/String;Lio/grpc/ServerMethodDefinition;Lio/grpc/internal/ServerStream;Lio/grpc/Metadata;Lio/grpc/Context$CancellableContext;)Lio/grpc/internal/ServerStreamListener;",
                16640L)
                .setTargetMethodName("startWrappedCall").setEnterParameterIndices(new int[] { 3 }).setFilter(InterceptionCategory.GRPC),
        };
    }

    /**
     * Does nothing without metadata or when remote tracking is off. If the accessor finds a start
     * key, it enters an interception method on this thread's manager and keeps the returned id for
     * endRemoteCall or wrapExecutor. A second call before either of them overwrites the stored id.
     */
    public void beginRemoteCall(GrpcAccessor accessor, Object metaData) {
        if (metaData == null || !isRemoteTracking())
            return;

        String startKey = accessor.getStartKey(metaData);
        if (startKey != null) {
            GrpcProbeState state = currentState();
            state.interceptionId = state.threadManager.enterInterceptionMethod(startKey, 11, true);
        }
    }

    /**
     * Clears the id before exiting, so a repeated call on the same thread does nothing. If
     * wrapExecutor has already taken the id, it is zero here and nothing is exited.
     */
    public void endRemoteCall() {
        GrpcProbeState state = currentState();
        long interceptionId = state.interceptionId;
        if (interceptionId != 0L) {
            state.interceptionId = 0L;
            state.threadManager.exitInterceptionMethod(interceptionId, null);
        }
    }

    /**
     * Takes the pending id from this thread and clears it even when the executor is null, so the
     * id is handed off at most once. The executor comes back unchanged when there is nothing to
     * pass on. Otherwise, each submitted runnable enters that id on the thread that runs it and
     * exits it in finally, so the scope also closes when the task throws.
     */
    public Object wrapExecutor(final Executor executor) {
        GrpcProbeState state = currentState();
        final long interceptionId = state.interceptionId;
        state.interceptionId = 0L;

        if (executor == null || interceptionId == 0L)
            return executor;

        return new Executor() {

            @Override
            public void execute(final Runnable runnable) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ZendeNoThreadManager manager = ZendeNoThreadManager.getZendeNoThreadManager();
                        manager.enterSpecialMethod(interceptionId, 11, false, true);
                        try {
                            runnable.run();
                        } finally {
                            manager.exitInterceptionMethod(interceptionId, null);
                        }
                    }
                });
            }
            
        };
    }

    /**
     * Runs two independent steps. First, if the metadata yields a start key and remote tracking
     * can be updated, it stores a looked-up interception method id (looked up, not entered) in
     * this thread's state. Second, if overall and server recording are both on and a call name is
     * given, it builds a server payload and lets the accessor swap the stream for one that carries
     * it. The caller must use the returned stream.
     */
    public Object startAsyncCall(GrpcAccessor accessor, Object serverStream, String callName, Object startKey) {
        GrpcProbeState state = null;
        if (startKey != null && isRemoteTrackingUpdatePossible()) {
            String key = accessor.getStartKey(startKey);
            if (key != null) {
                state = currentState();
                state.interceptionId = ProbeHandler.getInterceptionMethodId(key, 11);
            }
        }

        if (recording && serverRecording && callName != null) {
            ZendeNoThreadManager manager;
            // state is non-null only when a key was found in the first step, so the manager comes
            // from this thread's state in that case and from the static lookup otherwise.
            if (state != null) {
                manager = (ZendeNoThreadManager)state.threadManager;
            } else {
                manager = ZendeNoThreadManager.getZendeNoThreadManager();
            }

            // Server payloads are filled without a stack and without a call site. Client payloads
            // instead go through fillAsync with the site from beginAsyncSite.
            GrpcCallPayload payload = new GrpcCallPayload(callName, TYPE_SERVER_CALL);
            manager.fillAsyncNoStack(payload);
            serverStream = accessor.attachPayload(serverStream, payload);
        }
        return serverStream;
    }

    /**
     * Computes the async time first so that getTime(4) reflects it. Example: a successful client
     * call with 1500 in getTime(4) adds 1500 to clientDurationTotal and 1 to clientCallCount, and
     * its payload is added. A failed one only increments clientErrorCount, its payload is not
     * added, and with event recording it becomes a type 2 event described as "name (message)". Any
     * kind other than 0 is counted as server.
     */
    private void recordCall(GrpcCallPayload payload, String errorMessage) {
        ZendeNoThreadManager.calculateAsyncTime(payload);

        int eventType = payload.callKind;
        String eventDescription = payload.callName;
        if (errorMessage == null) {
            if (eventType == TYPE_CLIENT_CALL) {
                clientDurationTotal.addAndGet(payload.getTime(4));
                clientCallCount.incrementAndGet();
            } else {
                serverDurationTotal.addAndGet(payload.getTime(4));
                serverCallCount.incrementAndGet();
            }
            contextImpl.addPayload(payload);
        } else {
            if (eventType == TYPE_CLIENT_CALL) {
                clientErrorCount.incrementAndGet();
                eventType = TYPE_CLIENT_ERROR;
            } else {
                serverErrorCount.incrementAndGet();
                eventType = TYPE_SERVER_ERROR;
            }
            // The message is only needed for the event description, so it is appended only when
            // events are recorded.
            if (eventRecording) {
                eventDescription = eventDescription + " (" + errorMessage + ')';
            }
        }

        if (eventRecording) {
            // Successful calls also produce an event, typed with their original kind 0 or 1.
            BaseProbeEvent event = (BaseProbeEvent)contextImpl.customEvent((ProbeThreadManager)null, payload, eventType, (Object)null);
            event.withDescriptor(contextImpl, eventDescription);
            contextImpl.addEvent(event);
        }
    }

    /**
     * The listener must implement PayloadAccess because the cast is unchecked. A null payload
     * means no payload was attached, for example when client recording was off or no request key
     * was found. A null response key from the status means the call succeeded.
     */
    public void endAsyncCall(GrpcAccessor accessor, Object clientCallListener, Object status) {
        if (recording) {
            GrpcCallPayload payload = (GrpcCallPayload)((PayloadAccess)clientCallListener).__ejt_getPayload();
            if (payload != null) {
                recordCall(payload, accessor.getResponseKey(status));
            }
        }
    }

    /**
     * Returns the metadata untouched unless remote tracking can be updated or client payloads are
     * recorded. With tracking, it creates an async site and stores it in this thread's state for
     * attachRemoteId. With payloads, it builds a client payload from the request key, fills it
     * against the site (null when tracking is off) and lets the accessor replace the metadata. The
     * caller must use the returned object.
     */
    public Object beginAsyncSite(GrpcAccessor accessor, Object clientCall, Object metaData) {
        boolean asyncEnabled = isRemoteTrackingUpdatePossible();
        boolean payloadEnabled = clientRecording && recording;

        if (!asyncEnabled && !payloadEnabled)
            return metaData;

        GrpcProbeState state = currentState();

        CallSiteInfo siteInfo = null;
        if (asyncEnabled) {
            siteInfo = state.threadManager.createAsyncSite(true, true, 131072);
            state.asyncSite = siteInfo;
        }

        if (payloadEnabled) {
            String methodDescription = accessor.getRequestKey(clientCall);
            if (methodDescription != null) {
                GrpcCallPayload payload = new GrpcCallPayload(methodDescription, TYPE_CLIENT_CALL);
                state.threadManager.fillAsync(siteInfo, payload, 131072);
                metaData = accessor.attachAsyncPayload(metaData, payload);
            }
        }
        return metaData;
    }

    /**
     * Meant to follow beginAsyncSite on the same thread, since it reads the site stored there.
     * When tracking is on and a site exists, the accessor attaches the site's remote string and
     * the replacement metadata is returned.
     */
    public Object attachRemoteId(GrpcAccessor accessor, Object metaData) {
        if (tracking) {
            GrpcProbeState state = currentState();
            CallSiteInfo siteInfo = state.asyncSite;
            if (siteInfo != null) {
                metaData = accessor.attachRemoteString(metaData, siteInfo.getRemoteStringInAgent());
            }
        }
        return metaData;
    }

    /**
     * Calls super first, then copies the two flags, but only from a GrpcProbeConfig. Any other
     * configuration type leaves them unchanged.
     */
    @Override
    public void setConfiguration(ProbeConfiguration configuration, ProbeState state, boolean firstCall) {
        super.setConfiguration(configuration, state, firstCall);
        if (configuration instanceof GrpcProbeConfig) {
            GrpcProbeConfig grpcConfig = (GrpcProbeConfig)configuration;

            clientRecording = grpcConfig.getClientRecording();
            serverRecording = grpcConfig.getServerRecording();
        }
    }

    /**
     * Turning recording off zeroes all six counters, so no old totals are reported once it
     * resumes. Turning it on leaves them as they are.
     */
    @Override
    public void setRecording(boolean recording, boolean tracking, boolean eventRecording) {
        super.setRecording(recording, tracking, eventRecording);
        if (!recording) {
            clientCallCount.set(0L);
            clientDurationTotal.set(0L);
            serverCallCount.set(0L);
            serverDurationTotal.set(0L);
            clientErrorCount.set(0L);
            serverErrorCount.set(0L);
        }
    }

    /**
     * Each counter is read and reset in one getAndSet step. Slots 0 to 5 follow the telemetry
     * order in getMetaData, so values needs at least six entries. An average slot gets
     * Long.MIN_VALUE when no call finished. Example: 4 client calls totalling 10000 give
     * values[0]=4 and values[1]=2500.
     */
    @Override
    public void fillTelemetryData(ProbeContext context, long[] values) {
        long callCount = clientCallCount.getAndSet(0L);
        long duration = clientDurationTotal.getAndSet(0L);
        long serverCallCount = this.serverCallCount.getAndSet(0L);
        long serverDuration = serverDurationTotal.getAndSet(0L);
        long clientErrorCount = this.clientErrorCount.getAndSet(0L);
        long serverErrorCount = this.serverErrorCount.getAndSet(0L);

        values[0] = callCount;
        if (callCount > 0L) {
            values[1] = duration / callCount;
        } else {
            values[1] = Long.MIN_VALUE;
        }
        values[2] = clientErrorCount;
        values[3] = serverCallCount;
        if (serverCallCount > 0L) {
            values[4] = serverDuration / serverCallCount;
        } else {
            values[4] = Long.MIN_VALUE;
        }
        values[5] = serverErrorCount;
    }

    @Override
    public ProbeMetaData getMetaData() {
        // Declares the six telemetries in the slot order that fillTelemetryData writes, and the
        // four type names in the order of the TYPE_ constants.
        MetaDataImpl metaData = (MetaDataImpl)ProbeMetaData.create("gRPC").payload(true).events(true).telemetry(true);
        metaData.addCustomTelemetry("Client Calls", Unit.PER_SECOND, 0, "cc", true);
        metaData.addCustomTelemetry("Average Client Call Duration", Unit.MICROSECONDS, 0, "cd", false);
        metaData.addCustomTelemetry("Client Errors", Unit.PER_SECOND, 0, "ce", true);
        metaData.addCustomTelemetry("Server Calls", Unit.PER_SECOND, 0, "sc", true);
        metaData.addCustomTelemetry("Average Server Call Duration", Unit.MICROSECONDS, 0, "sd", false);
        metaData.addCustomTelemetry("Server Errors", Unit.PER_SECOND, 0, "se", true);
        metaData.customTypeNames("Client Call", "Server Call", "Client Error", "Server Error");
        metaData.formatPayloadOperation(true);
        metaData.deferredOperations(true);
        metaData.async(true);
        return metaData;
    }

    private GrpcProbeState currentState() {
        return threadState.get();
    }

    /**
     * Per-thread handoff. asyncSite links beginAsyncSite to attachRemoteId, and interceptionId
     * links beginRemoteCall or startAsyncCall to endRemoteCall or wrapExecutor, with zero meaning
     * no id is pending.
     */
    public static class GrpcProbeState extends InterceptorProbeBase.ManagerHolder {
        public CallSiteInfo asyncSite;
        public long interceptionId;

        public GrpcProbeState(InterceptorProbeBase probe) {
            super(probe);
        }
    }

    /**
     * The descriptor text is the prefix for the kind plus the method description, for example
     * "Client Call: " plus the name for kind 0, and the server prefix for any other kind. callName
     * keeps the bare name for event descriptions.
     */
    public static class GrpcCallPayload extends BasePayloadInfo {

        public static final String CLIENT_PREFIX = "Client Call: ";
        public static final String SERVER_PREFIX = "Server Call: ";

        public final int callKind;
        public final String callName;

        public GrpcCallPayload(String methodDescription, int callKind) {
            super(ProbeHandler.getZendeNoDescriptor((callKind == TYPE_CLIENT_CALL ? CLIENT_PREFIX : SERVER_PREFIX) + methodDescription));
            this.callKind = callKind;
            this.callName = methodDescription;
        }

        @Override
        public int getType() {
            return -47;
        }
    }
}
