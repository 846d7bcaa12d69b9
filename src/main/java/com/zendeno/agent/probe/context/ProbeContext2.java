/*
 * Binds one probe to an event recorder and builds the events that probe code emits. The
 * constructor creates the recorder class by reflection and hands it, with this context, to a
 * BaseProbe. It either reuses the recorder as the EventKey tracker or creates a separate one
 * configured from the metadata flags. Event factories build a MethodEvent for a state (1 open, 2
 * close, 10 plus a custom state), attach the control object's structure from the recorder, and
 * fill in a payload or text; addEvent and recordEvent pass the finished event back to the
 * recorder. Payload stacks and interface-check caches are kept per thread.
 */
package com.zendeno.agent.probe.context;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.RuntimeSupportHolder;
import com.zendeno.agent.ThreadLocalFactory;
import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.EnhancedInterceptorContext;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ServletDetector;
import com.zendeno.agent.probe.classloading.ProbeState;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.EventKind;
import com.zendeno.agent.probe.events.MethodEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.MementoPayloadInfo;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.agent.probe.structures.ControlObjectView;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.PayloadInfo;
import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.ThreadLocalStack;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class ProbeContext2
        extends InterceptorBase
        implements EnhancedInterceptorContext {
    /**
     * Equal to Integer.MAX_VALUE; a context with this id cannot create payloads, as
     * createPayloadInfo shows.
     */
    public static final int NO_METADATA_ID = 2147483647;
    private final EventRecorder recorder;
    /**
     * Either the recorder itself, when the recorder class extends EventKey, or a separate
     * EventKey; it serves peekTracked, markInvalid and flush.
     */
    private final EventKey eventWriter;
    private ProbeState state = ProbeState.ENABLED;
    /**
     * Set only by the five-argument constructor; isPassThrough also reports true whenever the
     * state is DISABLED.
     */
    private boolean passThrough;
    private final MetaDataImpl metaData;
    private final int metaDataId;
    /**
     * Exposed as is through getMap; this class never reads or writes it itself.
     */
    private final Map map = new HashMap();

    private String targetName;
    /**
     * Kept per thread, so push and pop on one thread never see another thread's payloads.
     */
    private final ThreadLocalStack<PayloadInfo> payloadStack = new ThreadLocalStack();

    public ProbeContext2(String targetName, Class<? extends EventRecorder> recorderClass, Probe probe, int metaDataId, boolean passThrough) {
        // Delegates to the four-argument constructor and then sets passThrough, which that
        // constructor leaves false.
        this(targetName, recorderClass, probe, metaDataId);

        this.passThrough = passThrough;
    }

    public ProbeContext2(String targetName, Class<? extends EventRecorder> recorderClass, Probe probe, int metaDataId) {
        super(probe);

        this.metaDataId = metaDataId;

        this.targetName = targetName;
        if (probe != null) {
            // Assumes the probe's metadata is a MetaDataImpl; any other implementation throws
            // ClassCastException here.
            this.metaData = ((MetaDataImpl) probe.getMetaData());

            // The context is set on the probe before the recorder exists, and setRecorder follows
            // only once recorder construction succeeds.
            if ((probe instanceof BaseProbe)) {
                ((BaseProbe) probe).setContext(this);
            }
        } else {
            this.metaData = null;
        }

        try {
            // The recorder class must declare a public constructor taking (Probe, MetaDataImpl,
            // int, ProbeContext2). Any reflection or constructor failure is rethrown wrapped in a
            // RuntimeException, so the context is never built without a recorder.
            this.recorder = ((EventRecorder) recorderClass.getConstructor(new Class[]{Probe.class, MetaDataImpl.class, Integer.TYPE, ProbeContext2.class
            }).newInstance(new Object[]{probe, getMetaData(), Integer.valueOf(metaDataId), this
            }));

            if ((probe instanceof BaseProbe)) {
                ((BaseProbe) probe).setRecorder(this.recorder);
            }
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }

        // Checks the class rather than the instance; when it matches, the recorder doubles as the
        // event writer and no second tracker is created.
        if (EventKey.class.isAssignableFrom(recorderClass)) {
            this.eventWriter = (EventKey) this.recorder;
        } else {
            this.eventWriter = new EventKey(probe, getMetaData(), metaDataId, this);
        }

        // Without metadata, the event writer keeps the settings it was constructed with.
        if (this.metaData != null) {
            this.eventWriter.setUncappedEvents(this.metaData.isUncappedEvents());
            this.eventWriter.setUntimed(this.metaData.isUntimed());
            this.eventWriter.setUncappedPayloads(this.metaData.isUncappedPayloads());
            this.eventWriter.setHeapWalkerControlObject(this.metaData.isHeapWalkerControlObject());
        }

    }


    @Override
    public String getCalleeClassName(String internalProbeName) {
        String override;

        // A BaseProbe may supply its own callee class name; a null override falls back to the base
        // class naming.
        if (probe instanceof BaseProbe) {

            if ((override = ((BaseProbe) probe).getOverrideTargetClassName(internalProbeName)) != null) {
                return override;
            }
        }

        return super.getCalleeClassName(internalProbeName);
    }


    public String getTargetName() {
        return this.targetName;
    }

    public ServletDetector getRecorderInfo() {
        return this.recorder.getRecorderInfo();
    }

    public EventKey getEventWriter() {
        return this.eventWriter;
    }

    public EventRecorder getRecorder() {
        return this.recorder;
    }

    public void configure(ProbeConfiguration configuration, ProbeState initialState, boolean passThrough) {
        // UNCHANGED keeps the current state, yet the probe is still configured and receives
        // UNCHANGED as is.
        if (initialState != ProbeState.UNCHANGED) {
            this.state = initialState;
        }

        if ((probe instanceof BaseProbe)) {
            ((BaseProbe) probe).setConfiguration(configuration, initialState, passThrough);
        }
    }

    /**
     * Passes this context to the probe; the probe must implement InterceptorProbe or a
     * ClassCastException is thrown.
     */
    public void enter(Object instance, Class method, String outerClassName, String methodName, String methodSig, Object[] arguments)
            throws Throwable {
        ((InterceptorProbe) probe).interceptionEnter(this, instance,

                method, outerClassName, methodName, methodSig,

                arguments);
    }

    public void exit(Class method, String outerClassName, String methodName, String methodSig, Object result)
            throws Throwable {
        ((InterceptorProbe) probe).interceptionExit(this, method,

                outerClassName, methodName, methodSig, result);
    }

    public void exceptionExit(Class method, String outerClassName, String methodName, String methodSig, Throwable thrown)
            throws Throwable {
        ((InterceptorProbe) probe).interceptionExceptionExit(this, method,

                outerClassName, methodName, methodSig, thrown);
    }

    /**
     * Accepts every class, so an InterceptionRelay holding this context also accepts everything.
     */
    public boolean accepts(String classNameInternal) {
        return true;
    }

    public MetaDataImpl getMetaData() {
        return this.metaData;
    }

    public int getMetaDataId2() {
        return this.metaDataId;
    }

    public boolean isPassThrough() {
        return (this.passThrough) || (this.state == ProbeState.DISABLED);
    }

    @Override
    public int getMetaDataId() {
        return getMetaDataId2();
    }

    public PayloadInfo createPayloadInfo(String payloadLabel) {
        return createPayloadInfo(payloadLabel, null);
    }

    public PayloadInfo createPayloadInfo(String payloadLabel, Object instance) {
        // Equal to NO_METADATA_ID; a context without a real metadata id refuses to create
        // payloads.
        if (this.metaDataId == 2147483647) {
            throw new UnsupportedOperationException("Return an InterceptorMetaData object in getMetaData to be able to add payload");
        }

        MementoPayloadInfo mementoPayload = new MementoPayloadInfo(this, payloadLabel, instance, this.metaDataId);

        // The recorder is told about the payload as soon as it is created, before the caller fills
        // or records it.
        this.recorder.beginPayload(mementoPayload);

        return mementoPayload;
    }

    public void push(PayloadInfo mementoPayload) {
        this.payloadStack.push(mementoPayload);
    }

    public PayloadInfo pop() {
        // Returns null rather than throwing when this thread's stack is empty.
        return this.payloadStack.isEmpty() ? null : this.payloadStack.pop();
    }

    public boolean isPayloadStackEmpty() {
        return this.payloadStack.isEmpty();
    }

    public void addPayloadInfo(PayloadInfo payloadInfo) {
        // Uses a null thread manager, like the create* shortcuts below.
        recordPayload(null, payloadInfo);
    }

    public void recordPayload(ProbeThreadManager pts, PayloadInfo payload) {
        // The payload must be a BasePayloadInfo, such as those returned by createPayloadInfo.
        this.recorder.writePayload(pts, (BasePayloadInfo) payload);
    }

    /**
     * For state 1, the recorder is asked to create an event for the structure; for state 2, to
     * write a custom string as event. For example, createEvent(pts, 12, obj) passes false for both
     * and still allocates a missing structure.
     */
    private MethodEvent createEvent(ProbeThreadManager pts, int state, Object controlObject) {
        MethodEvent group = newEventGroup(state);

        // With a null control object, the event carries no structure, as in
        // createPendingOpenEvent.
        if (controlObject != null)
            group.setControlObject(createStructure(pts, controlObject, state == 1, state == 2));

        return group;
    }

    private MethodEvent newEventGroup(int state) {
        MethodEvent group;
        // Without metadata, a plain MethodEvent is built; otherwise the metadata's event kind and
        // secondary-payload flag choose the event that BaseProbeEvent creates.
        if (this.metaData == null) {

            group = new MethodEvent(state);
        } else {

            EventKind eventKind = this.metaData.getEventMetaData().getKind();


            group = (MethodEvent) BaseProbeEvent.createEvent(state, this.metaData.isSecondaryPayloads(), eventKind, true);
        }

        return group;
    }


    private MethodEvent createEventWithPayload(ProbeThreadManager pts, int state, BasePayloadInfo payload, Object controlObject) {
        // The structure is attached first, and fillFrom then copies the payload's fields into the
        // event.
        return createEvent(pts, state, controlObject).fillFrom(payload);
    }

    public ProbeEvent openEvent(ProbeThreadManager pts, PayloadInfo payloadInfo, Object controlObject) {
        return createEventWithPayload(pts, 1, (BasePayloadInfo) payloadInfo, controlObject);
    }


    public ProbeEvent closeEvent(ProbeThreadManager pts, PayloadInfo payloadInfo, Object controlObject) {
        return createEventWithPayload(pts, 2, (BasePayloadInfo) payloadInfo, controlObject);
    }


    // custom states are offset by 10
    public ProbeEvent customEvent(ProbeThreadManager pts, PayloadInfo payloadInfo, int customState, Object controlObject) {
        // For example, customState 2 produces an event with state 12, leaving 1 to 3 for open,
        // close and end.
        return createEventWithPayload(pts, 10 + customState, (BasePayloadInfo) payloadInfo, controlObject);
    }


    public ProbeEvent openEvent(ProbeThreadManager pts, String message, Object controlObject) {
        return createEvent(pts, 1, controlObject).recordPayloadText(this, message);
    }

    public ProbeEvent openEvent(ProbeThreadManager pts, String message, Object controlObject, Object[] descriptors) {
        return openEventWithIndex(pts, message, controlObject, 0, descriptors);
    }


    public ProbeEvent createOpenEvent(PayloadInfo payloadInfo, Object controlObject) {
        return openEvent(null, payloadInfo, controlObject);
    }


    public ProbeEvent createCloseEvent(PayloadInfo payloadInfo, Object controlObject) {
        return closeEvent(null, payloadInfo, controlObject);
    }


    public ProbeEvent createCustomEvent(PayloadInfo payloadInfo, int customState, Object controlObject) {
        return customEvent(null, payloadInfo, customState, controlObject);
    }


    public ProbeEvent createOpenEvent(String message, Object controlObject) {
        return openEvent(null, message, controlObject);
    }


    /**
     * Takes an already resolved structure, so no recorder lookup happens; a null structure is set
     * as given.
     */
    public ProbeEvent openEvent(String message, ControlObjectInfo controlObject) {
        MethodEvent group = newEventGroup(1).recordPayloadText(this, message);
        group.setControlObject(controlObject);
        return group;
    }


    public ProbeEvent createOpenEvent(String message, Object controlObject, Object[] allArgs) {
        return openEvent(null, message, controlObject, allArgs);
    }


    /**
     * Creates an open event with no control object attached; only the message is recorded.
     */
    public ProbeEvent createPendingOpenEvent(String message) {
        return createEvent(null, 1, null).recordPayloadText(this, message);
    }


    public ProbeEvent openEventWithIndex(String message, Object controlObject, int index, Object[] descriptorObjects) {
        return openEventWithIndex(null, message, controlObject, index, descriptorObjects);
    }


    /**
     * The parameter named kind is stored as the structure's type, and openEvent with descriptors
     * passes 0. Type and descriptors are set only when the recorder returns a structure.
     */
    public ProbeEvent openEventWithIndex(ProbeThreadManager pts, String message, Object controlObject, int kind, Object[] descriptorObjects) {
        MethodEvent group = newEventGroup(1);

        if (controlObject != null) {
            ControlObjectInfo object = createStructure(pts, controlObject, true, false);
            if (object != null) {
                group.setControlObject(object);
                object.setType(kind);
                object.setAdditionalData(descriptorObjects);
            }
        }

        return group.recordPayloadText(this, message);
    }


    public ProbeEvent createCloseEvent(Object controlObject) {
        return closeEvent((ProbeThreadManager) null, controlObject);
    }

    public ProbeEvent closeEvent(ProbeThreadManager pts, Object controlObject) {
        MethodEvent group = newEventGroup(2);

        // Unlike the createEvent paths, a null control object is still passed to the recorder. The
        // payload is the structure's descriptor, or null text if no structure comes back.
        ControlObjectInfo object = createStructure(pts, controlObject, false, true);

        if (object != null) {
            group.setControlObject(object);

            group.recordPayload(this, object.getDescriptor());
        } else {
            group.recordPayloadText(this, null);
        }

        return group;
    }

    public ProbeEvent createCloseEvent(ControlObjectInfo object) {
        // The given structure must be non-null, since its descriptor is read directly.
        MethodEvent group = newEventGroup(2);

        group.setControlObject(object);

        group.recordPayload(this, object.getDescriptor());

        return group;
    }


    public ProbeEvent createCloseEvent(String message, Object controlObject) {
        return closeEvent(null, message, controlObject);
    }


    public ProbeEvent createCustomEvent(String message, int customState, Object controlObject) {
        return customEvent(null, message, customState, controlObject);
    }


    public ProbeEvent closeEvent(ProbeThreadManager pts, String message, Object controlObject) {
        return createEvent(pts, 2, controlObject).recordPayloadText(this, message);
    }


    public ProbeEvent customEvent(ProbeThreadManager pts, String message, int customState, Object controlObject) {
        return createEvent(pts, 10 + customState, controlObject).recordPayloadText(this, message);
    }


    // state 3 ends a custom state
    public void endCustomState(ProbeThreadManager pts, Object controlObject) {
        // Because allocateIfMissing is false, only an existing structure is moved to state 3, and
        // an untracked object is left alone.
        ControlObjectInfo structure = createStructure(pts, controlObject, false, false, false);

        if (structure != null)
            structure.setState(3);
    }


    public void startCustomState(Object controlObject, int customState) {
        startCustomState2(null, controlObject, customState, false);
    }


    public void startCustomState3(ProbeThreadManager pts, Object controlObject, int customState) {
        startCustomState2(pts, controlObject, customState, false);
    }


    public void startCustomState2(ProbeThreadManager pts, Object controlObject, int customState, boolean writeCustomStringAsEvent) {
        ControlObjectInfo structure = createStructure(pts, controlObject, false, false, writeCustomStringAsEvent);

        // For example, customState 4 puts the structure in state 14.
        if (structure != null)
            structure.setState(customState + 10);
    }


    public String getOpenEventDescription(Object controlObject) {
        return getEventDescription(null, controlObject);
    }


    public String getEventDescription(ProbeThreadManager pts, Object controlObject) {
        String result = null;

        if (controlObject != null) {
            // Looks up without allocating, so an object with no structure yields null; otherwise
            // the result is the descriptor's toString.
            ControlObjectInfo structure = createStructure(pts, controlObject, false, false, false);
            if (structure != null) {
                Object descriptor = structure.getDescriptor();
                if (descriptor != null) {
                    Object descriptor2 = structure.getDescriptor();
                    result = descriptor2 != null ? descriptor2.toString() : null;
                }

            }

        }

        return result;
    }


    public Object getOpenEventDescriptor(Object controlObject, int descriptorKind, boolean writeCustomStringAsEvent) {
        return getEventDescriptor(null, controlObject, descriptorKind, writeCustomStringAsEvent);
    }


    public Object getEventDescriptor(ProbeThreadManager pts, Object controlObject, int descriptorKind, boolean writeCustomStringAsEvent) {
        if (controlObject != null) {
            ControlObjectInfo structure = createStructure(pts, controlObject, false, false, writeCustomStringAsEvent);
            if (structure != null) {
                // A descriptorKind of -1 or below sets state 3, as endCustomState does; 0 or above
                // is offset by 10, so 5 gives 15.
                structure.setState(descriptorKind > -1 ? descriptorKind + 10 : 3);

                return structure.getDescriptor();
            }
        }

        return null;
    }


    public void addEvent(ProbeEvent event) {
        recordEvent(event, 1);
    }


    public void recordEvent(ProbeEvent event, int count) {
        // The event must be a MethodEvent, as built by this class's factories; count is passed
        // through unchanged.
        this.recorder.recordEvent((MethodEvent) event, count);
    }

    // per-thread cache of interface checks, keyed by class and interface name
    private final ThreadLocal<Map<Class, Map<String, Boolean>>> interfaceCache = RuntimeSupportHolder.getInstance().createThreadLocal(new ThreadLocalFactory.ThreadLocalInitializer() {

        public Map<Class, Map<String, Boolean>> createMap() {
            // Weak keys let cached classes be collected, while the inner per-class maps are plain
            // HashMaps.
            return new WeakHashMap();
        }


        public Object initialValue() {
            return createMap();
        }
    });

    /**
     * Results are memoized per thread, so repeated checks for the same class and name skip the
     * hierarchy walk; both true and false results are cached.
     */
    public boolean implementsInterface(Class clz, String instanceName) {
        Map map = (Map) this.interfaceCache.get();

        Map interfaceSet = (Map) map.get(clz);
        if (interfaceSet == null) {

            interfaceSet = new HashMap();
            map.put(clz, interfaceSet);
        }

        Boolean result = (Boolean) interfaceSet.get(instanceName);
        if (result == null) {

            result = checkInterface(clz, instanceName);
            interfaceSet.put(instanceName, result);
        }

        return result.booleanValue();
    }

    public boolean isTargetMethod(String methodName, String methodSig, String targetMethodName, String targetMethodSig) {
        // Names and signatures must both match exactly; a null methodName or methodSig throws
        // NullPointerException.
        return (methodName.equals(targetMethodName)) && (methodSig.equals(targetMethodSig));
    }

    /**
     * Delegates to the recorder without consulting state, so a DISABLED state does not by itself
     * change this result.
     */
    public boolean isRecording() {
        return this.recorder.isRecording();
    }

    public static Boolean checkInterface(Class clz, String instanceName) {
        // Walks the declared interfaces recursively, then the superclass chain, ending with false
        // at a null superclass. instanceName must be a Class.getName style name such as
        // java.util.List.
        for (Class interfacez : clz.getInterfaces()) {
            if ((interfacez.getName().equals(instanceName)) || (checkInterface(interfacez, instanceName))) {
                return Boolean.valueOf(true);
            }
        }

        Class superClz = clz.getSuperclass();

        return superClz == null ? Boolean.valueOf(false) : checkInterface(superClz, instanceName);
    }

    public Map getMap() {
        return this.map;
    }

    public ControlObjectInfo linkControlObjects(Object instance, Object descriptor, boolean writeCustomStringAsDescription, boolean recordFinishTime) {
        return this.recorder.createStructure(instance, descriptor, writeCustomStringAsDescription, recordFinishTime);
    }

    public void excludeControlObject(Object controlObject) {
        this.recorder.finishStructure(controlObject);
    }

    public void addPayload(ProbeThreadManager pts, BasePayloadInfo info) {
        this.recorder.addPayload(pts, info);
    }

    public boolean isRecordingEvents() {
        return this.recorder.isRecordingEvents();
    }

    public boolean isSpecialRecording() {
        return this.recorder.isSpecialRecording();
    }

    public ControlObjectInfo createStructure(ProbeThreadManager pts, Object object, boolean createEvent, boolean writeCustomStringAsEvent) {
        // This public four-argument form always allocates a missing structure.
        return createStructure(pts, object, createEvent, writeCustomStringAsEvent, true);
    }


    public ControlObjectInfo lookupControlObject(Object object) {
        // Pure lookup: nothing is allocated, and no event or custom string is requested.
        return createStructure(null, object, false, false, false);
    }

    private ControlObjectInfo createStructure(ProbeThreadManager pts, Object object, boolean createEvent, boolean writeCustomStringAsEvent, boolean allocateIfMissing) {
        return this.recorder.createStructure(pts, object, createEvent, writeCustomStringAsEvent, allocateIfMissing);
    }

    public ControlObjectView getControlObjectView(Object controlObject) {
        // Reads from the event writer's tracking rather than asking the recorder.
        return this.eventWriter.peekTracked(controlObject);
    }

    public EventKey getControlObjectTracker() {
        return this.eventWriter;
    }

    public ProbeState getState() {
        return this.state;
    }

    public void rejectControlObject(Object controlObject) {
        this.eventWriter.markInvalid(controlObject);
    }


    public void addPayload(BasePayloadInfo info) {
        this.recorder.addPayload(info);
    }


    public void flushRecorder() {
        // Flushes the event writer, which may be the recorder itself.
        this.eventWriter.flush();
    }
}
