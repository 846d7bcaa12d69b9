/*
 * Declares the abstract recorder that a probe context delegates to. Subclasses create, look up and
 * finish per-control-object structures, handle the payload lifecycle calls, record finished method
 * events and report whether recording is active. The constructor stores the probe, metadata and
 * context. It keeps the metadata's custom-type descriptor collector only when that collector is
 * non-empty.
 */
package com.zendeno.agent.probe.context;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.ServletDetector;
import com.zendeno.agent.probe.controller.ProbeLifecycle;
import com.zendeno.agent.probe.events.MethodEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.TelemetryDescriptor;
import com.zendeno.agent.util.collections.primitive.DescriptorCollector;
import com.zendeno.api.agent.probe.Probe;

public abstract class EventRecorder
        implements ProbeLifecycle {
    protected Probe probe;
    protected MetaDataImpl metaData;
    protected ProbeContext2 context;
    /**
     * Stays null unless the metadata supplies a non-empty collector, so subclasses must check it
     * before use.
     */
    protected DescriptorCollector<TelemetryDescriptor[]> telemetryDescriptors;

    protected EventRecorder(Probe probe, MetaDataImpl metaData, ProbeContext2 context) {
        this.probe = probe;
        this.metaData = metaData;
        this.context = context;

        // The three checks run in order so none dereferences null: a null metadata, a null
        // collector and an empty collector all leave the field null.
        if ((metaData != null) && (metaData.getCustomTypeToTelemetryDescriptors() != null) && (metaData.getCustomTypeToTelemetryDescriptors().size() > 0))
            this.telemetryDescriptors = metaData.getCustomTypeToTelemetryDescriptors();
    }

    public abstract Object getStructure(Object controlObject);

    public abstract void writePayload(ProbeThreadManager pts, BasePayloadInfo payload);

    public abstract void removePayload(BasePayloadInfo payload);

    public abstract void endPayload(BasePayloadInfo payload);

    public abstract void beginPayload(BasePayloadInfo payload);

    public abstract void updatePayload(BasePayloadInfo payload);

    public abstract void addPayload(ProbeThreadManager pts, BasePayloadInfo payload);

    public abstract void recordEvent(MethodEvent event, int count);

    public abstract void finishStructure(Object controlObject);

    /**
     * ProbeContext2 passes false for allocateIfMissing from lookupControlObject, endCustomState
     * and its descriptor queries, and true from its public four-argument createStructure.
     */
    public abstract ControlObjectInfo createStructure(ProbeThreadManager pts, Object object, boolean createEvent, boolean writeCustomStringAsEvent, boolean allocateIfMissing);

    public abstract ControlObjectInfo createStructure(Object instance, Object descriptor, boolean writeCustomStringAsDescription, boolean recordFinishTime);

    public abstract boolean isRecording();

    public abstract boolean isRecordingEvents();

    public abstract boolean isSpecialRecording();

    public abstract void addPayload(BasePayloadInfo payload);

    public abstract ServletDetector getRecorderInfo();
}
