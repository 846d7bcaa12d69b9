/*
 * Rebuilds a probe's recorded state from a stream and keeps its payloads and numeric tag values so
 * they can be handed back later. readFrom must consume fields in exactly the order they were
 * written, and several blocks exist only from a given agent version on. What it reads fills the
 * inherited collections (object infos, pending infos, events, removed trackings) and this class's
 * own payload list, tag map, special-data callbacks and annotation flag. Payloads then come back
 * through forEachPayload, tags through getTagForId, and the special data through
 * writeSpecialData2.
 */
package com.zendeno.agent.probe.context;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.io.ActionInputStream;
import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.DescriptorTable;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.NestedPayloadInfo;
import com.zendeno.agent.probe.payload.StreamPayloadInfo;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.agent.probe.structures.EventDescriptor;
import com.zendeno.agent.probe.structures.EventList;
import com.zendeno.agent.probe.structures.MetaDataHeader;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.ProbeAccumulator;
import com.zendeno.agent.probe.structures.ProbeHolder;
import com.zendeno.agent.util.collections.BoundedList;
import com.zendeno.agent.util.collections.primitive.DescriptorCollector;
import com.zendeno.agent.util.collections.primitive.HashKeyValueMap;
import com.zendeno.agent.util.collections.primitive.ThreadIdMapper;
import com.zendeno.api.agent.probe.Probe;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Probe that keeps its payloads and tag values per id.
 */

public class PayloadProbe extends EventKey {
    /**
     * Filled both by addPayload and by readFrom, which appends to it without clearing it first.
     */
    private List<BasePayloadInfo> payloads2 = new ArrayList<>();

    /**
     * Tag values keyed by int tag id; only readFrom puts values here.
     */
    private DescriptorCollector<Long> longValues = new HashKeyValueMap<>();

    /**
     * Set only by readFrom, and only when the probe is a ProbeHolder with a bound probe; while it
     * stays null, writeSpecialData2 writes nothing.
     */
    private BaseProbe.SpecialDataCallbacks specialProbe;

    private boolean annotated;

    public PayloadProbe(Probe universalProbe, MetaDataImpl originalMetaData, int probeId, ProbeContext2 context) {
        super(universalProbe, originalMetaData, probeId, context, new HashMap());
    }


    @Override
    public void addPayload(ProbeThreadManager threadContext, BasePayloadInfo payload) {
        this.payloads2.add(payload);
    }

    @Override
    public long getTagForId(int tag) {
        Long longValue = longValues.get(tag);
        // A tag with no stored value reads as 0, so a missing tag cannot be told apart from a
        // stored 0.
        return longValue == null ? 0 : longValue.longValue();
    }

    public void readFrom(ActionInputStream in, ThreadIdMapper idMapper, DescriptorTable table, int agentVersion) throws IOException {
        // Both lists are replaced with new ones, while objectsById and payloads2 are only added
        // to, so calling this twice keeps entries from the first read.
        pendingList = new BoundedList<>();
        primaryEvents = new EventList();

        // The header is read first because every later reader takes it, and it decides which
        // payload type is built below.
        MetaDataHeader header = new MetaDataHeader(in, agentVersion);

        // read object info

        while (in.readBoolean()) {
            ControlObjectInfo coi = new ControlObjectInfo(in, table, header, agentVersion);
            objectsById.put(coi.getId(), coi);
        }

        while (in.readBoolean()) {
            ControlObjectInfo coi = new ControlObjectInfo(in, table, header, agentVersion);
            pendingList.add(coi);
        }

        // read events

        while (in.readBoolean()) {
            BaseProbeEvent event = BaseProbeEvent.readEvent(in, idMapper, table, header, agentVersion);
            primaryEvents.add(event);
        }

        // Version gates must match the writer; for example an agentVersion of 40 reads the tag
        // block but no event sums and no annotation flag.
        if (agentVersion >= 61) {
            primaryEvents.setTimestamp(in.readLong());
        }

        if (probe instanceof ProbeHolder) {
            BaseProbe base = ((ProbeHolder) probe).getBinding();
            if (base != null) {
                specialProbe = base.loadSpecial(in, idMapper, table, agentVersion);
            }
        }

        // long values

        if (agentVersion >= 38) {
            // An outer flag says whether the tag block is present at all; inside it the entries
            // use the usual flag-per-entry loop.
            if (in.readBoolean()) {
                while (in.readBoolean()) {
                    int key = in.readInt();
                    long value = in.readLong();

                    longValues.put(key, value);
                }
            }
        }

        // read main info

        pendingResult = in.readInt();
        telemetryCounters = readTelemetryCounters(in);

        if (agentVersion >= 32) {
            while (in.readBoolean()) {
                removedTrackings.add(new ProbeAccumulator(in, agentVersion));
            }
        }

        // payloads

        while (in.readBoolean()) {
            // Whether the header reports secondary payloads decides the type of every payload in
            // this stream.
            StreamPayloadInfo payload = header.isSecondaryPayloads() ? new NestedPayloadInfo() : new StreamPayloadInfo();
            payload.readLegacy(in, idMapper, table, agentVersion);
            payloads2.add(payload);
        }

        if (agentVersion >= 55) {
            annotated = in.readBoolean();
        }
    }


    @Override
    public boolean hasConsolidated() {
        return annotated;
    }

    /**
     * Writes the special data of the bound probe, if there is any.
     */
    @Override
    protected void writeSpecialData2(DataOutputStream out, byte[] buffer, EventWriteOptions options, MetaDataImpl metaData, DescriptorCollector<ProbeDescriptor> pool, long timestamp) throws IOException {
        if (specialProbe != null) {
            List events = metaData.getSpecialEventMetaData();
            // Only the first special event descriptor is passed on; with none, the callback
            // receives null.
            EventDescriptor probeEvent = events.isEmpty() ? null : (EventDescriptor) events.get(0);

            specialProbe.writeSpecialEntry(out, buffer, options, probeEvent, pool, timestamp);
        }
    }

    @Override
    public void forEachPayload(PayloadVisitor visitor) {
        for (BasePayloadInfo payload : payloads2) {
            visitor.visit(payload);
        }
    }
}
