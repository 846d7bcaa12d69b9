package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.RuntimeSupportHolder;
import com.zendeno.agent.ThreadLocalFactory.ThreadLocalInitializer;
import com.zendeno.agent.probe.InterceptorProbeBase;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.EventKey;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.EventKind;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * The socket probe (-11). Sockets and socket channels are control objects named by their remote address; the streams
 * of a socket are linked to it, and reads and writes on them are events with their throughput. Called through PM11Callee.
 */
public class SocketInterceptor extends InterceptorProbeBase {
    private static final String SOCKET_CLASS = "java/net/Socket";
    private static final String SOCKET_INPUT_CLASS = "java/net/Socket$SocketInputStream";
    private static final String SOCKET_OUTPUT_CLASS = "java/net/Socket$SocketOutputStream";
    private static final String SOCKET_CHANNEL_CLASS = "sun/nio/ch/SocketChannelImpl";
    private static final String SERVER_SOCKET_CHANNEL_CLASS = "sun/nio/ch/ServerSocketChannelImpl";

    public static final int TYPE_SOCKET = 0;
    public static final int TYPE_CHANNEL = 1;

    public static final int KIND_READ = 0;
    public static final int KIND_WRITE = 1;

    public static final String OPEN_SOCKETS_GROUP = "Open Sockets";
    public static final String RECORDED_OPEN_SOCKETS_NAME = "Recorded Open Sockets";
    public static final String LOCAL_ADDRESS_KEY = "Local Address";
    public static final String SOCKET_OPENED_TYPE = "Socket opened";
    public static final String SOCKET_CLOSED_TYPE = "Socket closed";

    private final ThreadLocal<SocketProbeState> threadState = RuntimeSupportHolder.getInstance().createThreadLocal(new ThreadLocalInitializer<SocketProbeState>() {
        public SocketProbeState initialValue() {
            return new SocketProbeState(SocketInterceptor.this);
        }
    });

    public SocketInterceptor() {
        super(true);
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        return new InterceptionDefinition[]{
                new InterceptionDefinition(SOCKET_CLASS, "connect", "(Ljava/net/SocketAddress;I)V", 70656L)
                        .setTargetMethodName("connect"),
                new InterceptionDefinition("java/net/ServerSocket", "accept", "()Ljava/net/Socket;", 70656L)
                        .setTargetMethodName("accept"),
                new InterceptionDefinition(SOCKET_CLASS, "getInputStream", "()Ljava/io/InputStream;", 70656L)
                        .setTargetMethodName("getStream"),
                new InterceptionDefinition(SOCKET_CLASS, "getOutputStream", "()Ljava/io/OutputStream;", 70656L)
                        .setTargetMethodName("getStream"),
                new InterceptionDefinition(SOCKET_CLASS, "close", "()V", 70656L)
                        .setTargetMethodName("close"),
                new InterceptionDefinition(SOCKET_INPUT_CLASS, "read", "([BII)I", 34359803904L)
                        .setTargetMethodName("readBytes"),
                new InterceptionDefinition(SOCKET_OUTPUT_CLASS, "write", "([BII)V", 34359803904L)
                        .setTargetMethodName("writeBytes").setEnterParameterIndices(new int[]{2}),

                new InterceptionDefinition(SOCKET_CHANNEL_CLASS, "connect", "(Ljava/net/SocketAddress;)Z", 70656L)
                        .setTargetMethodName("channelConnect"),
                new InterceptionDefinition(SOCKET_CHANNEL_CLASS, "finishConnect", "()Z", 70656L)
                        .setTargetMethodName("channelConnect"),
                new InterceptionDefinition(SERVER_SOCKET_CHANNEL_CLASS, "accept", "()Ljava/nio/channels/SocketChannel;", 70656L)
                        .setTargetMethodName("channelAccept"),
                new InterceptionDefinition(SOCKET_CHANNEL_CLASS, "read", "(Ljava/nio/ByteBuffer;)I", 34359803904L)
                        .setTargetMethodName("channelRead"),
                new InterceptionDefinition(SOCKET_CHANNEL_CLASS, "write", "(Ljava/nio/ByteBuffer;)I", 34359803904L)
                        .setTargetMethodName("channelWrite"),
                new InterceptionDefinition(SOCKET_CHANNEL_CLASS, "implCloseSelectableChannel", "()V", 70656L)
                        .setTargetMethodName("close"),
        };
    }

    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl md = (MetaDataImpl) ProbeMetaData.create("Sockets").payload(true).events(true).telemetry(true).controlObjectView(true);

        md.openTypeName(SOCKET_OPENED_TYPE);
        md.closeTypeName(SOCKET_CLOSED_TYPE);
        md.customTypeNames("Read", "Write");
        md.customColors(0xFF00C400, 0xFF0000DC);

        md.getEventMetaData().setSubtypeLabels(new String[]{"Socket", "SocketChannel"});
        md.getEventMetaData().setKind(EventKind.THROUGHPUT);

        md.addAdditionalControlObjectData(LOCAL_ADDRESS_KEY, DataType.STRING, true);

        int[] readKinds = new int[]{KIND_READ};
        int[] writeKinds = new int[]{KIND_WRITE};
        md.startTelemetryGroup("Invocation Count");
        md.addCountTelemetry("Write Operations", writeKinds, "wo", false);
        md.addCountTelemetry("Read Operations", readKinds, "ro", false);

        md.startTelemetryGroup("Write Throughput", false, true);
        md.addThroughputTelemetry("Write Throughput", writeKinds, "wt", false, true);
        md.startTelemetryGroup("Read Throughput", false, true);
        md.addThroughputTelemetry("Read Throughput", readKinds, "rt", false, true);

        md.startTelemetryGroup(OPEN_SOCKETS_GROUP);
        md.addOpenControlObjectTelemetry(RECORDED_OPEN_SOCKETS_NAME, "os");
        md.addSumGroup("Read", readKinds);
        md.addSumGroup("Write", writeKinds);

        return md;
    }

    private SocketProbeState currentThreadState() {
        if (contextImpl.isRecording()) {
            SocketProbeState ts = threadState.get();
            if (!ts.zendenoThread) {
                return ts;
            }
        }
        return null;
    }

    private void openSocket(Object controlObject, int type, SocketAddress remote, SocketAddress local) {
        SocketProbeState ts = currentThreadState();
        if (ts != null && remote != null) {
            contextImpl.addEvent(contextImpl.openEventWithIndex(ts.threadManager, addressName(remote), controlObject, type,
                    new Object[]{local == null ? null : addressName(local)}));
        }
    }

    /**
     * A connected socket (exit of Socket.connect).
     */
    public void onConnect(Object self) {
        Socket socket = (Socket) self;
        openSocket(socket, TYPE_SOCKET, socket.getRemoteSocketAddress(), socket.getLocalSocketAddress());
    }

    /**
     * A socket that a server socket has accepted (exit of ServerSocket.accept).
     */
    public void onAccept(Object result, Object server) {
        if (result instanceof Socket) {
            Socket socket = (Socket) result;
            openSocket(socket, TYPE_SOCKET, socket.getRemoteSocketAddress(), ((ServerSocket) server).getLocalSocketAddress());
        }
    }

    /**
     * A socket channel whose connection is established (exit of connect or finishConnect).
     */
    public void onChannelConnect(boolean connected, Object self) throws Exception {
        if (connected) {
            SocketChannel channel = (SocketChannel) self;
            openSocket(channel, TYPE_CHANNEL, channel.getRemoteAddress(), channel.getLocalAddress());
        }
    }

    /**
     * A socket channel that a server socket channel has accepted, named with the local address of the server.
     */
    public void onChannelAccept(Object result, Object server) throws Exception {
        if (result instanceof SocketChannel) {
            openSocket(result, TYPE_CHANNEL, ((SocketChannel) result).getRemoteAddress(),
                    RuntimeSupportHolder.getInstance().getLocalSocketAddress((ServerSocketChannel) server));
        }
    }

    /**
     * The input or output stream of a socket: its reads and writes go to the socket's control object.
     */
    public void linkStream(Object stream, Object socket) {
        if (stream != null && currentThreadState() != null) {
            contextImpl.linkControlObjects(stream, socket, true, false);
        }
    }

    public void onClose(Object self) {
        SocketProbeState ts = currentThreadState();
        if (ts != null) {
            ProbeEvent event = contextImpl.closeEvent(ts.threadManager, self);
            if (event.getControlObjectId() != 0) {
                contextImpl.addEvent(event);
            }
        }
    }

    private void beginPayload(Object self, int kind) {
        SocketProbeState ts = currentThreadState();
        if (ts != null) {
            Object controlObject = contextImpl.getEventDescriptor(ts.threadManager, self, kind, true);
            if (controlObject != null) {
                ts.payload = new SocketPayload(controlObject);
                ProbeHandler.fillTimingAndId(contextImpl, ts.payload);
            }
        }
    }

    private void emitPayloadEvent(Object self, int kind, int throughput) {
        SocketProbeState ts = currentThreadState();
        if (ts != null) {
            BasePayloadInfo payload = ts.payload;
            if (payload != null) {
                ts.payload = null;
                if (throughput <= 0) {
                    return;
                }
                contextImpl.recordPayload(ts.threadManager, payload.calculateTime(contextImpl));
                BaseProbeEvent event = (BaseProbeEvent) contextImpl.customEvent(ts.threadManager, payload, kind, self);
                event.withThroughput(throughput);
                contextImpl.addEvent(event);
            }
        }
    }

    public void beginRead(Object self) {
        beginPayload(self, KIND_READ);
    }

    public void endRead(int read, Object self) {
        emitPayloadEvent(self, KIND_READ, read);
    }

    public void beginWrite(Object self) {
        beginPayload(self, KIND_WRITE);
    }

    public void endWrite(Object self, int length) {
        emitPayloadEvent(self, KIND_WRITE, length);
    }

    public void clearPending() {
        SocketProbeState ts = currentThreadState();
        if (ts != null) {
            ts.payload = null;
        }
    }

    private static String addressName(SocketAddress address) {
        if (address instanceof InetSocketAddress) {
            InetSocketAddress inetAddress = (InetSocketAddress) address;
            return inetAddress.getHostString() + ":" + inetAddress.getPort();
        }
        return String.valueOf(address);
    }

    /**
     * Names a socket that was opened before recording started by its remote address.
     */
    @Override
    public EventKey.EventCreator getOpenEventCreator() {
        return new EventKey.EventCreator() {
            @Override
            public ProbeEvent createEvent(Object o, ControlObjectInfo cid) {
                SocketAddress remote = null;
                try {
                    if (o instanceof Socket) {
                        cid.setType(TYPE_SOCKET);
                        remote = ((Socket) o).getRemoteSocketAddress();
                    } else if (o instanceof SocketChannel) {
                        cid.setType(TYPE_CHANNEL);
                        remote = ((SocketChannel) o).getRemoteAddress();
                    }
                } catch (Throwable e) {
                    // not connected or closed
                }
                return contextImpl.openEvent(remote == null ? NO_CREATION_INFO_AVAILABLE : addressName(remote), cid);
            }
        };
    }

    private static class SocketProbeState extends ManagerHolder {
        BasePayloadInfo payload;
        boolean zendenoThread = Thread.currentThread().getName().startsWith("_zendeno"); //$NON-NLS-1$

        private SocketProbeState(InterceptorProbeBase probe) {
            super(probe);
        }
    }

    private static class SocketPayload extends BasePayloadInfo {

        private SocketPayload(Object controlObject) {
            super(controlObject);
        }

        @Override
        public int getType() {
            return -11;
        }
    }
}
