/*
 * Collects timing and origin data about Hibernate session work for the owning JpaProbe. The two
 * definition arrays name the Hibernate methods to instrument, and the public callbacks here run
 * when those methods are entered or left. Query, criteria, load and collection-filter callbacks
 * attach a description to the owner's current timing state; only the first description set is
 * kept. Tracking callbacks map entities, collection elements and map keys and values to the
 * owner's current origin key in the shared entityOrigins map. Queued insert, update, delete and
 * collection actions later use that map to find the origin of the object they affect. Each action
 * gets a deferred payload when it is queued, cached in pendingEvents and timed when the action
 * executes, while flush, cascade and commit callbacks open and close the owner's timing, origin
 * and group state around this work.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.PayloadKey;
import com.zendeno.agent.util.InterceptionCategory;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Intercepts to retrieve the entities involved in an insert, update or delete
 * operation.
 */
public class HibernateActionProbe extends JpaInterceptor {
    /**
     * Names of intercepted Hibernate methods. Several of them, such as ADD_TO_BATCH_METHOD,
     * LOAD_METHOD and ON_FLUSH_ENTITY_METHOD, serve both as the method to match and as the target
     * handler name in the definition arrays below.
     */
    protected static final String ADD_TO_BATCH_METHOD = "addToBatch";
    protected static final String DO_EXECUTE_BATCH_METHOD = "doExecuteBatch";
    protected static final String ADD_ACTION_METHOD = "addAction";
    protected static final String ADD_COLLECTION_METHOD = "addCollection";
    protected static final String ENTITY_IS_METHOD = "entityIs";
    protected static final String FLUSH_EVERYTHING_METHOD = "flushEverythingToExecutions";
    protected static final String AUTO_FLUSH_METHOD = "autoFlushIfRequired";
    protected static final String LOAD_METHOD = "load";
    protected static final String FIND_METHOD = "find";
    protected static final String ITERATE_METHOD = "iterate";
    protected static final String FILTER_METHOD = "filter";
    protected static final String CASCADE_METHOD = "cascade";
    protected static final String ON_FLUSH_ENTITY_METHOD = "onFlushEntity";

    /**
     * Classes are written as JVM internal names with slashes. COLLECTION_PACKAGE is a prefix
     * joined with a simple class name: COLLECTION_PACKAGE + "PersistentSet" gives
     * org/hibernate/collection/PersistentSet.
     */
    protected static final String BATCHING_BATCHER_CLASS = "org/hibernate/jdbc/BatchingBatcher";
    protected static final String ACTION_QUEUE_CLASS = "org/hibernate/engine/ActionQueue";
    protected static final String STATEFUL_PERSISTENCE_CONTEXT_CLASS = "org/hibernate/engine/StatefulPersistenceContext";
    protected static final String COLLECTION_PACKAGE = "org/hibernate/collection/";
    protected static final String QUERY_IMPL_CLASS = "org/hibernate/impl/QueryImpl";
    protected static final String CRITERIA_IMPL_CLASS = "org/hibernate/impl/CriteriaImpl";
    protected static final String SQL_QUERY_IMPL_CLASS = "org/hibernate/impl/SQLQueryImpl";
    protected static final String COLLECTION_FILTER_IMPL_CLASS = "org/hibernate/impl/CollectionFilterImpl";
    protected static final String SESSION_IMPL_CLASS = "org/hibernate/impl/SessionImpl";

    /**
     * Both arguments go straight to JpaInterceptor; the owner and contextImpl used throughout are
     * inherited, not declared in this class.
     */
    public HibernateActionProbe(JpaProbe owner, boolean queryMode) {
        super(owner, queryMode);
    }

    /**
     * Flush start closes the owner's timing cycle only while the context is recording, whereas
     * onFlushEnd resets the timing context whether or not recording is on.
     */
    public void onFlushStart() {
        if (contextImpl.isRecording()) {
            owner.endTimingCycle();
        }
    }

    public void onFlushEnd() {
        owner.resetTimingContext();
    }

    /**
     * Stores a description with the caller's operation tag in the current timing state. Because
     * every writer checks for a null event first, the first of recordQuery, recordEntityName,
     * recordCriteria or recordTypedQueryNow to run sets the description, and later calls leave it
     * untouched.
     */
    public void recordQuery(int anOperationTag, String descr) {
        if (contextImpl.isRecording()) {
            JpaProbe.TimingState timingState = getOwnerState().timing;
            if (timingState.event == null) {
                timingState.event = new JpaProbe.DescribedPayload(contextImpl, descr, anOperationTag, null);
            }
        }
    }

    /**
     * Load callbacks come as a pair: start ends the owner's pending request and end ends its
     * timing. The find, iterate and batch-execute pairs below call the same two owner methods in
     * the same order.
     */
    public void onLoadStart() {
        owner.endRequest();
    }

    public void onLoadEnd() {
        owner.endTiming();
    }

    /**
     * Maps the entity to the owner's current origin key. A later put for the same entity replaces
     * the earlier origin, so the most recent tracking call wins. trackLoadedObject does the same.
     */
    public void trackEntity(Object entity) {
        if (contextImpl.isRecording()) {
            JpaProbe.ProbeState ownerState = getOwnerState();
            ownerState.entityOrigins.put(entity, owner.currentOrigin(ownerState));
        }
    }

    /**
     * Entity descriptions are stored with tag 4.
     */
    public void recordEntityName(ValueExtractor extractor, Object entity) {
        if (contextImpl.isRecording()) {
            JpaProbe.TimingState timingState = getOwnerState().timing;
            if (timingState.event == null) {
                // The extractor is asked for a description only when no event is set yet, so a
                // timing state that already has one costs no extractor call.
                String descr = extractor.describeEntity(entity);
                timingState.event = new JpaProbe.DescribedPayload(contextImpl, descr, 4, null);
            }
        }
    }

    public void onFindStart() {
        owner.endRequest();
    }

    public void onFindEnd() {
        owner.endTiming();
    }

    /**
     * Criteria descriptions are stored with tag 2.
     */
    public void recordCriteria(ValueExtractor extractor, Object criteria) {
        if (contextImpl.isRecording()) {
            JpaProbe.TimingState timingState = getOwnerState().timing;
            if (timingState.event == null) {
                String descr = criteria.toString();

                // The default description only has the form CriteriaImpl(...), so try the extractor instead.
                if (descr != null && descr.startsWith("CriteriaImpl(") && descr.endsWith(")")) {
                    descr = extractor.describeCriteria(criteria);

                    // The extractor may also return the wrapped form. In that case only the inner
                    // text is kept: "CriteriaImpl(Order)" becomes "Order" once the 13-character
                    // prefix and the final parenthesis are dropped.
                    if (descr != null && descr.startsWith("CriteriaImpl(") && descr.endsWith(")")) {
                        descr = descr.substring("CriteriaImpl(".length(), descr.length() - 1);
                    }
                }

                // A null from either toString or the extractor is stored unchanged, because both
                // null checks skip the unwrapping rather than replace the value.
                timingState.event = new JpaProbe.DescribedPayload(contextImpl, descr, 2, null);
            }
        }
    }

    public void onIterateStart() {
        owner.endRequest();
    }

    public void onIterateEnd() {
        owner.endTiming();
    }

    /**
     * Sets the flag read by trackIfNotDeferred. Unlike most callbacks here, this method and
     * clearDeferred run even when the context is not recording, so the flag follows every
     * intercepted call.
     */
    public void markDeferred() {
        getOwnerState().operation.deferredFlag = true;
    }

    public void clearDeferred() {
        getOwnerState().operation.deferredFlag = false;
    }

    public void trackLoadedObject(Object entity) {
        if (contextImpl.isRecording()) {
            JpaProbe.ProbeState ownerState = getOwnerState();
            ownerState.entityOrigins.put(entity, owner.currentOrigin(ownerState));
        }
    }

    /**
     * Every element gets the same origin key, computed once before the loop. An empty collection
     * records nothing.
     */
    public void trackCollection(Collection element) {
        if (contextImpl.isRecording()) {
            JpaProbe.ProbeState ownerState = getOwnerState();
            PayloadKey key = owner.currentOrigin(ownerState);
            for (Iterator it = element.iterator(); it.hasNext();) {
                Object entity = it.next();
                ownerState.entityOrigins.put(entity, key);
            }
        }
    }

    /**
     * Both objects are mapped to one shared origin key, taken once.
     */
    public void trackPair(Object left, Object right) {
        if (contextImpl.isRecording()) {
            JpaProbe.ProbeState ownerState = getOwnerState();
            PayloadKey key = owner.currentOrigin(ownerState);
            ownerState.entityOrigins.put(left, key);
            ownerState.entityOrigins.put(right, key);
        }
    }

    /**
     * For each entry, the key and the value are both mapped to the one origin key taken before the
     * loop. An empty map records nothing.
     */
    public void trackMap(Map element) {
        if (contextImpl.isRecording()) {
            JpaProbe.ProbeState ownerState = getOwnerState();
            PayloadKey key = owner.currentOrigin(ownerState);
            Map origins = ownerState.entityOrigins;
            for (Iterator it = element.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                origins.put(entry.getKey(), key);
                origins.put(entry.getValue(), key);
            }
        }
    }

    /**
     * Only record the PayloadKey if a deferred flag isn't currently set.
     */
    public void trackIfNotDeferred(ValueExtractor extractor, Object entityEntry) {
        if (contextImpl.isRecording()) {
            JpaProbe.ProbeState ownerState = getOwnerState();
            if (!ownerState.operation.deferredFlag) {
                // The extractor turns the entry object into the object stored in entityOrigins.
                // Later lookups therefore find the origin under that object, not under the entry
                // itself.
                Object entity = extractor.getOwnerKey(entityEntry);
                ownerState.entityOrigins.put(entity, owner.currentOrigin(ownerState));
            }
        }
    }

    /**
     * Called when an action is queued. It builds and caches the action's deferred payload so that
     * startAction can reuse it at execution time.
     */
    public void registerAction(ValueExtractor extractor, Object action) {
        if (contextImpl.isRecording()) {
            createPayloadInfo(getOwnerState(), extractor, action);
        }
    }

    /**
     * Starts the operation of an action, creating its payload if it was not registered before.
     */
    protected final void startAction(ValueExtractor extractor, Object action, JpaProbe.ProbeState ownerState) {
        // An action registered at queue time reuses its cached payload, while an action that
        // executes without being registered gets its payload built here. createPayloadInfo only
        // ever stores DescribedPayload instances, and the cast below relies on that.
        BasePayloadInfo info = ownerState.pendingEvents.get(action);
        if (info == null) {
            info = createPayloadInfo(ownerState, extractor, action);
        }
        // The payload, after passing through ProbeHandler.initTime, becomes the pending action of
        // the owner's current operation.
        ownerState.operation.setPending(action, (JpaProbe.DescribedPayload) ProbeHandler.initTime(contextImpl, info));
    }

    public void onActionExecute(ValueExtractor extractor, Object action) {
        if (contextImpl.isRecording()) {
            startAction(extractor, action, getOwnerState());
        }
    }

    /**
     * Passes null as the third argument to the owner's trackEntity.
     */
    public void trackNullable(Object entity) {
        if (contextImpl.isRecording()) {
            owner.trackEntity(getOwnerState(), entity, null);
        }
    }

    /**
     * Ends the owner's group for this entity, passing false.
     */
    public void trackFlag(Object entity) {
        if (contextImpl.isRecording()) {
            owner.endGroup(getOwnerState(), entity, false);
        }
    }

    /**
     * Deactivates the group without flushing it, and does so regardless of recording. onCommit
     * deactivates in the same way, but only after flushing the group.
     */
    public void releaseConnection() {
        getOwnerState().group.setActive(false, false);
    }

    /**
     * Runs even when the context is not recording: the owner's group is flushed first and then
     * marked inactive.
     */
    public void onCommit() {
        JpaProbe.ProbeState ownerState = getOwnerState();
        {
            owner.flushGroup(ownerState);
        }
        ownerState.group.setActive(false, false);
    }

    public void recordTypedQuery(int tag, ValueExtractor extractor, Object entity) {
        if (contextImpl.isRecording()) {
            recordTypedQueryNow(tag, extractor, entity);
        }
    }

    /**
     * This method makes no recording check of its own, so callers must check
     * contextImpl.isRecording() first, as recordTypedQuery does. The description comes from
     * describeCollection and the tag from the caller.
     */
    protected void recordTypedQueryNow(int tag, ValueExtractor extractor, Object entity) {
        JpaProbe.TimingState timingState = getOwnerState().timing;
        if (timingState.event == null) {
            timingState.event = new JpaProbe.DescribedPayload(contextImpl, extractor.describeCollection(entity), tag, null);
        }
    }

    /**
     * Batch execution uses the same endRequest/endTiming pair as loads, finds and iterations.
     */
    public void onBatchExecuteStart() {
        owner.endRequest();
    }

    public void onBatchExecuteEnd() {
        owner.endTiming();
    }

    /**
     * Pushes the cascade target onto the owner's origins only while recording; onCascadeRelease
     * pops one origin.
     */
    public void trackCascadeTarget(Object entity) {
        if (contextImpl.isRecording()) {
            owner.pushOrigin(getOwnerState(), entity);
        }
    }

    public void onCascadeRelease() {
        owner.popOrigin();
    }

    /**
     * If unwrapping the proxy throws, the throwable is passed to ProbeHandler.handleThrowable and
     * finalEntity stays null. Null is then pushed in place of the entity, so a push still happens
     * for onFinalize to pop.
     */
    public void recordResult(ValueExtractor extractor, Object entity) {
        if (contextImpl.isRecording()) {
            Object finalEntity = null;
            JpaProbe.ProbeState ownerState = getOwnerState();
            try {
                finalEntity = extractor.unwrapProxy(entity);
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
            }
            owner.pushOrigin(ownerState, finalEntity);
        }
    }

    public void onFinalize() {
        owner.popOrigin();
    }

    /**
     * Cascade start completes the owner's current operation, and cascade end clears it. Neither
     * step checks recording.
     */
    public void onCascadeStart() {
        owner.completeOperation(getOwnerState());
    }

    public void onCascadeEnd() {
        owner.clearOperation();
    }

    /**
     * Creates the deferred payload for an action and remembers it until the action is executed.
     */
    private BasePayloadInfo createPayloadInfo(JpaProbe.ProbeState ownerState, ValueExtractor extractor, Object action) {
        // The runtime class name of the action selects both its tag and the way its origin key is
        // found.
        String actionClassName = action.getClass().getName();
        String descr = extractor.describeAction(action);
        // When describeAction returns null, nothing is cached and null is returned, so a later
        // startAction finds no cached entry and tries to build the payload again.
        if (descr != null) {
            // Determine a key if possible, otherwise fall back to the current origin.
            PayloadKey key = null;
            int tag = actionTypeOf(actionClassName);
            // Tag 5 comes only from EntityDeleteAction, which always takes the current origin
            // instead of looking up an entity.
            if (tag == 5) {
                key = owner.currentOrigin(ownerState);
            } else if (actionClassName.contains("Collection")) {
                Object collectionKey = extractor.getCollectionOwner(actionClassName, action);
                // A null owner skips both the lookup and the store, and key stays null for the
                // fallback below.
                if (collectionKey != null) {
                    key = ownerState.entityOrigins.get(collectionKey);
                    if (key == null) {
                        key = owner.currentOrigin(ownerState);
                        ownerState.entityOrigins.put(collectionKey, key);
                    }
                }
            } else {
                // All other actions look up their origin under the extractor's key object and
                // store the current origin the first time that object is seen, just like the
                // collection branch.
                Object keyObject;
                keyObject = extractor.getCollectionKey(action);
                key = ownerState.entityOrigins.get(keyObject);
                if (key == null) {
                    key = owner.currentOrigin(ownerState);
                    ownerState.entityOrigins.put(keyObject, key);
                }
            }

            // Catches a collection action whose owner was null, and any null the steps above
            // produced.
            if (key == null) {
                key = owner.currentOrigin(ownerState);
            }

            // The payload is cached under the action instance itself, which is the object
            // startAction looks up when the action executes.
            JpaProbe.DescribedPayload payloadInfo = new JpaProbe.DescribedPayload(contextImpl, descr, tag, key);
            payloadInfo.setDeferred();
            ownerState.pendingEvents.put(action, payloadInfo);
            return payloadInfo;
        }
        return null;
    }

    /**
     * Maps the class name of a Hibernate action to its operation tag.
     */
    static int actionTypeOf(String actionClassName) {
        // Matches on the suffix of the full class name, so any class whose name ends the same way
        // gets the same tag. For example, org.hibernate.action.EntityUpdateAction yields 7.
        // Collection recreate and collection update both yield 9, both insert kinds yield 6, and
        // an unmatched name yields 0.
        if (actionClassName.endsWith("CollectionRecreateAction")) {
            return 9;
        } else if (actionClassName.endsWith("CollectionRemoveAction")) {
            return 8;
        } else if (actionClassName.endsWith("CollectionUpdateAction")) {
            return 9;
        } else if (actionClassName.endsWith("EntityDeleteAction")) {
            return 5;
        } else if (actionClassName.endsWith("EntityIdentityInsertAction")) {
            return 6;
        } else if (actionClassName.endsWith("EntityInsertAction")) {
            return 6;
        } else if (actionClassName.endsWith("EntityUpdateAction")) {
            return 7;
        } else {
            return 0;
        }
    }

    /**
     * Reads Hibernate internals on behalf of this class, which passes it only objects handed to
     * the callbacks. The results are used either as descriptions or as keys into entityOrigins. A
     * null from describeAction stops an action from being cached, and any throwable from
     * unwrapProxy is handled in recordResult.
     */
    public static interface ValueExtractor {
        public String describeEntity(Object entity);

        public Object unwrapProxy(Object entity);

        public String describeCollection(Object collection);

        public String describeCriteria(Object obj);

        public String describeAction(Object action);

        public Object getOwnerKey(Object entityEntry);

        public Object getCollectionOwner(String actionClassName, Object action);

        public Object getCollectionKey(Object action);
    }

    /**
     * Calling this always fails with UnsupportedOperationException.
     */
    @Override
    public ProbeMetaData getMetaData() {
        throw new UnsupportedOperationException();
    }

    @Override
    public InterceptionDefinition[] getBaseInterceptionMethods() {
        // Query entry points on the Query, Criteria, SQLQuery and collection-filter
        // implementations, matched by name and JVM descriptor; for example, "()Ljava/util/List;"
        // is a list() that takes nothing and returns a List. All of these carry the HIBERNATE_3
        // filter. The classic SessionImpl find, iterate and filter overloads carry no filter and
        // each selects one entry argument. Index 0 is the query string for find and iterate, but
        // filter's string is its second parameter, hence index 1. The final autoFlushIfRequired
        // entry takes a Set and returns a boolean, per its descriptor.
        return new InterceptionDefinition[] {

                // Execution of org.hibernate.Query
                new InterceptionDefinition(QUERY_IMPL_CLASS, "scroll",
                        "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 34359738624L).setTargetMethodName(
                        "query_0").setFilter(InterceptionCategory.HIBERNATE_3),
                new InterceptionDefinition(QUERY_IMPL_CLASS, "list", "()Ljava/util/List;", 34359738624L)
                        .setTargetMethodName("query_0").setFilter(InterceptionCategory.HIBERNATE_3),
                new InterceptionDefinition(QUERY_IMPL_CLASS, "iterate", "()Ljava/util/Iterator;", 34359738624L)
                        .setTargetMethodName("query_0").setFilter(InterceptionCategory.HIBERNATE_3),
                new InterceptionDefinition(QUERY_IMPL_CLASS, "executeUpdate", "()I", 34359738624L).setTargetMethodName(
                        "query_0").setFilter(InterceptionCategory.HIBERNATE_3),

                // Execution of org.hibernate.Criteria
                new InterceptionDefinition(CRITERIA_IMPL_CLASS, "scroll",
                        "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 34359738624L).setTargetMethodName(
                        "criteria").setFilter(InterceptionCategory.HIBERNATE_3),
                new InterceptionDefinition(CRITERIA_IMPL_CLASS, "list", "()Ljava/util/List;", 34359738624L)
                        .setTargetMethodName("criteria").setFilter(InterceptionCategory.HIBERNATE_3),

                // Execution of org.hibernate.SQLQuery
                new InterceptionDefinition(SQL_QUERY_IMPL_CLASS, "scroll",
                        "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 34359738624L).setTargetMethodName(
                        "query_1").setFilter(InterceptionCategory.HIBERNATE_3),
                new InterceptionDefinition(SQL_QUERY_IMPL_CLASS, "list", "()Ljava/util/List;", 34359738624L)
                        .setTargetMethodName("query_1").setFilter(InterceptionCategory.HIBERNATE_3),
                new InterceptionDefinition(SQL_QUERY_IMPL_CLASS, "iterate", "()Ljava/util/Iterator;", 34359738624L)
                        .setTargetMethodName("query_1").setFilter(InterceptionCategory.HIBERNATE_3),
                new InterceptionDefinition(SQL_QUERY_IMPL_CLASS, "executeUpdate", "()I", 34359738624L).setTargetMethodName(
                        "query_1").setFilter(InterceptionCategory.HIBERNATE_3),

                // Execution of CollectionFilters
                new InterceptionDefinition(COLLECTION_FILTER_IMPL_CLASS, "list", "()Ljava/util/List;", 34359738624L)
                        .setTargetMethodName("query_3").setFilter(InterceptionCategory.HIBERNATE_3),
                new InterceptionDefinition(COLLECTION_FILTER_IMPL_CLASS, "iterate", "()Ljava/util/Iterator;", 34359738624L)
                        .setTargetMethodName("query_3").setFilter(InterceptionCategory.HIBERNATE_3),

                // HQL Queries
                new InterceptionDefinition(SESSION_IMPL_CLASS, FIND_METHOD, "(Ljava/lang/String;)Ljava/util/List;",
                        256L).setTargetMethodName("classicQuery_0").setEnterParameterIndices(new int[] {0}),
                new InterceptionDefinition(SESSION_IMPL_CLASS, FIND_METHOD,
                        "(Ljava/lang/String;Ljava/lang/Object;Lorg/hibernate/type/Type;)Ljava/util/List;", 256L).setTargetMethodName(
                        "classicQuery_0").setEnterParameterIndices(new int[] {0}),
                new InterceptionDefinition(SESSION_IMPL_CLASS, FIND_METHOD,
                        "(Ljava/lang/String;[Ljava/lang/Object;[Lorg/hibernate/type/Type;)Ljava/util/List;", 256L).setTargetMethodName(
                        "classicQuery_0").setEnterParameterIndices(new int[] {0}),
                new InterceptionDefinition(SESSION_IMPL_CLASS, ITERATE_METHOD,
                        "(Ljava/lang/String;)Ljava/util/Iterator;", 256L).setTargetMethodName("classicQuery_0").setEnterParameterIndices(
                        new int[] {0}),
                new InterceptionDefinition(SESSION_IMPL_CLASS, ITERATE_METHOD,
                        "(Ljava/lang/String;Ljava/lang/Object;Lorg/hibernate/type/Type;)Ljava/util/Iterator;", 256L).setTargetMethodName(
                        "classicQuery_0").setEnterParameterIndices(new int[] {0}),
                new InterceptionDefinition(SESSION_IMPL_CLASS, ITERATE_METHOD,
                        "(Ljava/lang/String;[Ljava/lang/Object;[Lorg/hibernate/type/Type;)Ljava/util/Iterator;", 256L).setTargetMethodName(
                        "classicQuery_0").setEnterParameterIndices(new int[] {0}),
                new InterceptionDefinition(SESSION_IMPL_CLASS, FILTER_METHOD,
                        "(Ljava/lang/Object;Ljava/lang/String;)Ljava/util/Collection;", 256L).setTargetMethodName(
                        "classicQuery_3").setEnterParameterIndices(new int[] {1}),
                new InterceptionDefinition(
                        SESSION_IMPL_CLASS,
                        FILTER_METHOD,
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Object;Lorg/hibernate/type/Type;)Ljava/util/Collection;",
                        256L).setTargetMethodName("classicQuery_3").setEnterParameterIndices(new int[] {1}),
                new InterceptionDefinition(
                        SESSION_IMPL_CLASS,
                        FILTER_METHOD,
                        "(Ljava/lang/Object;Ljava/lang/String;[Ljava/lang/Object;[Lorg/hibernate/type/Type;)Ljava/util/Collection;",
                        256L).setTargetMethodName("classicQuery_3").setEnterParameterIndices(new int[] {1}),

                new InterceptionDefinition(SESSION_IMPL_CLASS, AUTO_FLUSH_METHOD, "(Ljava/util/Set;)Z",
                        16640L).setTargetMethodName(
                        "autoFlush"),
        };
    }

    @Override
    public InterceptionDefinition[] getExtraInterceptionMethods() {
        // Covers cascade, action execution and queueing, flush listeners, save-or-update, JDBC
        // batching, persistence-context collection registration, entity initialisation, entity
        // loads and persistent-collection changes. Where a method takes a position first, as in
        // PersistentList.add(int, Object) with descriptor "(ILjava/lang/Object;)V", index 1
        // selects the element rather than the position. PersistentMap.put selects both key and
        // value with {0, 1}. Cascade.cascade selects index 1, the Object that follows the
        // EntityPersister.
        return new InterceptionDefinition[] {
                new InterceptionDefinition("org/hibernate/engine/Cascade", CASCADE_METHOD,
                        "(Lorg/hibernate/persister/entity/EntityPersister;Ljava/lang/Object;Ljava/lang/Object;)V",
                        16384L).setTargetMethodName("cascade").setEnterParameterIndices(new int[] {1}),

                // Execution of the queued actions
                new InterceptionDefinition("org.hibernate.action.CollectionUpdateAction", "execute", "()V", 34359738368L).setTargetMethodName(
                        "execute").setFilter(InterceptionCategory.HIBERNATE_3),
                new InterceptionDefinition("org.hibernate.action.CollectionRemoveAction", "execute", "()V", 34359738368L).setTargetMethodName(
                        "execute").setFilter(InterceptionCategory.HIBERNATE_3),
                new InterceptionDefinition("org.hibernate.action.CollectionRecreateAction", "execute", "()V", 34359738368L).setTargetMethodName(
                        "execute").setFilter(InterceptionCategory.HIBERNATE_3),
                new InterceptionDefinition("org.hibernate.action.EntityUpdateAction", "execute", "()V", 34359738368L).setTargetMethodName(
                        "execute").setFilter(InterceptionCategory.HIBERNATE_3),
                new InterceptionDefinition("org.hibernate.action.EntityIdentityInsertAction", "execute", "()V", 34359738368L).setTargetMethodName(
                        "execute").setFilter(InterceptionCategory.HIBERNATE_3),
                new InterceptionDefinition("org.hibernate.action.EntityDeleteAction", "execute", "()V", 34359738368L).setTargetMethodName(
                        "execute").setFilter(InterceptionCategory.HIBERNATE_3),
                new InterceptionDefinition("org.hibernate.action.EntityInsertAction", "execute", "()V", 34359738368L).setTargetMethodName(
                        "execute").setFilter(InterceptionCategory.HIBERNATE_3),

                new InterceptionDefinition(ACTION_QUEUE_CLASS, ADD_ACTION_METHOD,
                        "(Lorg/hibernate/action/CollectionRecreateAction;)V", 6144L).setTargetMethodName(
                        "addAction").setEnterParameterIndices(new int[] {0}).setFilter(InterceptionCategory.HIBERNATE_3),
                new InterceptionDefinition(ACTION_QUEUE_CLASS, ADD_ACTION_METHOD,
                        "(Lorg/hibernate/action/CollectionRemoveAction;)V", 6144L).setTargetMethodName(
                        "addAction").setEnterParameterIndices(new int[] {0}).setFilter(InterceptionCategory.HIBERNATE_3),
                new InterceptionDefinition(ACTION_QUEUE_CLASS, ADD_ACTION_METHOD,
                        "(Lorg/hibernate/action/CollectionUpdateAction;)V", 6144L).setTargetMethodName(
                        "addAction").setEnterParameterIndices(new int[] {0}).setFilter(InterceptionCategory.HIBERNATE_3),
                new InterceptionDefinition(ACTION_QUEUE_CLASS, ADD_ACTION_METHOD,
                        "(Lorg/hibernate/action/EntityDeleteAction;)V", 6144L).setTargetMethodName(
                        "addAction").setEnterParameterIndices(new int[] {0}).setFilter(InterceptionCategory.HIBERNATE_3),
                new InterceptionDefinition(ACTION_QUEUE_CLASS, ADD_ACTION_METHOD,
                        "(Lorg/hibernate/action/EntityIdentityInsertAction;)V", 6144L).setTargetMethodName(
                        "addAction").setEnterParameterIndices(new int[] {0}).setFilter(InterceptionCategory.HIBERNATE_3),
                new InterceptionDefinition(ACTION_QUEUE_CLASS, ADD_ACTION_METHOD,
                        "(Lorg/hibernate/action/EntityInsertAction;)V", 6144L).setTargetMethodName(
                        "addAction").setEnterParameterIndices(new int[] {0}).setFilter(InterceptionCategory.HIBERNATE_3),
                new InterceptionDefinition(ACTION_QUEUE_CLASS, ADD_ACTION_METHOD,
                        "(Lorg/hibernate/action/EntityUpdateAction;)V", 6144L).setTargetMethodName(
                        "addAction").setEnterParameterIndices(new int[] {0}).setFilter(InterceptionCategory.HIBERNATE_3),

                // Flush listeners
                new InterceptionDefinition("org/hibernate/event/def/DefaultFlushEntityEventListener",
                        ON_FLUSH_ENTITY_METHOD, "(Lorg/hibernate/event/FlushEntityEvent;)V", 16384L).setTargetMethodName(
                        ON_FLUSH_ENTITY_METHOD).setEnterParameterIndices(new int[] {0}).setFilter(
                        InterceptionCategory.HIBERNATE_3),
                new InterceptionDefinition("org/hibernate/event/def/AbstractFlushingEventListener",
                        FLUSH_EVERYTHING_METHOD, "(Lorg/hibernate/event/FlushEvent;)V", 16384L).setTargetMethodName(
                        "flushEverything"),

                // Save or update of persistent and detached entities
                new InterceptionDefinition("org/hibernate/event/def/DefaultSaveOrUpdateEventListener",
                        "entityIsPersistent",
                        "(Lorg/hibernate/event/SaveOrUpdateEvent;)Ljava/io/Serializable;", 6144L).setTargetMethodName(
                        "entityIs").setEnterParameterIndices(new int[] {0}).setFilter(InterceptionCategory.HIBERNATE_3),
                new InterceptionDefinition("org/hibernate/event/def/DefaultSaveOrUpdateEventListener",
                        "entityIsDetached", "(Lorg/hibernate/event/SaveOrUpdateEvent;)V",
                        6144L).setTargetMethodName("entityIs").setEnterParameterIndices(
                        new int[] {0}).setFilter(InterceptionCategory.HIBERNATE_3),

                // Batch updates
                new InterceptionDefinition(BATCHING_BATCHER_CLASS, ADD_TO_BATCH_METHOD,
                        "(Lorg/hibernate/jdbc/Expectation;)V", 34359744512L).setTargetMethodName(ADD_TO_BATCH_METHOD),
                new InterceptionDefinition(BATCHING_BATCHER_CLASS, ADD_TO_BATCH_METHOD, "(I)V", 34359744512L).setTargetMethodName(ADD_TO_BATCH_METHOD),
                new InterceptionDefinition(BATCHING_BATCHER_CLASS, DO_EXECUTE_BATCH_METHOD,
                        "(Ljava/sql/PreparedStatement;)V", 34359738368L).setTargetMethodName(DO_EXECUTE_BATCH_METHOD),

                new InterceptionDefinition("org/hibernate/engine/StatefulPersistenceContext", ADD_COLLECTION_METHOD,
                        "(Lorg/hibernate/collection/PersistentCollection;Lorg/hibernate/engine/CollectionEntry;Ljava/io/Serializable;)V",
                        6144L).setTargetMethodName("collectionAdd").setEnterParameterIndices(
                        new int[] {0}),
                new InterceptionDefinition(STATEFUL_PERSISTENCE_CONTEXT_CLASS, ADD_COLLECTION_METHOD,
                        "(Lorg/hibernate/collection/PersistentCollection;Lorg/hibernate/persister/collection/CollectionPersister;)V",
                        6144L).setTargetMethodName("collectionAdd").setEnterParameterIndices(
                        new int[] {0}),
                new InterceptionDefinition("org/hibernate/engine/PersistenceContext", ADD_COLLECTION_METHOD,
                        "(Lorg/hibernate/collection/PersistentCollection;Lorg/hibernate/engine/CollectionEntry;Ljava/io/Serializable;Lorg/hibernate/EntityMode;)V",
                        6144L).setTargetMethodName("collectionAdd").setEnterParameterIndices(
                        new int[] {0}),
                new InterceptionDefinition("org/hibernate/engine/PersistenceContext", ADD_COLLECTION_METHOD,
                        "(Lorg/hibernate/collection/PersistentCollection;)Lorg/hibernate/engine/CollectionEntry;",
                        6144L).setTargetMethodName("collectionAdd").setEnterParameterIndices(
                        new int[] {0}),

                new InterceptionDefinition("org/hibernate/engine/TwoPhaseLoad", "initializeEntity",
                        "(Ljava/lang/Object;ZLorg/hibernate/engine/SessionImplementor;Lorg/hibernate/event/PreLoadEvent;Lorg/hibernate/event/PostLoadEvent;)V",
                        6144L).setTargetMethodName("initializeEntity").setEnterParameterIndices(
                        new int[] {0}),

                // Entity loads
                new InterceptionDefinition("org/hibernate/loader/entity/AbstractEntityLoader", LOAD_METHOD,
                        "(Lorg/hibernate/engine/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;Lorg/hibernate/LockOptions;)Ljava/lang/Object;",
                        34359738624L).setTargetMethodName(LOAD_METHOD).setFilter(InterceptionCategory.HIBERNATE_3),
                new InterceptionDefinition("org/hibernate/loader/entity/AbstractEntityLoader", LOAD_METHOD,
                        "(Lorg/hibernate/engine/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;)Ljava/lang/Object;",
                        34359738624L).setTargetMethodName(LOAD_METHOD).setFilter(InterceptionCategory.HIBERNATE_3),
                new InterceptionDefinition("org/hibernate/loader/entity/EntityLoader", LOAD_METHOD,
                        "(Lorg/hibernate/engine/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;)Ljava/lang/Object;",
                        34359738624L).setTargetMethodName(LOAD_METHOD).setFilter(InterceptionCategory.HIBERNATE_3),

                // Collections
                new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentSet", "add", "(Ljava/lang/Object;)Z",
                        6144L).setTargetMethodName("collectionAdd").setEnterParameterIndices(
                        new int[] {0}),
                new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentSet", "addAll", "(Ljava/util/Collection;)Z",
                        6144L).setTargetMethodName("collectionAddAll").setEnterParameterIndices(
                        new int[] {0}),
                new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentMap", "put",
                        "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", 6144L).setTargetMethodName(
                        "mapPut").setEnterParameterIndices(new int[] {0, 1}),
                new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentMap", "putAll", "(Ljava/util/Map;)V",
                        6144L).setTargetMethodName("mapPutAll").setEnterParameterIndices(
                        new int[] {0}),
                new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentList", "add", "(Ljava/lang/Object;)Z",
                        6144L).setTargetMethodName("collectionAdd").setEnterParameterIndices(
                        new int[] {0}),
                new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentList", "add", "(ILjava/lang/Object;)V",
                        6144L).setTargetMethodName("collectionAdd").setEnterParameterIndices(
                        new int[] {1}),
                new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentList", "addAll",
                        "(Ljava/util/Collection;)Z", 6144L).setTargetMethodName(
                        "collectionAddAll").setEnterParameterIndices(new int[] {0}),
                new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentList", "addAll",
                        "(ILjava/util/Collection;)Z", 6144L).setTargetMethodName(
                        "collectionAddAll").setEnterParameterIndices(new int[] {1}),
                new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentList", "set",
                        "(ILjava/lang/Object;)Ljava/lang/Object;", 6144L).setTargetMethodName(
                        "collectionAdd").setEnterParameterIndices(new int[] {1}),
                new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentBag", "add", "(Ljava/lang/Object;)Z",
                        6144L).setTargetMethodName("collectionAdd").setEnterParameterIndices(
                        new int[] {0}),
                new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentBag", "add", "(ILjava/lang/Object;)V",
                        6144L).setTargetMethodName("collectionAdd").setEnterParameterIndices(
                        new int[] {1}),
                new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentBag", "addAll",
                        "(Ljava/util/Collection;)Z", 6144L).setTargetMethodName(
                        "collectionAddAll").setEnterParameterIndices(new int[] {0}),
                new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentBag", "addAll",
                        "(ILjava/util/Collection;)Z", 6144L).setTargetMethodName(
                        "collectionAddAll").setEnterParameterIndices(new int[] {1}),
                new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentBag", "set",
                        "(ILjava/lang/Object;)Ljava/lang/Object;", 6144L).setTargetMethodName(
                        "collectionAdd").setEnterParameterIndices(new int[] {1}),
                new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentIdentifierBag", "add",
                        "(Ljava/lang/Object;)Z", 6144L).setTargetMethodName("collectionAdd").setEnterParameterIndices(
                        new int[] {0}),
                new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentIdentifierBag", "add",
                        "(ILjava/lang/Object;)V", 6144L).setTargetMethodName("collectionAdd").setEnterParameterIndices(
                        new int[] {1}),
                new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentIdentifierBag", "addAll",
                        "(Ljava/util/Collection;)Z", 6144L).setTargetMethodName(
                        "collectionAddAll").setEnterParameterIndices(new int[] {0}),
                new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentIdentifierBag", "addAll",
                        "(ILjava/util/Collection;)Z", 6144L).setTargetMethodName(
                        "collectionAddAll").setEnterParameterIndices(new int[] {1}),
                new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentIdentifierBag", "set",
                        "(ILjava/lang/Object;)Ljava/lang/Object;", 6144L).setTargetMethodName(
                        "collectionAdd").setEnterParameterIndices(new int[] {1}), };
    }
}
