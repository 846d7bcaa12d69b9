/*
 * Builds a typed copy of a payload with an offset field and a compact serializer. writeTo writes
 * the descriptor id, count and one selected time, then for each secondary a true flag, type, id,
 * count and time, and ends with false. Every descriptor written is also registered with the
 * collector under its id. Deferral here is read from a negative call tree id.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.util.collections.primitive.DescriptorCollector;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;

public class DeferredPayloadInfo extends TypedPayloadInfo {
    private long offset;

    public DeferredPayloadInfo(BasePayloadInfo source) {
        super(source);
    }

    public long getOffset() {
        return this.offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    /**
     * Requires a ProbeDescriptor on this payload and on each secondary; a missing one causes a
     * NullPointerException at getId.
     */
    public void writeTo(DataOutputStream dos, int valueIndex, DescriptorCollector<ProbeDescriptor> collector) throws IOException {
        ProbeDescriptor d = getZendeNoDescriptor();
        collector.put(d.getId(), d);
        dos.writeInt(d.getId());
        dos.writeInt(this.count);
        // valueIndex uses the getTime codes, so 4 writes the sum of all four buckets.
        dos.writeLong(getTime(valueIndex));
        Collection<? extends BasePayloadInfo> c = getSecondaryPayloads();
        if (c != null) {
            for (BasePayloadInfo payload : c) {
                dos.writeBoolean(true);
                dos.writeInt(payload.getType());
                d = payload.getZendeNoDescriptor();
                dos.writeInt(d.getId());
                dos.writeInt(payload.getCount());
                dos.writeLong(payload.getTime(valueIndex));
                collector.put(d.getId(), d);
            }
        }
        dos.writeBoolean(false);
    }

    /**
     * A negative call tree id, as produced by BasePayloadInfo.setDeferred, counts as deferred.
     */
    public boolean isDeferred() {
        return getCallTreeId() < 0;
    }

    /**
     * Changes the type only when the flag is true and the type lies strictly between -10000 and 0,
     * so -3 becomes -10003. Returns this so calls can be chained.
     */
    public DeferredPayloadInfo setDeferred2(boolean isDeferred) {
        // a deferred type is shifted below OFFSET_DEFERRED
        if ((isDeferred) && (this.type < 0) && (this.type > -10000)) {
            this.type -= 10000;
        }
        return this;
    }
}
