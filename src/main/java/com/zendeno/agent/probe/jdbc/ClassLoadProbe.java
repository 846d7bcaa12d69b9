/*
 * Records each class load reported to onClassLoad as an untimed event whose control object is the
 * loader, and tracks loaders as open control objects. Open events created for a loader store its
 * ControlObjectInfo in a bounded synchronized map. When the map evicts an entry, its listener
 * emits the matching close event, named Collected. The probe intercepts no methods; instead
 * setConfiguration and setRecording switch the agent's class-load recording through
 * Agent.setClassProbeRecording.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.Agent;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.InterceptorProbeBase;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.classloading.ProbeState;
import com.zendeno.agent.probe.context.EventKey;
import com.zendeno.agent.probe.events.MethodEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.collections.BoundedMap;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.util.Collections;
import java.util.Map;

public class ClassLoadProbe extends InterceptorProbeBase {

    public static final String CLASS_LOADS_TELEMETRY = "Class loads";
    public static final String RECORDED_LOADERS_GROUP = "Recorded Class Loaders";
    public static final String CLASS_GROUP = "Class";
    public static final String CLASS_LOAD_TYPE = "Class load";
    public static final String COLLECTED_TYPE = "Collected";

    private static ClassLoadProbe INSTANCE = new ClassLoadProbe();

    public static ClassLoadProbe getInstance() {
        return INSTANCE;
    }

    /**
     * Keyed by loader; the removal listener turns each eviction into a close event, and
     * expungeStaleEntries probes the map so that evictions can happen.
     */
    private Map<Object, ControlObjectInfo> loaderStates = Collections.synchronizedMap(new BoundedMap<Object, ControlObjectInfo>()
        .setRemovalListener(new ClassEvictionListener()));

    public ClassLoadProbe() {
        super(true);
    }

    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("ClassLoader").payloadName("classloader").payload(true)
            .events(true).telemetry(true).controlObjectView(true);
        metaData.payloadHotspots(false).uncappedPayloads(true);
        metaData.uncappedEvents(true).untimed(true).heapWalkerControlObject(true);
        metaData.closeTypeName(COLLECTED_TYPE);
        metaData.customTypeNames(CLASS_LOAD_TYPE);
        int[] types = new int[] { 0 };
        metaData.addCountTelemetry(CLASS_LOADS_TELEMETRY, types, "cl", false);
        metaData.addOpenControlObjectTelemetry(RECORDED_LOADERS_GROUP, "cl");
        metaData.addSumGroup(CLASS_GROUP, types);
        return metaData;
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        return new InterceptionDefinition[] {};
    }

    /**
     * Does nothing unless recording. Names containing '/', such as those of hidden classes, are
     * skipped. Every other load becomes a payload with its time discarded and an event of type 0,
     * the Class load type that the count telemetry and sum group use.
     */
    public void onClassLoad(Class cls, ClassLoader loader) {
        if (contextImpl.isRecording()) {
            String fqBinaryName = cls.getName();
            String slashNotationName = fqBinaryName;
            if (slashNotationName.indexOf('/') != -1) {
                return;
            }

            ClassLoadPayload payload = new ClassLoadPayload(contextImpl, fqBinaryName);
            ProbeHandler.fillTimingAndId(contextImpl, payload).discardTime();
            ZendeNoThreadManager mgr = ZendeNoThreadManager.getZendeNoThreadManager();
            MethodEvent e = (MethodEvent) contextImpl.customEvent(mgr, payload, 0, loader);
            contextImpl.addEvent(e);
            contextImpl.addPayload(mgr, payload);
        }
    }

    @Override
    public EventKey.EventCreator getOpenEventCreator() {
        return new EventKey.EventCreator() {

            @Override
            public ProbeEvent createEvent(Object controlObject, ControlObjectInfo info) {
                // The event is named by the loader's class name, and the info is stored so that a
                // later eviction of this loader can close it.
                MethodEvent retVal = (MethodEvent) contextImpl.openEvent(controlObject.getClass().getName(), info);
                loaderStates.put(controlObject, info);
                return retVal;
            }
        };
    }

    @Override
    public void setConfiguration(ProbeConfiguration config, ProbeState state, boolean fullRecording) {
        super.setConfiguration(config, state, fullRecording);
        if (state == ProbeState.DISABLED) {
            Agent.setClassProbeRecording(false);
        } else if (state == ProbeState.ENABLED) {
            if (recording) {
                Agent.setClassProbeRecording(true);
            }
        }
    }

    @Override
    public void setRecording(boolean recording, boolean fullRecording, boolean recordHotspots) {
        super.setRecording(recording, fullRecording, recordHotspots);
        if (enabled) {
            Agent.setClassProbeRecording(recording);
        }
    }

    @Override
    public void expungeStaleEntries() {
        super.expungeStaleEntries();
        loaderStates.containsKey(null); // trigger eviction
    }

    private static class ClassLoadPayload extends BasePayloadInfo {

        public ClassLoadPayload(InterceptorContext ctx, String descr) {
            super(ctx, descr);
        }

        @Override
        public int getType() {
            // -5 is a built-in id in ProbeIdRegistry, with fixed flag FLAG_BIT_4.
            return -5;
        }
    }

    private class ClassEvictionListener implements BoundedMap.RemovalListener<ControlObjectInfo> {

        @Override
        public void valueRemoved(ControlObjectInfo info) {
            // Evictions that happen while not recording emit no close event.
            if (contextImpl.isRecording()) {
                contextImpl.addEvent(contextImpl.createCloseEvent(info));
            }
        }
    }
}
