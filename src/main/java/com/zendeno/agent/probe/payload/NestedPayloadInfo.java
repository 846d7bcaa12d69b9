/*
 * Reads a legacy stream payload together with the list of secondary SimplePayloadInfo records that
 * follows it, using the true/false framing that BasePayloadInfo.save writes when nested.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.io.ActionInputStream;
import com.zendeno.agent.probe.DescriptorTable;
import com.zendeno.agent.util.collections.primitive.ThreadIdMapper;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NestedPayloadInfo extends StreamPayloadInfo {
    private List<SimplePayloadInfo> payloads;

    public NestedPayloadInfo() {
    }

    protected NestedPayloadInfo(int type, Object descriptor) {
        super(type, descriptor);
    }

    /**
     * The copy keeps only type and descriptor; through the StreamPayloadInfo constructor chain its
     * buckets are zero, its count is 0 and it has no secondaries.
     */
    public StreamPayloadInfo copyDescriptor() {
        return new NestedPayloadInfo(this.type, getDescriptor());
    }


    public void readLegacy(ActionInputStream ais, ThreadIdMapper idMapper, DescriptorTable descriptorTable, int version) throws IOException {
        super.readLegacy(ais, idMapper, descriptorTable, version);
        // Passes in the existing list, so a repeated read appends to it.
        this.payloads = readList(this.payloads, ais, descriptorTable, version);
    }

    public Collection<SimplePayloadInfo> getSecondaryPayloads() {
        return this.payloads;
    }


    /**
     * Reads records until a false flag. The list is created only when a first record arrives, so
     * if no list is given and the stream starts with false, the result is null.
     */
    public static List<SimplePayloadInfo> readList(List<SimplePayloadInfo> payloads, DataInput dis, DescriptorTable descriptorTable, int version) throws IOException {
        while (dis.readBoolean()) {
            if (payloads == null) {
                payloads = new ArrayList<SimplePayloadInfo>();
            }
            SimplePayloadInfo otherPayload = new SimplePayloadInfo();
            otherPayload.readFields(dis, descriptorTable, version);
            payloads.add(otherPayload);
        }
        return payloads;
    }
}
