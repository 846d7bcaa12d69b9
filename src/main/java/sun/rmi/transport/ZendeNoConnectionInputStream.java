/*
 * Wraps an RMI connection's input so that an incoming call can be tagged before it is dispatched.
 * The expected order is handleNextCall(), then the readInt() that returns the call's op, then
 * readSplitting(). If that op equals opReplacement, readSplitting() answers the sender's
 * ZendeNoConnectionOutputStream with a handshake and reads back its call site. If the op is
 * negative instead, readSplitting() builds a "RMI: host" label from the TCP socket. Both flags are
 * cleared after each readSplitting(), so one arming covers one call.
 */
package sun.rmi.transport;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.grpc.RmiProbe;
import com.zendeno.agent.probe.grpc.SplitType;
import com.zendeno.agent.probe.structures.RemoteCallSite;
import com.zendeno.agent.util.FieldAccessor;
import com.zendeno.agent.util.ReflectionUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import sun.rmi.transport.tcp.TCPConnection;

public class ZendeNoConnectionInputStream extends ConnectionInputStream {
    /**
     * Marker byte that ZendeNoConnectionOutputStream#writeAndEnterCallSite compares against the
     * first byte it reads.
     */
    public static final byte RETURN_REPLACEMENT = 121;
    public static final short PROTOCOL_VERSION = 1;
    // Init
    private final RmiProbe rmiProbe;
    /**
     * Op value that the sender writes in place of the real op to announce a profiler handshake.
     */
    private final int opReplacement;
    // State
    private boolean handleNextCall;
    private boolean zendenoCall;
    private boolean otherCall;
    private Connection connection;

    public ZendeNoConnectionInputStream(Connection connection, RmiProbe rmiProbe, int opReplacement)
            throws IOException {
        super(connection.getInputStream());
        this.connection = connection;
        this.rmiProbe = rmiProbe;
        this.opReplacement = opReplacement;
    }

    @Override
    public int readInt() throws IOException {
        int op = super.readInt();

        // Only the first int read after arming is checked; later ints pass through without
        // changing the flags.
        if (handleNextCall) {
            if (op == opReplacement) {
                zendenoCall = true;
            } else if (op < 0) {
                otherCall = true;
            }
        }
        handleNextCall = false;
        return op;
    }

    public void handleNextCall() {
        handleNextCall = true;
    }

    public Object readSplitting() throws IOException {
        try {
            if (zendenoCall) {
                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                // answer is read by ZendeNoConnectionOutputStream#writeAndEnterCallSite
                outputStream.writeByte(RETURN_REPLACEMENT);
                outputStream.writeShort(PROTOCOL_VERSION);
                outputStream.writeLong(Agent.getInstanceId());
                outputStream.writeInt(0);
                outputStream.flush();
                // read back the result
                short version = readShort(); // ignore
                int resultOp = readInt(); // ignore
                final long queryAgentId = readLong();
                int callSiteId = readInt();
                final long methodId = readLong();

                // The sender writes 0 when it entered no call site, so no RemoteCallSite is
                // returned.
                if (callSiteId != 0) {
                    RemoteCallSite remoteCallSite = new RemoteCallSite(callSiteId, queryAgentId);
                    remoteCallSite.setMethodId(methodId);
                    return remoteCallSite;
                }
                return null;
            } else if (otherCall && rmiProbe.isSplit() && getSocketField(connection)) {
                Socket socket = (Socket)socketField.get(connection);
                if (socket == null) {
                    return null;
                }
                String remoteHost = socket.getInetAddress().toString();
                if (remoteHost.startsWith("/")) {
                    remoteHost = remoteHost.substring(1);
                }
                if (rmiProbe.getSplitType() == SplitType.IP) {
                    return "RMI: " + remoteHost;
                } else {
                    return "RMI: " + remoteHost + ":" + socket.getPort();
                }
            }
        } finally {
            // Resetting in finally also clears the flags when a handshake read throws, so a stale
            // flag cannot affect the next call.
            zendenoCall = false;
            otherCall = false;
        }
        return null;
    }

    private static volatile FieldAccessor socketField;

    private boolean getSocketField(Object connection) {
        // The class must match exactly, so subclasses of TCPConnection are rejected.
        if (connection == null || !connection.getClass().equals(TCPConnection.class)) {
            return false;
        }

        // The accessor is cached statically and shared by all instances; after a failed lookup it
        // stays null and the next call tries again.
        if (socketField == null) {
            try {
                socketField = ReflectionUtil.findField(TCPConnection.class, "socket");
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
                return false;
            }
        }
        return socketField != null;
    }

}
