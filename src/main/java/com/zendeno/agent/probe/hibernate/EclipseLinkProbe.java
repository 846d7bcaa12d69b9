/*
 * Connects EclipseLink's internal persistence machinery to the owning JpaProbe by declaring which
 * EclipseLink methods to intercept and by offering the callbacks those interceptions are routed
 * to. Almost every callback does nothing unless the context is recording, and each reads or
 * updates the owner's probe state. That state has three shared parts: the entityOrigins map from
 * objects to the origin that produced them, the timing event, and a per-session CallContext. Hooks
 * for mappings, removals and lookups store a call description in the CallContext, recordCall
 * consumes it when an SQL call starts, and finishCall may turn it into a deferred pending event
 * before clearCall discards it. A small pending queue stores a baseline row count, which is
 * refreshed around flushes and compared later to decide whether an entity gets tracked.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.structures.PayloadKey;
import com.zendeno.agent.util.InterceptionCategory;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.collections.BoundedList;

import java.util.ArrayList;
import java.util.Map;

public class EclipseLinkProbe extends JpaInterceptor {
    /**
     * Internal EclipseLink class names in slash-separated form, reused across several interception
     * definitions.
     */
    private static final String PARAMETERIZED_SQL_BATCH_CLASS = "org/eclipse/persistence/internal/databaseaccess/ParameterizedSQLBatchWritingMechanism";
    private static final String DYNAMIC_SQL_BATCH_CLASS = "org/eclipse/persistence/internal/databaseaccess/DynamicSQLBatchWritingMechanism";
    private static final String EJB_QUERY_IMPL_CLASS = "org/eclipse/persistence/internal/jpa/EJBQueryImpl";
    private static final String ENTITY_MANAGER_IMPL_CLASS = "org/eclipse/persistence/internal/jpa/EntityManagerImpl";
    private static final String UNIT_OF_WORK_IMPL_CLASS = "org/eclipse/persistence/internal/sessions/UnitOfWorkImpl";
    private static final String MANY_TO_MANY_MAPPING_CLASS = "org/eclipse/persistence/mappings/ManyToManyMapping";
    private static final String SQL_CALL_PREFIX = "SQLCall(";

    /**
     * Per-session scratch state returned by getSessionCache(), which carries a call description
     * from the hook that sets it to the SQL call that consumes it.
     */
    public static class CallContext {
        /**
         * Bounded to three entries and used as a stack through push, peek and pop, so only the
         * most recent entry is ever compared or refreshed.
         */
        BoundedList<PendingEntry> pendingQueue;
        /**
         * Marker from the latest recordCall, which finishCall uses as the key for a deferred
         * pending event and then resets to null.
         */
        Object lastSubject;
        JpaProbe.NamedOrigin callInfo;
        int callType;

        /**
         * True only when the call was set by recordMappedKey: finishCall turns only bound calls
         * into pending events, and recordCall passes !bound as its last startEvent flag.
         */
        private boolean bound;
        /**
         * Captured when setCall runs, so it stays true after recordCall fills in the name, and
         * each later bound call overwrites that name with the newest SQL text.
         */
        private boolean unnamed;

        public CallContext() {
            this.pendingQueue = new BoundedList<>(3);
        }

        /**
         * The call must not be null because its name is read here.
         */
        public void setCall(JpaProbe.NamedOrigin call, int type, boolean bound) {
            this.callInfo = call;
            this.callType = type;
            this.bound = bound;
            this.unnamed = call.name == null;
        }

        /**
         * Only the call is dropped; type and flags stay but go unread, because every reader checks
         * callInfo for null first.
         */
        public void clearCall() {
            this.callInfo = null;
        }
    }

    /**
     * One queued association: target is the operation result, key is the subject whose rows are
     * counted, and state is the baseline row count, or -1 when the rows could not be read.
     */
    private static class PendingEntry {
        private Object target;
        private Object key;
        int state;

        private PendingEntry(Object target, Object key, int state) {
            this.target = target;
            this.key = key;
            this.state = state;
        }
    }

    public EclipseLinkProbe(JpaProbe owner, boolean queryMode) {
        super(owner, queryMode);
    }

    /**
     * Builds the timing event from SQL text only when the cycle has none yet, so the first text
     * wins. The label is taken from the first "(" up to the next space: for "SQLCall(SELECT ID
     * FROM T)" the "(" is at index 7 and the result is "SELECT". Text without "(" is kept whole.
     */
    public void recordSqlText(Object sqlString) {
        if (this.contextImpl.isRecording()) {
            JpaProbe.TimingState timing = this.getOwnerState().timing;

            if (timing.event == null) {
                // Clearing the deferred flag stops recordCall from rewriting this description
                // later.
                timing.setDeferred(false);

                String labelText = sqlString.toString();
                int omitStart = labelText.indexOf("(");
                int omitEnd = labelText.indexOf(" ", omitStart);

                if ((omitStart > -1) && (omitEnd > -1)) {
                    labelText = labelText.substring(omitStart + 1, omitEnd);
                }

                timing.event = new JpaProbe.DescribedPayload(this.contextImpl, labelText, 4, null);
            }
        }
    }

    /**
     * Hands off to the owner's endRequest; startFlush makes the same call.
     */
    public void beginOperation() {
        this.owner.endRequest();
    }

    public void endOperation() {
        this.owner.endTiming();
    }

    /**
     * Records the same current origin for both objects, replacing any origin they already had.
     */
    public void linkObjectToContext(Object origin, Object target) {
        if (this.contextImpl.isRecording()) {
            JpaProbe.ProbeState state = this.getOwnerState();
            PayloadKey resolvedOrigin = this.owner.currentOrigin(state);

            state.entityOrigins.put(origin, resolvedOrigin);
            state.entityOrigins.put(target, resolvedOrigin);
        }
    }

    /**
     * Keeps the origin already known for the candidate and gives it to the result too. For a clone
     * of an entity first seen under origin A, the clone also maps to A. Only a candidate seen for
     * the first time gets the current origin.
     */
    public void linkObjectOrClone(Object candidate, Object result) {
        if (this.contextImpl.isRecording() && (candidate != null)) {
            JpaProbe.ProbeState state = this.getOwnerState();
            Map registry = state.entityOrigins;
            PayloadKey resolvedOrigin = (PayloadKey) registry.get(candidate);

            if (resolvedOrigin == null) {
                resolvedOrigin = this.owner.currentOrigin(state);
                registry.put(candidate, resolvedOrigin);
            }

            if (result != null) {
                registry.put(result, resolvedOrigin);
            }
        }
    }

    /**
     * Starts an event for an SQL call in one of three ways: directly, for an operation the adapter
     * recognizes; from a call description stored earlier; or, when neither applies, by refining
     * the description of a deferred timing event.
     */
    public void recordCall(CallAdapter adapter, Object marker, Object operation) {
        if (this.contextImpl.isRecording()) {
            JpaProbe.ProbeState state = this.getOwnerState();
            CallContext transientContext = state.getSessionCache();

            // Stored before any branch runs so that finishCall can key a pending event by this
            // marker.
            transientContext.lastSubject = marker;

            if (adapter.matchesCall(operation)) {
                try {
                    Object target = adapter.extractValue(operation);
                    // The query class name picks the event kind: 6 for insert, 5 for delete, 7
                    // otherwise.
                    int recordKind = this.classifyQuery(operation.getClass());

                    this.owner.startEvent(state, marker, target, recordKind, true, true);
                } catch (Throwable problem) {
                    // Failures while reading from the adapter are passed to ProbeHandler instead
                    // of propagating into the intercepted call.
                    ProbeHandler.handleThrowable(problem);
                }
            } else if (transientContext.callInfo != null) {
                if (transientContext.bound && transientContext.unnamed) {
                    // A bound call that has no name of its own is named after the SQL text;
                    // "SQLCall(DELETE FROM X)" becomes "DELETE FROM X".
                    transientContext.callInfo.name = stripCallPrefix("SQLCall(", marker.toString());
                }

                this.owner.startEvent(state, marker, transientContext.callInfo, transientContext.callType, true, !transientContext.bound);
            } else {
                JpaProbe.TimingState timing = state.timing;

                // Only a deferred timing event, set by recordMappedKeyOnce when no name or alias
                // was found, is given a better description here.
                if (timing.isDeferred() && (timing.event != null) && (marker != null)) {
                    timing.setReady(true);

                    String rawText = marker.toString();
                    String cleaned = stripCallPrefix("SQLCall(", rawText);

                    // This compares references: stripCallPrefix returns the same object when
                    // nothing was removed, so the description changes only when the text had the
                    // "SQLCall(...)" form.
                    if ((rawText != null) && (cleaned != rawText)) {
                        timing.event.setPrefixedDescription(this.contextImpl, cleaned);
                    }
                }
            }
        }
    }

    /**
     * Completes the owner's operation even when not recording, and then resets lastSubject.
     */
    public void finishCall() {
        JpaProbe.ProbeState state = this.getOwnerState();
        CallContext context = state.getSessionCache();
        boolean completed = this.owner.completeOperation(state);

        // A pending event is stored only when the operation completed, a subject was recorded and
        // the call is bound. It is marked deferred, given a timestamp and keyed by that subject.
        if (completed && this.contextImpl.isRecording() && (context.lastSubject != null) && (context.callInfo != null) && context.bound) {
            JpaProbe.DescribedPayload event = new JpaProbe.DescribedPayload(this.contextImpl, context.callInfo.name, context.callType, context.callInfo);

            event.setDeferred();
            ProbeHandler.initTimestamp(this.contextImpl, event);
            state.pendingEvents.put(context.lastSubject, event);
        }

        // Reset so that a later finishCall with no recordCall in between cannot reuse a stale
        // subject.
        context.lastSubject = null;
    }

    public void clearPendingCall() {
        this.owner.clearOperation().getSessionCache().lastSubject = null;
    }

    public void flushRecording() {
        if (this.contextImpl.isRecording()) {
            this.owner.endTimingCycle();
        }
    }

    public void flushBuffer() {
        this.owner.resetTimingContext();
    }

    /**
     * Only arrays whose first element is "objectRemoved" count. The current call description is
     * stored under the array object itself, so completeRemoval must receive that same array to
     * find it.
     */
    public void recordRemovedArray(Object[] payload) {
        if (this.contextImpl.isRecording() && ((payload != null) && (payload.length > 0)) && payload[0].equals("objectRemoved")) {
            JpaProbe.ProbeState state = this.getOwnerState();
            JpaProbe.NamedOrigin removalEvent = state.getSessionCache().callInfo;

            if (removalEvent != null) {
                state.entityOrigins.put(payload, removalEvent);
            }
        }
    }

    public void completeRemoval(Object[] payload) {
        if (this.contextImpl.isRecording() && ((payload != null) && (payload.length > 0)) && payload[0].equals("objectRemoved")) {
            JpaProbe.ProbeState state = this.getOwnerState();
            CallContext cache = state.getSessionCache();
            Object storedEvent = state.entityOrigins.get(payload);

            if (storedEvent instanceof JpaProbe.NamedOrigin) {
                // The stored call is brought back as kind 8 and not bound, which means finishCall
                // will not create a pending event for it.
                cache.setCall((JpaProbe.NamedOrigin) storedEvent, 8, false);
            }
        }
    }

    /**
     * Sets a call only when the extracted entity already has a recorded origin. The name is the
     * entity's class name, a dot and the key read from the subject; for class Order and key items
     * it is "Order.items".
     */
    public void recordLookupResult(int eventType, CallAdapter adapter, Object subject, Object rawResult) {
        if (this.contextImpl.isRecording()) {
            JpaProbe.ProbeState state = this.getOwnerState();
            CallContext cache = state.getSessionCache();
            Object extracted = adapter.extractValue(rawResult);
            PayloadKey originKey = state.entityOrigins.get(extracted);

            if (originKey != null) {
                String descriptor = extracted.getClass().getName() + "." + adapter.extractKey(subject);
                JpaProbe.NamedOrigin pendingEvent = new JpaProbe.NamedOrigin(originKey, descriptor);

                cache.setCall(pendingEvent, eventType, false);
            }
        }
    }

    public void finishPending() {
        this.getOwnerState().getSessionCache().clearCall();
    }

    /**
     * Pushes the result and subject together with a baseline row count taken before the operation
     * runs.
     */
    public void queuePendingEntry(boolean fetchJoin, CallAdapter adapter, Object subject, Object result) {
        int matchCount;

        if (this.contextImpl.isRecording()) {
            JpaProbe.ProbeState state = this.getOwnerState();
            CallContext transientCache = state.getSessionCache();

            matchCount = this.countRows(adapter, subject, fetchJoin);

            transientCache.pendingQueue.push(new PendingEntry(result, subject, matchCount));
        }
    }

    /**
     * Compares the top entry against the current row count and then pops it.
     */
    public void processPending(boolean fetchJoin, CallAdapter adapter) {
        this.applyPendingEntry(this.getOwnerState(), adapter, fetchJoin, true);
    }

    /**
     * Drops the top entry without comparing; the empty check keeps pop from being called on an
     * empty queue.
     */
    public void discardPending() {
        BoundedList<PendingEntry> pending = this.getOwnerState().getSessionCache().pendingQueue;

        if (!pending.isEmpty()) {
            pending.pop();
        }
    }

    /**
     * Both flush hooks change the owner's group and then reset the top entry's baseline, so a
     * later comparison measures only row growth after this point.
     */
    public void recordBeforeFlush(boolean fetchJoin, CallAdapter adapter) {
        JpaProbe.ProbeState state = this.getOwnerState();

        this.owner.flushGroup(state);
        this.refreshPending(fetchJoin, adapter, state);
    }

    public void recordAfterFlush(boolean fetchJoin, CallAdapter adapter) {
        JpaProbe.ProbeState state = this.getOwnerState();

        this.owner.exitGroup(state);
        this.refreshPending(fetchJoin, adapter, state);
    }

    private void refreshPending(boolean fetchJoin, CallAdapter adapter, JpaProbe.ProbeState state) {
        state.group.setActive(false, false);

        BoundedList<PendingEntry> pending = state.getSessionCache().pendingQueue;

        if (!pending.isEmpty()) {
            PendingEntry latest = pending.peek();

            // Replaces the baseline with the current count, or with -1 if the rows cannot be read.
            latest.state = this.countRows(adapter, latest.key, fetchJoin);
        }
    }

    /**
     * Compares the top pending entry without popping it, so the entry is still there for
     * processPending or discardPending.
     */
    public void recordCommitPhase(boolean fetchJoin, CallAdapter adapter, Object subject) {
        if (this.contextImpl.isRecording()) {
            JpaProbe.ProbeState state = this.getOwnerState();

            this.applyPendingEntry(state, adapter, fetchJoin, false);
            this.owner.endGroup(state, subject, false);
        }
    }

    public void recordSession(Object marker) {
        if (this.contextImpl.isRecording()) {
            this.owner.forgetEntity(marker);
        }
    }

    /**
     * Pushes the candidate onto the owner's origin stack; flushSession pops it even when not
     * recording.
     */
    public void recordObject(Object candidate) {
        if (this.contextImpl.isRecording()) {
            this.owner.pushOrigin(this.getOwnerState(), candidate);
        }
    }

    public void flushSession() {
        this.owner.popOrigin();
    }

    public void trackObject(Object candidate) {
        if (this.contextImpl.isRecording()) {
            JpaProbe.ProbeState state = this.getOwnerState();
            PayloadKey activeOrigin = this.owner.currentOrigin(state);

            state.entityOrigins.put(candidate, activeOrigin);
        }
    }

    /**
     * The result always maps to the current origin. A String or Number key is not stored, because
     * equal strings or numbers from unrelated objects would share one map entry.
     */
    public void trackPair(Object keySource, Object result) {
        if (this.contextImpl.isRecording()) {
            JpaProbe.ProbeState state = this.getOwnerState();
            PayloadKey contextualOrigin = this.owner.currentOrigin(state);

            state.entityOrigins.put(result, contextualOrigin);

            if (!(keySource instanceof String) && !(keySource instanceof Number)) {
                state.entityOrigins.put(keySource, contextualOrigin);
            }
        }
    }

    /**
     * Chooses the kind from the mapping: 0 when a name is found, 1 when only an alias is found,
     * and 2 when neither is, in which case the description name is null. The call is stored as
     * bound, so recordCall names it from SQL text when it is unnamed.
     */
    public void recordMappedKey(CallAdapter adapter, Object subject) {
        if (this.contextImpl.isRecording()) {
            Object mappingInfo = adapter.extractOwner(subject);
            int eventType;
            String resolved = adapter.extractName(mappingInfo);

            if (resolved != null) {
                eventType = 0;
            } else {
                resolved = adapter.extractAlias(mappingInfo);

                if (resolved != null) {
                    eventType = 1;
                } else {
                    eventType = 2;
                }
            }

            JpaProbe.ProbeState state = this.getOwnerState();
            CallContext context = state.getSessionCache();
            PayloadKey origin = this.owner.currentOrigin(state);
            JpaProbe.NamedOrigin descriptor = new JpaProbe.NamedOrigin(origin, resolved);

            context.setCall(descriptor, eventType, true);
        }
    }

    public void completePending() {
        this.getOwnerState().getSessionCache().clearCall();
    }

    /**
     * Uses the same name, alias or neither choice but builds the timing event only when none
     * exists. In the neither case it marks the event deferred so that recordCall can later fill in
     * its description from the SQL text.
     */
    public void recordMappedKeyOnce(CallAdapter adapter, Object subject) {
        if (this.contextImpl.isRecording()) {
            JpaProbe.TimingState timing = this.getOwnerState().timing;

            if (timing.event == null) {
                timing.setDeferred(false);

                Object mappingInfo = adapter.extractOwner(subject);
                String resolved = adapter.extractName(mappingInfo);
                int eventType;

                if (resolved != null) {
                    eventType = 0;
                } else {
                    resolved = adapter.extractAlias(mappingInfo);

                    if (resolved != null) {
                        eventType = 1;
                    } else {
                        eventType = 2;
                        timing.setDeferred(true);
                    }
                }

                timing.event = new JpaProbe.DescribedPayload(this.contextImpl, resolved, eventType, null);
            }
        }
    }

    /**
     * Strips the prefix and the trailing ")" only when both are present, so "SQLCall(X)" gives
     * "X". Otherwise it returns the same reference, null included, which the identity check in
     * recordCall depends on.
     */
    private static String stripCallPrefix(String prefix, String value) {
        if ((value != null) && value.startsWith(prefix) && value.endsWith(")")) {
            value = value.substring(prefix.length(), value.length() - 1);
        }

        return value;
    }

    public void startFlush() {
        this.owner.endRequest();
    }

    public void endFlush() {
        this.owner.endTiming();
    }

    /**
     * The entity is tracked only when the current row count is above the baseline: a baseline of 2
     * and a count of 3 tracks it, and so does a baseline of -1 with a count of 0. The finally
     * block pops the entry when remove is set, even if the count or the tracking throws.
     */
    private void applyPendingEntry(JpaProbe.ProbeState state, CallAdapter adapter, boolean fetchJoin, boolean remove) {
        BoundedList<PendingEntry> pending = state.getSessionCache().pendingQueue;

        if (!pending.isEmpty()) {
            PendingEntry entry = pending.peek();

            try {
                int updatedCount = this.countRows(adapter, entry.key, fetchJoin);

                if (entry.state < updatedCount) {
                    this.owner.trackEntity(state, entry.key, entry.target);
                }
            } finally {
                if (remove) {
                    pending.pop();
                }
            }
        }
    }

    /**
     * fetchJoin chooses between the adapter's two row sources. A null list or any failure gives
     * -1.
     */
    private int countRows(CallAdapter adapter, Object record, boolean fetchJoin) {
        try {
            ArrayList rows = fetchJoin ? adapter.collectRows(record) : adapter.collectParentRows(record);
            return rows == null ? -1 : rows.size();
        } catch (Throwable problem) {
            ProbeHandler.handleThrowable(problem);
            return -1;
        }
    }

    /**
     * Matches on the end of the class name only, so any package or outer type works;
     * "x.InsertObjectQuery" gives 6.
     */
    private int classifyQuery(Class clasz) {
        String className = clasz.getName();

        if (className.endsWith("InsertObjectQuery")) {
            return 6;
        } else if (className.endsWith("DeleteObjectQuery")) {
            return 5;
        }

        return 7;
    }

    @Override
    public InterceptionDefinition[] getBaseInterceptionMethods() {
        // queryMode routes executeUpdate to the executeRead target and changes the flags;
        // 0x800000000L is added to the flags in both modes.
        String executeMethodName = this.queryMode ? "executeRead" : "executeUpdate";
        long modifierFlags = this.queryMode ? 256L : 16640L;

        modifierFlags |= 0x800000000L;

        // Each entry names an EclipseLink class, a method and its JVM descriptor, and maps them to
        // a target callback name. Numeric flags are passed on unchanged.
        return new InterceptionDefinition[]{
                new InterceptionDefinition(EJB_QUERY_IMPL_CLASS, "executeReadQuery", "()Ljava/lang/Object;", 34359738624L).setTargetMethodName("executeRead")
                        .setFilter(InterceptionCategory.ECLIPSE_LINK),
                new InterceptionDefinition(EJB_QUERY_IMPL_CLASS, "executeUpdate", "()I", modifierFlags).setTargetMethodName(executeMethodName)
                        .setFilter(InterceptionCategory.ECLIPSE_LINK),
                new InterceptionDefinition(EJB_QUERY_IMPL_CLASS, "performPreQueryFlush", "()V", 16384L).setTargetMethodName("preQueryFlush"),
                new InterceptionDefinition("org/eclipse/persistence/internal/jpa/QueryImpl", "executeReadQuery", "()Ljava/lang/Object;", 34359738624L).setTargetMethodName("executeRead")
                        .setFilter(InterceptionCategory.ECLIPSE_LINK),
                new InterceptionDefinition("org.eclipse.persistence.internal.jpa.QueryImpl", "executeUpdate", "()I", modifierFlags).setTargetMethodName(executeMethodName)
                        .setFilter(InterceptionCategory.ECLIPSE_LINK),
                new InterceptionDefinition("org/eclipse/persistence/internal/jpa/QueryImpl", "performPreQueryFlush", "()V", 16384L).setTargetMethodName("preQueryFlush")
        };
    }

    @Override
    public InterceptionDefinition[] getExtraInterceptionMethods() {
        // The two findInternal entries differ only in the javax or jakarta LockModeType parameter,
        // so either namespace is matched. Several methods share one target, for example
        // manyToMany_9, updateOrigin and the two populateAttributesForClone overloads, and the
        // integer arrays list argument positions for each entry.
        return new InterceptionDefinition[]{
                new InterceptionDefinition(ENTITY_MANAGER_IMPL_CLASS, "findInternal", "(Lorg/eclipse/persistence/descriptors/ClassDescriptor;"
                        + "Lorg/eclipse/persistence/internal/sessions/AbstractSession;"
                        + "Ljava/lang/Object;"
                        + "Ljavax/persistence/LockModeType;"
                        + "Ljava/util/Map;)Ljava/lang/Object;", 256L).setTargetMethodName("findInternal")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition(ENTITY_MANAGER_IMPL_CLASS, "findInternal", "(Lorg/eclipse/persistence/descriptors/ClassDescriptor;"
                        + "Lorg/eclipse/persistence/internal/sessions/AbstractSession;"
                        + "Ljava/lang/Object;"
                        + "Ljakarta/persistence/LockModeType;"
                        + "Ljava/util/Map;)Ljava/lang/Object;", 256L).setTargetMethodName("findInternal")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition("org/eclipse/persistence/internal/descriptors/ObjectBuilder", "populateAttributesForClone", "(Ljava/lang/Object;"
                        + "Lorg/eclipse/persistence/internal/identitymaps/CacheKey;"
                        + "Ljava/lang/Object;"
                        + "Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V", 6144L).setTargetMethodName("populateAttributes")
                        .setEnterParameterIndices(new int[]{0, 2}),
                new InterceptionDefinition(UNIT_OF_WORK_IMPL_CLASS, "registerNewObjectClone", "(Ljava/lang/Object;"
                        + "Ljava/lang/Object;"
                        + "Lorg/eclipse/persistence/descriptors/ClassDescriptor;)V", 6144L).setTargetMethodName("registerNewClone")
                        .setEnterParameterIndices(new int[]{0, 1}),
                new InterceptionDefinition(UNIT_OF_WORK_IMPL_CLASS, "discoverAndPersistUnregisteredNewObjects", "(Ljava/lang/Object;Z"
                        + "Ljava/util/Map;"
                        + "Ljava/util/Map;"
                        + "Ljava/util/Map;"
                        + "Ljava/util/Set;)V", 16384L).setTargetMethodName("discoverAndPersist")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition("org/eclipse/persistence/internal/sessions/AbstractSession", "basicExecuteCall", "(Lorg/eclipse/persistence/queries/Call;"
                        + "Lorg/eclipse/persistence/internal/sessions/AbstractRecord;"
                        + "Lorg/eclipse/persistence/queries/DatabaseQuery;)Ljava/lang/Object;", 256L).setTargetMethodName("basicExecuteCall")
                        .setEnterParameterIndices(new int[]{0, 2}).setFilter(InterceptionCategory.ECLIPSE_LINK),
                new InterceptionDefinition(PARAMETERIZED_SQL_BATCH_CLASS, "appendCall", "(Lorg/eclipse/persistence/internal/sessions/AbstractSession;"
                        + "Lorg/eclipse/persistence/internal/databaseaccess/DatabaseCall;)V", 171798691840L).setTargetMethodName("appendCall_0")
                        .setEnterParameterIndices(new int[]{1}).setFilter(InterceptionCategory.ECLIPSE_LINK).setExclusive(true),
                new InterceptionDefinition(PARAMETERIZED_SQL_BATCH_CLASS, "clear", "()V", 34359744512L).setTargetMethodName("clearWritingMechanism"),
                new InterceptionDefinition(PARAMETERIZED_SQL_BATCH_CLASS, "executeBatchedStatements", "(Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V", 446676598784L)
                        .setTargetMethodName("executeBatched_0").setFilter(InterceptionCategory.ECLIPSE_LINK).setExclusive(true).setVerbose(true),
                new InterceptionDefinition(DYNAMIC_SQL_BATCH_CLASS, "appendCall", "(Lorg/eclipse/persistence/internal/sessions/AbstractSession;"
                        + "Lorg/eclipse/persistence/internal/databaseaccess/DatabaseCall;)V", 171798691840L).setTargetMethodName("appendCall_1")
                        .setEnterParameterIndices(new int[]{1}).setFilter(InterceptionCategory.ECLIPSE_LINK).setExclusive(true),
                new InterceptionDefinition(DYNAMIC_SQL_BATCH_CLASS, "clear", "()V", 34359744512L).setTargetMethodName("clearWritingMechanism"),
                new InterceptionDefinition(DYNAMIC_SQL_BATCH_CLASS, "executeBatchedStatements", "(Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V", 446676598784L)
                        .setTargetMethodName("executeBatched_1").setFilter(InterceptionCategory.ECLIPSE_LINK).setExclusive(true).setVerbose(true),
                new InterceptionDefinition(MANY_TO_MANY_MAPPING_CLASS, "insertIntoRelationTable", "(Lorg/eclipse/persistence/queries/WriteObjectQuery;)V", 34359754752L).setTargetMethodName("manyToMany_9")
                        .setEnterParameterIndices(new int[]{0}).setFilter(InterceptionCategory.ECLIPSE_LINK),
                new InterceptionDefinition(MANY_TO_MANY_MAPPING_CLASS, "insertAddedObjectEntry", "(Lorg/eclipse/persistence/queries/ObjectLevelModifyQuery;"
                        + "Ljava/lang/Object;"
                        + "Ljava/util/Map;)V", 34359754752L).setTargetMethodName("manyToMany_9")
                        .setEnterParameterIndices(new int[]{0}).setFilter(InterceptionCategory.ECLIPSE_LINK),
                new InterceptionDefinition(MANY_TO_MANY_MAPPING_CLASS, "earlyPreDelete", "(Lorg/eclipse/persistence/queries/DeleteObjectQuery;"
                        + "Ljava/lang/Object;)V", 34359754752L).setTargetMethodName("manyToMany_8")
                        .setEnterParameterIndices(new int[]{0}).setFilter(InterceptionCategory.ECLIPSE_LINK),
                new InterceptionDefinition(MANY_TO_MANY_MAPPING_CLASS, "objectOrderChangedDuringUpdate", "(Lorg/eclipse/persistence/queries/WriteObjectQuery;"
                        + "Ljava/lang/Object;"
                        + "I)V", 34359754752L).setTargetMethodName("manyToMany_9")
                        .setEnterParameterIndices(new int[]{0}).setFilter(InterceptionCategory.ECLIPSE_LINK),
                new InterceptionDefinition(MANY_TO_MANY_MAPPING_CLASS, "objectRemovedDuringUpdate", "(Lorg/eclipse/persistence/queries/ObjectLevelModifyQuery;"
                        + "Ljava/lang/Object;"
                        + "Ljava/util/Map;)V", 34359754752L).setTargetMethodName("manyToMany_8")
                        .setEnterParameterIndices(new int[]{0}).setFilter(InterceptionCategory.ECLIPSE_LINK),
                new InterceptionDefinition(MANY_TO_MANY_MAPPING_CLASS, "performDataModificationEvent", "([Ljava/lang/Object;"
                        + "Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V", 6144L).setTargetMethodName("performDataModEvent")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition("org/eclipse/persistence/internal/sessions/CommitManager", "addDataModificationEvent", "(Lorg/eclipse/persistence/mappings/DatabaseMapping;"
                        + "[Ljava/lang/Object;)V", 6144L).setTargetMethodName("addDataModEvent")
                        .setEnterParameterIndices(new int[]{1}),
                new InterceptionDefinition("org/eclipse/persistence/internal/indirection/UnitOfWorkQueryValueHolder", "setValue", "(Ljava/lang/Object;)V", 6144L).setTargetMethodName("updateOrigin")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition("org.eclipse.persistence.indirection.IndirectSet", "raiseAddChangeEvent", "(Ljava/lang/Object;)V", 6144L).setTargetMethodName("updateOrigin")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition("org.eclipse.persistence.indirection.IndirectList", "raiseAddChangeEvent", "(Ljava/lang/Object;"
                        + "Ljava/lang/Integer;"
                        + "Z)V", 6144L).setTargetMethodName("updateOrigin")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition("org/eclipse/persistence/indirection/IndirectMap", "put", "(Ljava/lang/Object;"
                        + "Ljava/lang/Object;)Ljava/lang/Object;", 6144L).setTargetMethodName("put")
                        .setEnterParameterIndices(new int[]{0, 1}),
                new InterceptionDefinition("org/eclipse/persistence/internal/descriptors/ObjectBuilder", "populateAttributesForClone", "(Ljava/lang/Object;"
                        + "Lorg/eclipse/persistence/internal/identitymaps/CacheKey;"
                        + "Ljava/lang/Object;"
                        + "Ljava/lang/Integer;"
                        + "Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V", 6144L).setTargetMethodName("populateAttributes")
                        .setEnterParameterIndices(new int[]{0, 2})
        };
    }

    /**
     * Supplies the EclipseLink-specific reads this class needs. Callers of the two row methods
     * must handle both a null result and an exception, and countRows maps each to -1.
     */
    public interface CallAdapter {
        boolean matchesCall(Object operation);

        Object extractValue(Object operation);

        Object extractKey(Object operation);

        Object extractOwner(Object operation);

        String extractName(Object mappingInfo);

        String extractAlias(Object mappingInfo);

        ArrayList collectRows(Object query);

        ArrayList collectParentRows(Object query);
    }
}
