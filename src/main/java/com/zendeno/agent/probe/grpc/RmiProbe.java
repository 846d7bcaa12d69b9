/*
 * Intercepts the JDK's RMI transport and reference classes so that splitting data and call sites
 * can travel inside RMI streams, and records client and server call payloads. Each thread has a
 * bounded stack of up to three entries. Client calls push a CallInfo in beforeCall; setConnection,
 * consumeTrackingUpdate and writeCallSite work on the top entry, and afterCall pops it. Incoming
 * calls push an InterceptionInfo in handleIncomingCall; recordMethod, setException and enterCall
 * fill it, and afterInterception pops it and reports through the Handler. Private fields of
 * StreamRemoteCall and TCPConnection are resolved once by reflection, and the probe's own stream
 * classes are put in place of the call's streams.
 */
package com.zendeno.agent.probe.grpc;

import com.zendeno.agent.Agent;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.RuntimeSupportHolder;
import com.zendeno.agent.SplitDispatcher;
import com.zendeno.agent.ThreadLocalFactory;
import com.zendeno.agent.probe.InterceptorProbeBase;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.classloading.ClassDefineException;
import com.zendeno.agent.probe.classloading.ClassLoading;
import com.zendeno.agent.probe.classloading.ProbeState;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.context.ProbeErrorLogger;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.RemoteCallSite;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.collections.BoundedList;
import com.zendeno.agent.util.ReflectionUtil;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PushbackInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.rmi.MarshalException;
import java.rmi.Remote;

import sun.rmi.transport.Connection;
import sun.rmi.transport.ZendeNoConnectionInputStream;
import sun.rmi.transport.ZendeNoConnectionOutputStream;
import sun.rmi.transport.StreamRemoteCall;
import sun.rmi.transport.tcp.TCPConnection;

/**
 * The RMI probe.
 */

public class RmiProbe extends InterceptorProbeBase {

    /**
     * Passed as probeId to the probe's stream classes when the no-argument constructor is used.
     */
    private static final int DEFAULT_SITE_ID = -24;
    public static final int PROBE_TYPE_ID = -259487595;
    /**
     * Index of the client group in the telemetry, in the event type names and in
     * isAnnotatePayload; TYPE_SERVER is the server index.
     */
    private static final int TYPE_CLIENT = 0;
    private static final int TYPE_SERVER = 1;
    /**
     * Class names are in JVM internal form, with slashes, to match the method descriptors in
     * getInterceptionMethods.
     */
    private static final String STREAM_REMOTE_CALL_CLASS = "sun/rmi/transport/StreamRemoteCall";
    public static final String UNICAST_REF_CLASS = "sun/rmi/server/UnicastRef";
    private static final String UNICAST_SERVER_REF_CLASS = "sun/rmi/server/UnicastServerRef";
    private static final String TCP_CONNECTION_CLASS = "sun/rmi/transport/tcp/TCPConnection";

    public static final String INVOKE_METHOD = "invoke";
    public static final String CLIENT_CALLS_TELEMETRY = "Client Calls";
    public static final String SERVER_CALLS_TELEMETRY = "Server Calls";
    public static final String AVERAGE_CLIENT_DURATION = "Average Client Call Duration";
    public static final String AVERAGE_SERVER_DURATION = "Average Server Call Duration";
    public static final String CLIENT_CALL_TYPE = "Client Call";
    public static final String SERVER_CALL_TYPE = "Server Call";

    /**
     * The anonymous initializer gives each thread its own ThreadState bound to this probe;
     * initialValue just delegates to newState.
     */
    private final ThreadLocal<ThreadState> threadState = RuntimeSupportHolder.getInstance().createThreadLocal(new ThreadLocalFactory.ThreadLocalInitializer() {
        public ThreadState newState() {
            return new ThreadState(RmiProbe.this);
        }

        public Object initialValue() {
            return newState();
        }
    });
    /**
     * Both record flags stay false until setConfiguration receives an RmiProbeSettings, so no
     * payloads are created before then.
     */
    private boolean recordClient = false;
    private boolean recordServer = false;
    private boolean split = true;
    private SplitType splitType = RmiProbeSettings.DEFAULT_SPLIT_TYPE;
    /**
     * Receives the enter and exit of server-side interceptions; the no-argument constructor
     * installs DefaultHandler.
     */
    private final Handler handler;
    private final int probeId;

    public RmiProbe() {
        super(true);
        handler = new DefaultHandler();
        probeId = DEFAULT_SITE_ID;
    }

    public RmiProbe(Handler handler, int probeId) {
        super(false);
        this.handler = handler;
        this.probeId = probeId;
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // Each entry gives the owning class, the method, its JVM descriptor, a flag value, the
        // probe method it is routed to and the parameter indices handed over on entry.
        return new InterceptionDefinition[] {
            new InterceptionDefinition(STREAM_REMOTE_CALL_CLASS, "<init>", "(Lsun/rmi/transport/Connection;Ljava/rmi/server/ObjID;IJ)V", 6144L).setTargetMethodName("init").setEnterParameterIndices(new int[]{0, 2}),
            new InterceptionDefinition(STREAM_REMOTE_CALL_CLASS, "getOutputStream", "(Z)Ljava/io/ObjectOutput;", 34359744512L).setTargetMethodName("getOutputStream").setEnterParameterIndices(new int[]{0}),
            new InterceptionDefinition(STREAM_REMOTE_CALL_CLASS, "getInputStream", "()Ljava/io/ObjectInput;", 34359744512L).setTargetMethodName("getInputStream"),
            new InterceptionDefinition(STREAM_REMOTE_CALL_CLASS, "releaseInputStream", "()V", 34359744514L).setTargetMethodName("releaseInputStream"),
            new InterceptionDefinition(STREAM_REMOTE_CALL_CLASS, "executeCall", "()V", 34359744512L).setTargetMethodName("executeCall"),
            new InterceptionDefinition(UNICAST_REF_CLASS, INVOKE_METHOD, "(Ljava/rmi/Remote;Ljava/lang/reflect/Method;[Ljava/lang/Object;J)Ljava/lang/Object;", 16642L).setTargetMethodName(INVOKE_METHOD).setEnterParameterIndices(new int[]{0, 1}),
            new InterceptionDefinition(UNICAST_SERVER_REF_CLASS, "dispatch", "(Ljava/rmi/Remote;Ljava/rmi/server/RemoteCall;)V", 16640L).setTargetMethodName("dispatch").setEnterParameterIndices(new int[]{0, 1}),
            new InterceptionDefinition(TCP_CONNECTION_CLASS, "getInputStream", "()Ljava/io/InputStream;", 34359744512L).setTargetMethodName("tcpGetInputStream"),
            new InterceptionDefinition(UNICAST_SERVER_REF_CLASS, "logCall", "(Ljava/rmi/Remote;Ljava/lang/Object;)V", 6144L).setTargetMethodName("logCall").setEnterParameterIndices(new int[]{1}),
            new InterceptionDefinition(UNICAST_SERVER_REF_CLASS, "logCallException", "(Ljava/lang/Throwable;)V", 6144L).setTargetMethodName("logCallException").setEnterParameterIndices(new int[]{0}),
        };
    }

    @Override
    public ProbeMetaData getMetaData() {
        // Declares payloads, events and telemetry for the probe; the four telemetry entries are
        // keyed by the TYPE_CLIENT and TYPE_SERVER indices.
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("RMI").payload(true).events(true).telemetry(true);
        metaData.addCountTelemetry(CLIENT_CALLS_TELEMETRY, new int[]{TYPE_CLIENT}, "cc", true);
        metaData.addCountTelemetry(SERVER_CALLS_TELEMETRY, new int[]{TYPE_SERVER}, "sc", true);
        metaData.addAverageDurationTelemetry(AVERAGE_CLIENT_DURATION, new int[]{TYPE_CLIENT}, "cd", false);
        metaData.addAverageDurationTelemetry(AVERAGE_SERVER_DURATION, new int[]{TYPE_SERVER}, "sd", false);
        // The names are passed in TYPE_CLIENT, TYPE_SERVER order, and beforeCall and
        // DefaultHandler use them as payload description prefixes.
        metaData.customTypeNames(CLIENT_CALL_TYPE, SERVER_CALL_TYPE);
        metaData.formatPayloadOperation(true);
        return metaData;
    }

    /**
     * Stores the throwable only on an active InterceptionInfo at the top of the stack; an empty
     * stack, a CallInfo on top or an inactive interception is ignored.
     */
    public void setException(Throwable throwable) {
        BoundedList<Object> stack = getState().stack;
        if (!stack.isEmpty() && stack.peek() instanceof InterceptionInfo) {
            InterceptionInfo info = (InterceptionInfo) stack.peek();
            if (info.active) {
                info.exception = throwable;
            }
        }
    }

    /**
     * enterCall calls handler.onEnter only when info.method is set, so the method must be recorded
     * here before enterCall runs for a server payload to be created.
     */
    public void recordMethod(Object o) {
        if (!(o instanceof Method)) {
            return;
        }
        BoundedList<Object> stack = getState().stack;
        if (!stack.isEmpty() && stack.peek() instanceof InterceptionInfo) {
            InterceptionInfo info = (InterceptionInfo) stack.peek();
            if (info.active) {
                info.method = (Method) o;
            }
        }
    }

    public ThreadState getState() {
        return threadState.get();
    }

    /**
     * Works only when both TCPConnection fields were found and the connection is reusable. If the
     * connection has no input stream yet, a buffered stream over the socket input is created. Any
     * stream that is not a PushbackInputStream is wrapped and written back into the field.
     * Reflection failures are swallowed.
     */
    public void prepareTcpInputStream(Object connection) throws IOException {
        if (TcpFields.usable && ((TCPConnection) connection).isReusable()) {
            try {
                InputStream stream = (InputStream) TcpFields.in.get(connection);
                if (stream == null) {
                    stream = new BufferedInputStream(((Socket) TcpFields.socket.get(connection)).getInputStream());
                }
                // the connection input must allow unreading of data
                if (!(stream instanceof PushbackInputStream)) {
                    PushbackInputStream pushbackStream = new PushbackInputStream(stream);
                    TcpFields.in.set(connection, pushbackStream);
                }
            } catch (Throwable ignored) { }
        }
    }

    public static class ThreadState extends InterceptorProbeBase.ManagerHolder {
        /**
         * Holds CallInfo entries for client calls and InterceptionInfo entries for server calls;
         * capacity is three.
         */
        BoundedList<Object> stack = new BoundedList<>(3);

        public ThreadState(InterceptorProbeBase interceptorProbeBase) {
            super(interceptorProbeBase);
        }
    }

    /**
     * Resolved once at class initialisation; usable is true only if both fields were found, and
     * any lookup failure leaves it false.
     */
    static class TcpFields {
        static final boolean usable;
        static final Field in;
        static final Field socket;

        static {
            Field inField = null;
            Field socketField = null;
            try {
                Class connectionClass = Class.forName("sun.rmi.transport.tcp.TCPConnection");
                inField = ReflectionUtil.findField(connectionClass, "in").value;
                socketField = ReflectionUtil.findField(connectionClass, "socket").value;
            } catch (Throwable ignored) {

            }
            in = inField;
            socket = socketField;
            usable = (in != null) && (socket != null);
        }
    }

    /**
     * Like TcpFields, but usable requires all three StreamRemoteCall fields: in, out and conn.
     */
    static class StreamFields {
        static final boolean usable;
        static final Field input;
        static final Field output;
        static final Field connection;

        static {
            Field inField = null;
            Field outField = null;
            Field connField = null;
            try {
                Class remoteCallClass = Class.forName("sun.rmi.transport.StreamRemoteCall");
                inField = ReflectionUtil.findField(remoteCallClass, "in").value;
                outField = ReflectionUtil.findField(remoteCallClass, "out").value;
                connField = ReflectionUtil.findField(remoteCallClass, "conn").value;
            } catch (Throwable ignored) {

            }
            input = inField;
            output = outField;
            connection = connField;
            usable = (input != null) && (output != null) && (connection != null);
        }
    }

    /**
     * Each stream class is looked up by name first; if that throws, it is loaded from the agent
     * jar.
     */
    static class StreamClasses {
        static final Class outputStreamClass;
        static final Class inputStreamClass;
        static volatile boolean warned;

        static {
            Class streamClass;
            try {
                streamClass = Class.forName("sun.rmi.transport.ZendeNoConnectionOutputStream");
            } catch (Throwable ignore) {
                streamClass = ClassLoading.loadClassFromJar("sun.rmi.transport.ZendeNoConnectionOutputStream", Agent.getAgentPath(), null);
            }
            outputStreamClass = streamClass;
            try {
                streamClass = Class.forName("sun.rmi.transport.ZendeNoConnectionInputStream");
            } catch (Throwable ignore) {
                streamClass = ClassLoading.loadClassFromJar("sun.rmi.transport.ZendeNoConnectionInputStream", Agent.getAgentPath(), null);
            }
            inputStreamClass = streamClass;
        }

        /**
         * Logs once when either stream class is missing; the warned flag suppresses further
         * messages.
         */
        public static void verifyLoaded() {
            if (((outputStreamClass == null) || (inputStreamClass == null)) && !warned) {
                warned = true;
                ProbeErrorLogger.logMessage("custom rmi streams not loaded");
            }
        }
    }

    /**
     * Client-side entry. trackingUpdate is set by setConnection and cleared by
     * consumeTrackingUpdate. A non-zero callSite, set by writeCallSite, tells afterCall to exit
     * the call site.
     */
    public static class CallInfo  {
        Connection connection;
        boolean trackingUpdate;
        PayloadInfo2 event;
        public int callSite;
    }

    /**
     * Server-side entry. active means the incoming stream is the probe's input stream; a non-zero
     * interceptionId means an interception method was entered and must be exited in
     * afterInterception.
     */
    public static class InterceptionInfo {
        public boolean active;
        public long interceptionId;
        public long extraId;
        public Method method;
        public PayloadInfo2 payload;
        public Throwable exception;
    }

    /**
     * Timing and id are filled from the context in the constructor, so they reflect the moment the
     * payload object is created.
     */
    private static class PayloadInfo2 extends BasePayloadInfo {
        public PayloadInfo2(ProbeContext2 context, String description) {
            super(context, description);
            ProbeHandler.fillTimingAndId(context, this);
        }

        @Override
        public int getType() {
            return -32;
        }
    }

    /**
     * Callback to be called when a call is intercepted and it is decided that an interception method should be reported.
     */
    public interface Handler {
        void onEnter(ProbeThreadManager manager, InterceptionInfo info);
        void onExit(ProbeThreadManager manager, InterceptionInfo info);
    }

    /**
     * Tags the proxy class with kind 10. When that tag succeeds and the class has exactly one
     * interface besides Remote, that interface's name is reported. For example, interfaces Remote
     * and Greeter give count 1, so Greeter is reported; Greeter and Admin give count 2, so nothing
     * is reported.
     */
    public void beforeCall(Object proxy, Method method) {
        Class cls = proxy.getClass();
        if (contextImpl.getRecorderInfo().tagType(cls, 10)) {
           Class foundInterface = null;
            int count = 0;
            for (Class i : cls.getInterfaces()) {
                if (!i.getName().equals(Remote.class.getName())) {
                    foundInterface = i;
                    count++;
                }
            }
            if (count == 1) {
                contextImpl.getRecorderInfo().onTypeMatched(cls, foundInterface.getName(), 10);
            }
        }
        final CallInfo info = new CallInfo();
        if (contextImpl.isRecording() && recordClient) {
            info.event = new PayloadInfo2(contextImpl, metaData.getEventMetaData().getTypeName(TYPE_CLIENT) + methodName(method));
        }
        // The entry is pushed even without an event, so that afterCall's pop stays paired with
        // this push.
        getState().stack.push(info);
    }

    /**
     * Pops whatever is on top, but acts only on a CallInfo. The event may be null when client
     * recording was off.
     */
    public void afterCall() {
        final ThreadState threadState = getState();
        BoundedList<Object> stack = threadState.stack;
        if (!stack.isEmpty()) {
            Object o = stack.pop();
            if (o instanceof CallInfo) {
                CallInfo info = (CallInfo) o;
                if (info.callSite != 0) {
                    threadState.threadManager.exitCallSite();
                }
                recordPayload(threadState.threadManager, info.event);
            }
        }

    }

    /**
     * Tags the remote object's class with kind 11. The entry becomes active only if the call's
     * input stream is the probe's stream and handleNextCall returns normally; an IOException
     * leaves it inactive. It is pushed in every case so that afterInterception can pop it.
     */
    public void handleIncomingCall(final Object remote, Object remoteCall) {
        contextImpl.getRecorderInfo().tagType(remote.getClass(), 11);
        final InterceptionInfo info = new InterceptionInfo();
        if (remoteCall instanceof StreamRemoteCall) {
            StreamRemoteCall call = (StreamRemoteCall) remoteCall;
            try {
                StreamClasses.verifyLoaded();
                ObjectInput objectInput = call.getInputStream();
                if (objectInput instanceof ZendeNoConnectionInputStream) {
                    ZendeNoConnectionInputStream stream = (ZendeNoConnectionInputStream) objectInput;
                    stream.handleNextCall();
                    info.active = true;
                }
            } catch (IOException ignored) { }
        }
        getState().stack.push(info);
    }

    /**
     * onExit runs for every popped InterceptionInfo, active or not; the interception method is
     * exited only when enterCall actually entered one.
     */
    public void afterInterception() {
        final ThreadState state = getState();
        BoundedList<Object> stack = state.stack;
        if (!stack.isEmpty()) {
            Object o = stack.pop();
            if (o instanceof InterceptionInfo) {
                InterceptionInfo info = (InterceptionInfo) o;
                handler.onExit(state.threadManager, info);
                if (info.interceptionId != 0) {
                    state.threadManager.exitInterceptionMethod(info.interceptionId, null/*exception*/);
                }
            }
        }
    }

    @Override
    protected boolean isAnnotatePayload(final int methodIndex) {
        return methodIndex == TYPE_CLIENT;
    }

    public boolean isSplit() {
        return split;
    }

    public SplitType getSplitType() {
        return splitType;
    }

    /**
     * One-shot: the flag on the top CallInfo is cleared even when isRemoteTrackingUpdatePossible
     * returns false, so a second call returns false.
     */
    public boolean consumeTrackingUpdate() {
        boolean result = false;
        BoundedList<Object> stack = getState().stack;
        if (!stack.isEmpty() && stack.peek() instanceof CallInfo) {
            CallInfo info = (CallInfo) stack.peek();
            result = info.trackingUpdate && isRemoteTrackingUpdatePossible();
            info.trackingUpdate = false;
        }
        return result;
    }

    /**
     * Updates only a CallInfo on top; only a flags value of exactly -1 requests a tracking update.
     */
    public void setConnection(Connection connection, int flags) {
        BoundedList<Object> stack = getState().stack;
        if (!stack.isEmpty() && stack.peek() instanceof CallInfo) {
            CallInfo info = (CallInfo) stack.peek();
            info.connection = connection;
            info.trackingUpdate = flags == -1;
        }
    }

    /**
     * Installs the probe's output stream only when the fields resolved, the connection is reusable
     * and the call has no output stream yet, so an existing stream is never replaced. All failures
     * are swallowed.
     */
    public void wrapOutputStream(Object call, boolean returnValue) throws IOException {
        if (StreamFields.usable) {
            try {
                Connection conn = getConnection(call);
                if (conn != null) {
                    if ((DataOutput) StreamFields.output.get(call) == null) {
                        StreamClasses.verifyLoaded();
                        ZendeNoConnectionOutputStream out = new ZendeNoConnectionOutputStream(this, conn, returnValue, probeId);
                        StreamFields.output.set(call, out);
                    }
                }
            } catch (Throwable ignored) { }
        }
    }

    /**
     * Returns null, which callers treat as "skip", unless the TCPConnection fields were found and
     * the call's connection is reusable.
     */
    private Connection getConnection(Object call) throws IllegalAccessException {
        Connection conn = (Connection) StreamFields.connection.get(call);
        if (TcpFields.usable) {
            if (conn.isReusable()) {
                return conn;
            }
        }
        return null;
    }

    /**
     * Input counterpart of wrapOutputStream, with the same conditions; the stream is built from
     * the connection, this probe and probeId.
     */
    public void wrapInputStream(Object call) throws IOException {
        if (StreamFields.usable) {
            try {
                Connection conn = getConnection(call);
                if (conn != null) {
                    if ((DataInput) StreamFields.input.get(call) == null) {
                        StreamClasses.verifyLoaded();
                        ZendeNoConnectionInputStream in = new ZendeNoConnectionInputStream(conn, this, probeId);
                        StreamFields.input.set(call, in);
                    }
                }
            } catch (Throwable ignored) { }
        }
    }

    /**
     * Acts only on an active top InterceptionInfo. It reads splitting data from the probe's input
     * stream. A String enters an interception method of kind 2 when SplitDispatcher is enabled; a
     * RemoteCallSite enters kind 6 when remote tracking is on. The non-zero check stops a repeated
     * call from entering twice. Errors are swallowed.
     */
    public void enterCall(Object call) throws IOException {
        ThreadState state = getState();
        BoundedList<Object> stack = state.stack;
        if (!stack.isEmpty() && stack.peek() instanceof InterceptionInfo) {
            InterceptionInfo info = (InterceptionInfo) stack.peek();
            if (info.active && StreamFields.usable) {
                StreamClasses.verifyLoaded();
                try {
                    ObjectInput objectInput = (ObjectInput) StreamFields.input.get(call);
                    if (objectInput instanceof ZendeNoConnectionInputStream) {
                        ZendeNoConnectionInputStream profilerInputStream = (ZendeNoConnectionInputStream) objectInput;
                        Object splitting = profilerInputStream.readSplitting();
                        if (info.interceptionId == 0) {
                            if (splitting instanceof String) {
                                if (SplitDispatcher.enabled) {
                                    info.interceptionId = state.threadManager.enterInterceptionMethod((String) splitting, 2, true);
                                }
                            }
                            else if (splitting instanceof RemoteCallSite) {
                                if (isRemoteTracking()) {
                                    info.interceptionId = state.threadManager.enterInterceptionMethod((RemoteCallSite) splitting, 6, true);
                                }
                            }
                        }
                        if (info.method != null) {
                            handler.onEnter(state.threadManager, info);
                        }
                    }
                } catch (Throwable ignored) { }
            }
        }
    }

    /**
     * Writes the call site only when a CallInfo is on top and the call's output stream is the
     * probe's stream. The returned id drives the exitCallSite in afterCall. An IOException is
     * rethrown as a MarshalException inside a ClassDefineException.
     */
    public void writeCallSite(StreamRemoteCall call) throws IOException, ClassDefineException {
        ThreadState state = getState();
        BoundedList<Object> stack = state.stack;
        if (!stack.isEmpty() && stack.peek() instanceof CallInfo) {
            StreamClasses.verifyLoaded();
            ObjectOutput objectOutput = call.getOutputStream();
            if (objectOutput instanceof ZendeNoConnectionOutputStream) {
                ZendeNoConnectionOutputStream profilerOutputStream = (ZendeNoConnectionOutputStream) objectOutput;
                try {
                    ((CallInfo) stack.peek()).callSite = profilerOutputStream.writeAndEnterCallSite(state.threadManager);
                } catch (IOException e) {
                    throw new ClassDefineException(MarshalHelper.wrap(e));
                }
            }
        }
    }

    /**
     * For example, method hello declared in a class named Greeter in the default package yields
     * "Greeter.hello".
     */
    private String methodName(Method method) {
        return method.getDeclaringClass().getName() + "." + method.getName();
    }

    @Override
    public void setConfiguration(ProbeConfiguration configuration, ProbeState probeState, boolean loaded) {
        super.setConfiguration(configuration, probeState, loaded);
        if (configuration instanceof RmiProbeSettings) {
            RmiProbeSettings rmiSettings = (RmiProbeSettings) configuration;
            recordClient = rmiSettings.isRecordClient();
            recordServer = rmiSettings.isRecordServer();
            split = rmiSettings.isSplit();
            splitType = rmiSettings.getSplitType();
        }
    }

    static class MarshalHelper {
        static Exception wrap(Exception cause) {
            return new MarshalException("Error sending header", cause);
        }
    }

    /**
     * Creates a server payload on enter only when recording and recordServer are on; onExit
     * records whatever payload was created, which may be null.
     */
    public class DefaultHandler implements Handler {
        public void onEnter(ProbeThreadManager manager, InterceptionInfo info) {
            if (contextImpl.isRecording() && recordServer) {
                info.payload = new PayloadInfo2(contextImpl, metaData.getEventMetaData().getTypeName(TYPE_SERVER) + methodName(info.method));
            }
        }

        public void onExit(ProbeThreadManager manager, InterceptionInfo info) {
            recordPayload(manager, info.payload);
        }
    }

}
