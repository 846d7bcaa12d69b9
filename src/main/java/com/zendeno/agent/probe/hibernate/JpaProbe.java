/*
 * Turns JPA activity on each thread into payloads, custom events and count/duration telemetry. A
 * per-thread ProbeState keeps three tracks: a single request-wide timing event, which finishTiming
 * emits; the current operation event, which startEvent opens and completeOperation closes; and an
 * operation group, which gathers secondary payloads while tracked entities are processed and is
 * closed by flushGroup. recordPayload sends each secondary payload to the group first, otherwise
 * to the current operation, otherwise to the timing event. flushGroup splits the group's time and
 * secondaries evenly across the entities recorded by trackEntity, and emits the pending event of
 * each entity. A bounded origin stack supplies the PayloadKey that identifies events.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.RuntimeSupportHolder;
import com.zendeno.agent.ThreadLocalFactory;
import com.zendeno.agent.ThreadManagers;
import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.SecondaryEvent;
import com.zendeno.agent.probe.payload.AggregatePayloadInfo;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.TypedPayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.PayloadKey;
import com.zendeno.agent.util.collections.BoundedList;
import com.zendeno.agent.util.collections.BoundedMap;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.PayloadInfo;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class JpaProbe extends BaseProbe {

    /**
     * These event-type values are listed in the same order as the names passed to customTypeNames
     * in getMetaData. The telemetry lists and DescribedPayload.eventType use them.
     */
    public final static int QUERY = 0;
    public final static int SQL_QUERY = 1;
    public final static int CRITERIA = 2;
    public final static int FILTER = 3;
    public final static int GET = 4;
    public final static int REMOVE = 5;
    public final static int INSERT = 6;
    public final static int UPDATE = 7;
    public final static int COLLECTION_REMOVE = 8;
    public final static int COLLECTION_UPDATE = 9;

    /**
     * An empty array used only as the toArray template in emitEvent.
     */
    private final static SecondaryEvent[] NO_PAYLOADS = new SecondaryEvent[0];

    public static final String ENTITY_OPERATION_COUNT = "Entity Operation Count";
    public static final String ENTITY_OPERATIONS = "Entity Operations";
    public static final String COLLECTION_OPERATIONS = "Collection Operations";
    public static final String QUERY_COUNT = "Query Count";
    public static final String QUERY_DURATION = "Query Duration";
    public static final String AVERAGE_QUERY_DURATION = "Average Query Duration";
    private static final String NORMALIZE_CRITERIA_PROPERTY = "zendeno.normalizeCriteria";
    /**
     * Static, so the value is shared by every JpaProbe. It is read once from the system property,
     * with a default of true, and then replaced on each setConfiguration call that receives a
     * JpaConfiguration.
     */
    static boolean normalizeCriteria = Boolean.parseBoolean(System.getProperty(NORMALIZE_CRITERIA_PROPERTY, "true"));
    /**
     * Assigned in each constructor from the inherited metaData field, so the most recently
     * constructed probe's metadata is the one DescribedPayload uses to build its type-name
     * prefixes.
     */
    private static MetaDataImpl probeMetaData;
    /**
     * Each thread gets its own ProbeState, created on first access through initialValue, which
     * delegates to createState.
     */
    private ThreadLocal<ProbeState> threadState = RuntimeSupportHolder.getInstance().createThreadLocal(new ThreadLocalFactory.ThreadLocalInitializer() {

        public ProbeState createState() {
            return new ProbeState();
        }

        public Object initialValue() {
            return createState();
        }
    });
    private final boolean entityTelemetry;

    /**
     * A payload whose description is the type name of eventType followed by a caller-given text.
     * getBaseDescription removes that prefix by its length: with a 5-character type name, the
     * first 5 characters are dropped, and a description shorter than 5 characters is returned
     * whole.
     */
    static class DescribedPayload extends AggregatePayloadInfo {
        int eventType;

        public DescribedPayload(ProbeContext2 ctx, String description, int eventType, PayloadKey key) {
            super(ctx, JpaProbe.probeMetaData.getEventMetaData().getTypeName(eventType) + description, key);
            this.eventType = eventType;
        }

        public void setPrefixedDescription(ProbeContext2 ctx, String description) {
            setDescription(ctx, JpaProbe.probeMetaData.getEventMetaData().getTypeName(eventType) + description);
        }

        @Override
        public int getType() {
            return -14;
        }

        public String getBaseDescription() {
            String desc = getDescription();
            int offset = JpaProbe.probeMetaData.getEventMetaData().getTypeName(eventType).length();
            if (desc.length() >= offset) {
                return desc.substring(offset);
            }
            return desc;
        }
    }

    /**
     * The no-argument form enables entity telemetry.
     */
    public JpaProbe() {
        this(true);
    }

    public JpaProbe(boolean entityTelemetry) {
        this.entityTelemetry = entityTelemetry;
        probeMetaData = metaData;
    }

    /**
     * Tracks the one open operation on a thread. currentKey is the entity the operation belongs
     * to. dirty is set by trackEntity and stops completeOperation from emitting the event
     * directly.
     */
    static class OperationState {
        Object currentKey;
        DescribedPayload currentEvent;
        boolean dirty;
        boolean deferredFlag;

        /**
         * Resets dirty so that tracking from an earlier operation does not suppress the new event.
         */
        public void setPending(Object target, DescribedPayload pending) {
            this.currentKey = target;
            this.currentEvent = pending;
            dirty = false;
        }
    }

    /**
     * The single request-level timed event. payload measures a pending span that finishTiming
     * subtracts from the event's time. While pendingTiming is true, recordPayload does not attach
     * secondaries to this event.
     */
    static class TimingState {
        DescribedPayload event;
        BasePayloadInfo payload;
        public boolean paused;
        public boolean suspended;
        private boolean deferred;
        private boolean ready;
        private boolean pendingTiming;

        public void clear() {
            event = null;
            payload = null;
        }

        boolean isDeferred() {
            return deferred;
        }

        /**
         * Clears ready, so a deferred event needs a later setReady(true) before finishTiming will
         * emit it.
         */
        void setDeferred(boolean deferred) {
            this.deferred = deferred;
            ready = false;
        }

        void setReady(boolean ready) {
            this.ready = ready;
        }

        /**
         * Opens a pending span only when there is an event to subtract it from. The span is timed
         * into a fresh BasePayloadInfo.
         */
        public void startPending(ProbeContext2 context) {
            if (event != null) {
                pendingTiming = true;
                payload = ProbeHandler.fillTiming(context, new BasePayloadInfo());
            }
        }

        /**
         * Closes the span and always clears pendingTiming, even when startPending created no
         * payload.
         */
        public void endPending(InterceptorContext context) {
            if (payload != null) {
                payload.calculateTime(context);
            }
            pendingTiming = false;
        }
    }

    /**
     * All state for one thread. origins holds at most 3 keys, and the maps are bounded
     * collections. The thread manager is captured when the thread's state is created.
     */
    public static class ProbeState {

        public TimingState timing = new TimingState();
        public OperationGroup group = new OperationGroup();
        public OperationState operation = new OperationState();
        public BoundedList<PayloadKey> origins = new BoundedList<PayloadKey>(3);
        public Map<Object, Map<Object, Object>> entityPayloads = new BoundedMap<Object, Map<Object, Object>>();
        public Map<Object, PayloadKey> entityOrigins = new BoundedMap<Object, PayloadKey>();
        public Map<Object, DescribedPayload> pendingEvents = new BoundedMap<Object, DescribedPayload>();
        public boolean active;
        private EclipseLinkProbe.CallContext statementCache;
        public final ProbeThreadManager threadManager;

        public ProbeState() {
            threadManager = ThreadManagers.getThreadManager();
        }

        /**
         * Creates the CallContext on first use and returns that same instance afterwards.
         */
        public EclipseLinkProbe.CallContext getSessionCache() {
            if (statementCache == null) {
                statementCache = new EclipseLinkProbe.CallContext();
            }
            return statementCache;
        }
    }

    @Override
    public void setConfiguration(ProbeConfiguration cfg, com.zendeno.agent.probe.classloading.ProbeState probeState, boolean recompile) {
        super.setConfiguration(cfg, probeState, recompile);
        if (cfg instanceof JpaConfiguration) {
            JpaConfiguration jpaConfig = (JpaConfiguration) cfg;
            String normalizeProperty = System.getProperty(NORMALIZE_CRITERIA_PROPERTY);

            if (normalizeProperty == null) {
                normalizeCriteria = jpaConfig.isNormalizeCriteria();
            } else {
                normalizeCriteria = Boolean.parseBoolean(normalizeProperty);
            }
        }
    }

    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl meta = (MetaDataImpl) ProbeMetaData.create("JPA/Hibernate").payload(true).events(true).telemetry(true);
        meta.deferredOperations(true);
        meta.secondaryPayloads(true);
        if (entityTelemetry) {
            meta.startTelemetryGroup(ENTITY_OPERATION_COUNT, true, false, "op", true);
            meta.addCountTelemetry(ENTITY_OPERATIONS, new int[] { REMOVE, INSERT, UPDATE }, "eo", false);
            meta.addCountTelemetry(COLLECTION_OPERATIONS, new int[] { COLLECTION_REMOVE, COLLECTION_UPDATE }, "co", false);
        }

        meta.startTelemetryGroup(QUERY_COUNT);
        meta.addCountTelemetry("Queries", new int[] { GET, QUERY, CRITERIA }, "qu", true);

        meta.startTelemetryGroup(QUERY_DURATION);
        meta.addAverageDurationTelemetry(AVERAGE_QUERY_DURATION, new int[] { QUERY, CRITERIA }, "ad", true);
        meta.customTypeNames("Query", "SQL Query", "Criteria", "Filter", "Get", "Remove", "Insert", "Update", "Collection remove", "Collection update");
        meta.formatPayloadOperation(true);
        return meta;
    }

    /**
     * A PayloadKey that carries an explicit name. startEvent uses this name as the event
     * description instead of an entity class name.
     */
    public static class NamedOrigin extends PayloadKey {
        String name;

        public NamedOrigin(PayloadKey key, String name) {
            super(key);
            this.name = name;
        }
    }

    /**
     * Gathers secondary payloads and telemetry while entities are processed. depth counts nested
     * endGroup calls, so only the outermost flushGroup distributes the results.
     */
    static class OperationGroup extends BasePayloadInfo {
        Collection<Object> entities;
        private List<BasePayloadInfo> secondaryPayloads = new ArrayList<BasePayloadInfo>();
        private List<SecondaryEvent> telemetry = new ArrayList<SecondaryEvent>();
        boolean active = false;
        boolean deferred;
        int depth = 0;

        private OperationGroup() {
            super(null);
        }

        /**
         * Clears results left from an earlier group, starts the group's timing and sets the
         * nesting depth to 1.
         */
        public void start(ProbeContext2 context, Collection<Object> elements, boolean deferred) {
            this.deferred = deferred;
            secondaryPayloads.clear();
            telemetry.clear();
            entities = elements;
            ProbeHandler.fillTiming(context, this);
            active = true;
            depth = 1;
        }

        /**
         * Deactivating drops the collected payloads, telemetry and entities and resets depth to 0.
         */
        public void setActive(boolean active, boolean deferred) {
            this.active = active;
            this.deferred = deferred;
            if (!active) {
                secondaryPayloads.clear();
                telemetry.clear();
                entities = null;
                depth = 0;
            }
        }

        public void addSecondaryPayload(TypedPayloadInfo payload) {
            secondaryPayloads.add(payload);
        }

        @Override
        public Collection<BasePayloadInfo> getSecondaryPayloads() {
            return secondaryPayloads;
        }

        public List<SecondaryEvent> getTelemetry() {
            return telemetry;
        }

        public void addTelemetry(SecondaryEvent e) {
            telemetry.add(e);
        }

        @Override
        public int getType() {
            return -14;
        }
    }

    /**
     * Invalid payloads are ignored. A valid payload is wrapped as a TypedPayloadInfo and goes to
     * the first target that applies: an active group, then the current operation event, then the
     * timing event when no pending span is open. A SecondaryEvent node is also added only when
     * event recording is on.
     */
    public void recordPayload(BasePayloadInfo payload, int type) {
        if (payload.isInvalid()) {
            return;
        }
        ProbeState state = getThreadState();
        OperationGroup group = state.group;
        if (group.active) {
            group.addSecondaryPayload(new TypedPayloadInfo(payload));
            if ((contextImpl.isRecordingEvents())) {
                group.addTelemetry(new SecondaryEvent(type, payload));
            }
        } else if (state.operation.currentEvent != null) {
            state.operation.currentEvent.addSecondary(new TypedPayloadInfo(payload));
            if ((contextImpl.isRecordingEvents())) {
                state.operation.currentEvent.addNode(new SecondaryEvent(type, payload));
            }
        } else if (state.timing.event != null && !state.timing.pendingTiming) {
            state.timing.event.addSecondary(new TypedPayloadInfo(payload));
            if ((contextImpl.isRecordingEvents())) {
                state.timing.event.addNode(new SecondaryEvent(type, payload));
            }
        }
    }

    /**
     * At depth 0 this starts a new group over the entities tracked for currentTarget and removes
     * them from entityPayloads. If none were tracked, the group's entity collection is null. At a
     * higher depth it only deepens the nesting.
     */
    void endGroup(ProbeState state, Object currentTarget, boolean deferred) {
        OperationGroup group = state.group;
        if (group.depth == 0) {
            Map<Object, Object> entities = state.entityPayloads.remove(currentTarget);
            group.start(contextImpl, entities != null ? entities.values() : null, deferred);
        } else {
            group.depth++;
        }
    }

    void forgetEntity(Object key) {
        ProbeState state = getThreadState();
        state.entityPayloads.remove(key);
    }

    /**
     * When associatedEntity is null, the current operation's key is used instead. The operation is
     * marked dirty even when neither value is available. The inner map is an IdentityHashMap, so
     * two distinct but equal entities are both kept. Its values become the group's entities in
     * endGroup.
     */
    void trackEntity(ProbeState state, Object tracked, Object associatedEntity) {
        Object currentKey = state.operation.currentKey;
        if (associatedEntity == null) {
            associatedEntity = currentKey;
        }
        state.operation.dirty = true;
        if (associatedEntity != null) {
            Map<Object, Map<Object, Object>> map = state.entityPayloads;
            Map<Object, Object> entitySet = map.get(tracked);
            if (entitySet == null) {
                entitySet = new IdentityHashMap<Object, Object>();
                map.put(tracked, entitySet);
            }
            entitySet.put(associatedEntity, associatedEntity);
        }
    }

    /**
     * Leaves one nesting level without distributing anything, and never goes below 0.
     */
    void exitGroup(ProbeState state) {
        OperationGroup group = state.group;
        if (group.depth > 0) {
            group.depth--;
        }
    }

    /**
     * Work is done only once depth reaches 0 and at least one entity was grouped. With n entities,
     * each entity's pending event receives the averaged secondaries. Every event other than the
     * current operation's also gets 1/n of the group time and is emitted as a clone. The current
     * event gets (n-1)/n if its key was among the entities, otherwise the full time. With n = 4
     * and the current key included, three clones each get 1/4 and the current event gets 3/4. Any
     * throwable is passed to ProbeHandler rather than propagated.
     */
    void flushGroup(ProbeState state) {
        try {
            OperationGroup group = state.group;
            if (group.depth > 0) {
                group.depth--;
            }
            if (group.depth == 0) {
                OperationState op = state.operation;

                Object key = op.currentKey;
                if (group.entities != null && group.entities.size() > 0) {
                    group.calculateTime(contextImpl);
                    Collection<BasePayloadInfo> deps = averageSecondaryPayloads(group);
                    Collection<SecondaryEvent> secondaryEvents = contextImpl.isRecordingEvents() ? averageTimes(group) : null;
                    boolean matchesCurrent = false;

                    for (Object o : group.entities) {
                        boolean current = o == key;

                        // Until the current key is found, dirty is cleared on each pass, so
                        // completeOperation can later emit the current event itself.
                        if (!matchesCurrent) {
                            matchesCurrent = current;
                            op.dirty = false;
                        }

                        DescribedPayload pending = state.pendingEvents.remove(o);
                        if (pending != null && contextImpl.isRecording()) {
                            pending.addSecondaries(deps);
                            pending.addNodes(secondaryEvents);
                            if (!current) {
                                pending.addTime(group, 1d / group.entities.size());
                                emitEvent(state.threadManager, (DescribedPayload) pending.clone());
                            }
                        }
                    }

                    if (op.currentEvent != null) {
                        double ratio = matchesCurrent ? 1d / (double) group.entities.size() * (group.entities.size() - 1d) : 1d;

                        op.currentEvent.addTime(group, ratio);
                    }
                }
            }
        } catch (Throwable x) {
            ProbeHandler.handleThrowable(x);
        }
    }

    void emitEvent(ProbeThreadManager threadManager, DescribedPayload pending) {
        // The nodes are cleared after being attached, so a payload emitted again does not repeat
        // them. The descriptor uses the description without the type-name prefix.
        BaseProbeEvent e = (BaseProbeEvent) contextImpl.createCustomEvent(pending, pending.eventType, null);

        if (contextImpl.isRecordingEvents() && pending.getNodes() != null) {
            e.withSecondaryEvents(pending.getNodes().toArray(NO_PAYLOADS));
        }
        pending.clearNodes();
        e.withDescriptor(contextImpl, pending.getBaseDescription());
        contextImpl.addEvent(e);
        contextImpl.recordPayload(threadManager, (PayloadInfo) pending);
    }

    /**
     * Divides each telemetry duration in place by the entity count. For example, 90 across 3
     * entities becomes 30. The callers only pass groups with at least one entity.
     */
    Collection<SecondaryEvent> averageTimes(OperationGroup group) {
        Collection<SecondaryEvent> secondaryEvents = group.getTelemetry();
        if (secondaryEvents != null) {
            for (SecondaryEvent e : secondaryEvents) {
                e.setDuration(e.getDuration() / group.entities.size());
            }
        }
        return secondaryEvents;
    }

    /**
     * The group's own payloads are not changed. Each copy discards its time, then takes 1/n of the
     * original's time and 1/n of its count. For example, a count of 6 across 3 entities becomes 2.
     */
    Collection<BasePayloadInfo> averageSecondaryPayloads(OperationGroup group) {
        Collection<BasePayloadInfo> deps = group.getSecondaryPayloads();
        if (deps != null) {
            List<BasePayloadInfo> divided = new ArrayList<BasePayloadInfo>(deps.size());
            for (BasePayloadInfo dep : deps) {
                BasePayloadInfo payload = new TypedPayloadInfo(dep);
                payload.discardTime();
                payload.addTime(dep, 1d / group.entities.size());
                payload.setCount(payload.getCount() / group.entities.size());
                divided.add(payload);
            }
            return divided;
        }
        return deps;
    }

    void endRequest() {
        ProbeState state = getThreadState();
        finishTiming(state.threadManager, state.timing);
    }

    /**
     * Emits only while recording, only when an event exists, and only if it is not deferred or has
     * been marked ready. The timing state is always cleared afterwards, so a deferred event that
     * was never made ready is dropped.
     */
    void finishTiming(ProbeThreadManager threadManager, TimingState timing) {
        if (contextImpl.isRecording()) {
            if (timing.event != null) {
                if (!timing.deferred || timing.ready) {
                    timing.event.calculateTime(contextImpl);
                    if (timing.payload != null) {
                        timing.event.subtractTime(timing.payload);
                    }
                    emitEvent(threadManager, timing.event);
                }
            }
        }
        timing.clear();
    }

    /**
     * Discards the thread's timing event without emitting it.
     */
    void endTiming() {
        ProbeState state = getThreadState();
        resetTiming(state.timing);
    }

    void resetTiming(TimingState timing) {
        timing.clear();
    }

    ProbeState getThreadState() {
        return threadState.get();
    }

    boolean completeOperation(ProbeState state) {
        // returns false if the pending operation event was emitted here
        boolean flagged = false;
        OperationState operation = state.operation;

        if (operation.currentEvent != null) {
            operation.currentEvent.calculateTime(contextImpl);
            if (!operation.dirty) {
                if (contextImpl.isRecording()) {
                    emitEvent(state.threadManager, operation.currentEvent);
                }
                if (operation.currentKey != null) {
                    state.pendingEvents.remove(operation.currentKey);
                }
                flagged = true;
            }
        }
        operation.currentKey = null;
        operation.currentEvent = null;
        return !flagged;
    }

    /**
     * Drops the current operation and its pendingEvents entry without emitting anything, and
     * returns the thread state for the caller to use.
     */
    ProbeState clearOperation() {
        ProbeState state = getThreadState();
        OperationState operation = state.operation;
        if (operation.currentKey != null) {
            state.pendingEvents.remove(operation.currentKey);
        }
        operation.currentKey = null;
        operation.currentEvent = null;
        return state;
    }

    /**
     * Opens the pending span only while recording. resetTimingContext closes it whether or not
     * recording is on.
     */
    public void endTimingCycle() {
        if (contextImpl.isRecording()) {
            getThreadState().timing.startPending(contextImpl);
        }
    }

    public void resetTimingContext() {
        getThreadState().timing.endPending(contextImpl);
    }

    void startEvent(ProbeState state, Object key, Object describedBy, int type, boolean pending, boolean deferred) {
        // describedBy is either an entity or a NamedOrigin that names the event
        PayloadKey origin = null;
        if (describedBy instanceof NamedOrigin) {
            origin = (NamedOrigin) describedBy;
        } else if (describedBy != null) {
            origin = state.entityOrigins.get(describedBy);
        }

        if (origin != null) {
            String id = origin instanceof NamedOrigin ? ((NamedOrigin) origin).name : describedBy.getClass().getName();
            DescribedPayload event = new DescribedPayload(contextImpl, id, type, origin);
            if (deferred) {
                event.setDeferred();
            }
            ProbeHandler.initTime(contextImpl, event);

            if (pending) {
                state.operation.setPending(key, event);
            }
            if (key != null) {
                state.pendingEvents.put(key, event);
            }
        }
    }

    /**
     * Falls back to ProbeHandler's origin when the stack is empty or its top entry is null.
     */
    PayloadKey currentOrigin(ProbeState state) {
        PayloadKey origin = peekOrigin(state);
        if (origin == null) {
            origin = ProbeHandler.getOrigin(contextImpl);
        }
        return origin;
    }

    /**
     * A non-key origin is looked up in entityOrigins, falling back to the current top of the
     * stack. The result is pushed even when it is null, so every push is matched by one popOrigin.
     */
    void pushOrigin(ProbeState stack, Object origin) {
        BoundedList<PayloadKey> origins = stack.origins;
        if (origin instanceof PayloadKey) {
            origins.push((PayloadKey) origin);
        } else {
            PayloadKey key = stack.entityOrigins.get(origin);
            if (key == null && !origins.isEmpty()) {
                key = origins.peek();
            }
            origins.push(key);
        }
    }

    /**
     * Popping an empty stack does nothing.
     */
    void popOrigin() {
        BoundedList<PayloadKey> origins = getThreadState().origins;
        if (!origins.isEmpty()) {
            origins.pop();
        }
    }

    public PayloadKey peekOrigin(ProbeState state) {
        BoundedList<PayloadKey> origins = state.origins;
        if (!origins.isEmpty()) {
            return origins.peek();
        }
        return null;
    }

    /**
     * Read by the JpaInterceptor constructor to configure each interceptor.
     */
    public boolean isEntityTelemetry() {
        return entityTelemetry;
    }

}
