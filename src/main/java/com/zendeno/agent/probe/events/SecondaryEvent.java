/*
 * Sub-record attached to a primary event that reuses the base fields but stores the payload type
 * in startTime, so getStartTime reports 0 and getPayloadType recovers the value. It is built
 * either from a payload info object or from a stream, where it reads its own type byte and then
 * the same fields as a primary event. Its control object id always reads as 0.
 */
package com.zendeno.agent.probe.events;

import com.zendeno.agent.probe.DescriptorTable;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataHeader;
import com.zendeno.agent.util.collections.primitive.ThreadIdMapper;

import java.io.DataInput;
import java.io.IOException;

public class SecondaryEvent extends BaseProbeEvent {

    public SecondaryEvent(int type, BasePayloadInfo info) {
        super(type);
        // the start time field holds the payload type for secondary events
        startTime = info.getType();
        callTreeId = info.getCallTreeId();
        threadId = info.getThreadId();
        duration = info.getTime(4);
        descriptor = info.getDescriptor();
    }

    public SecondaryEvent(DataInput in, ThreadIdMapper mapper, DescriptorTable descriptorTable, MetaDataHeader header, int format) throws IOException {
        this.type = in.readByte();
        readFields(in, mapper, descriptorTable, header, format);
    }

    public int getPayloadType() {
        return (int) startTime;
    }

    /**
     * Only the getter hides the value; writeFields writes the startTime field itself, so the
     * payload type still reaches the stream.
     */
    public long getStartTime() {
        return 0;
    }

    public int getControlObjectId() {
        return 0;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SecondaryEvent{");
        sb.append("payloadType=");
        sb.append(getPayloadType());
        sb.append(", type=");
        sb.append(type);
        sb.append(", descriptor=");
        sb.append(descriptor);
        sb.append(", callTreeId=");
        sb.append(callTreeId);
        sb.append(", threadId=");
        sb.append(threadId);
        sb.append(", duration=");
        sb.append(duration);
        sb.append('}');
        return sb.toString();
    }


}
