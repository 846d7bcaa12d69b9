/*
 * Keeps a list of probe events and serializes it as a metadata header followed by the events, each
 * preceded by a true marker, with false ending the list. loadSpecialEntry reads exactly this
 * format back, appending to the same list that writeSpecialEntry writes and getPayloads exposes.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.io.ActionInputStream;
import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.DescriptorTable;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.context.EventKey;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.structures.EventDescriptor;
import com.zendeno.agent.probe.structures.MetaDataHeader;
import com.zendeno.agent.util.collections.primitive.DescriptorCollector;
import com.zendeno.agent.util.collections.primitive.ThreadIdMapper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PayloadListProbe implements BaseProbe.SpecialDataCallbacks {

    protected List<BaseProbeEvent> payloads = new ArrayList<BaseProbeEvent>();

    public void loadSpecialEntry(ActionInputStream in, ThreadIdMapper mapper, DescriptorTable descriptorTable, int version) throws IOException {
        // Streams older than version 47 are not read at all, leaving the list unchanged.
        if (version >= 47) {
            MetaDataHeader header = new MetaDataHeader(in, version);
            while (in.readBoolean()) {
                BaseProbeEvent event = BaseProbeEvent.readEvent(in, mapper, descriptorTable, header, version);
                payloads.add(event);
            }
        }
    }

    public void writeSpecialEntry(DataOutputStream out, byte[] stringData, EventKey.EventWriteOptions writeOptions, EventDescriptor eventDescriptor,
            DescriptorCollector<ProbeDescriptor> probeDescriptors, long uniqueProbeId) throws IOException {
        MetaDataHeader.write(eventDescriptor, out);
        // writeOptions may be null; when given, it is told about each event after that event is
        // written.
        for (BaseProbeEvent event : payloads) {
            out.writeBoolean(true);
            event.write(out, stringData, eventDescriptor, probeDescriptors);
            if (writeOptions != null) {
                writeOptions.recordEvent(event);
            }
        }
        out.writeBoolean(false);
    }

    /**
     * Returns the live list, so changes by callers affect later writes.
     */
    public List<BaseProbeEvent> getPayloads() {
        return payloads;
    }

}
