/*
 * Wraps an RMI connection's output so that a profiler handshake can travel along with an outgoing
 * call. When the probe reports a tracking update, writeInt() replaces the next int written after
 * it with opReplacement, so the receiving ZendeNoConnectionInputStream recognizes the call.
 * writeAndEnterCallSite() then flushes and peeks at the reply. If the reply begins with the marker
 * byte, it answers with the agreed version, this agent's instance id and the current call site.
 * Otherwise it pushes the byte back for normal reply parsing.
 */
package sun.rmi.transport;

import com.zendeno.agent.Agent;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.grpc.RmiProbe;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PushbackInputStream;

public class ZendeNoConnectionOutputStream extends ConnectionOutputStream {
    // Input
    private final RmiProbe rmiProbe;
    private final int opReplacement;
    private Connection connection;
    // State
    private int overrideDistance = 0;

    public ZendeNoConnectionOutputStream(
            RmiProbe rmiProbe,
            Connection connection,
            boolean resultStream,
            int opReplacement) throws IOException {
        super(connection, resultStream);
        this.rmiProbe = rmiProbe;
        this.connection = connection;
        this.opReplacement = opReplacement;
    }

    @Override
    public void writeInt(int value) throws IOException {
        if (rmiProbe.consumeTrackingUpdate()) {
            // With the distance at 2, the current int is written unchanged and the distance drops
            // to 1. The next int is then replaced and the distance drops to 0.
            overrideDistance = 2;
        }
        if (overrideDistance == 1) {
            value = opReplacement;
        }
        if (overrideDistance > 0) {
            overrideDistance--;
        }

        super.writeInt(value);
    }

    public int writeAndEnterCallSite(ProbeThreadManager probeThreadManager) throws IOException {
        int callSiteId = 0;
        flush();
        connection.getOutputStream().flush();
        // A single byte is read so it can be returned to the stream; the cast requires the
        // connection's input to be a PushbackInputStream.
        final PushbackInputStream inputStream = (PushbackInputStream) connection.getInputStream();
        int returnReplacement = inputStream.read();
        if (returnReplacement == ZendeNoConnectionInputStream.RETURN_REPLACEMENT) {
            DataInputStream in = new DataInputStream(inputStream);
            // The version used is the lower of the peer's version and PROTOCOL_VERSION.
            final int version = Math.min(in.readShort(), ZendeNoConnectionInputStream.PROTOCOL_VERSION);
            in.readLong();
            in.readInt();

            writeShort(version);
            writeInt(0);
            writeLong(Agent.instanceId);
            // The call site is entered only when the handshake happens, and its id is returned for
            // the caller to use.
            final CallSite methodCallSite = probeThreadManager.enterCallSite("sun/rmi/server/UnicastRef", "invoke", false);
            if (methodCallSite == null) {
                // Zero ids tell the receiving side that no call site exists, so its
                // readSplitting() returns null.
                writeInt(0);
                writeLong(0);
            } else {
                callSiteId = methodCallSite.getId();
                writeInt(callSiteId);
                writeLong(methodCallSite.getMethodId());
            }
            flush();
        } else if (returnReplacement != -1) {
            inputStream.unread(returnReplacement);
        }
        return callSiteId;
    }
}
