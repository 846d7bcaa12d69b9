/*
 * Receives callbacks from instrumented Hibernate and JDBC methods and turns them into updates on
 * the owning JPA probe's state, so that query executions, entity actions and batches can be timed
 * and described. getBaseInterceptionMethods and getExtraInterceptionMethods list the classes,
 * methods and descriptors to hook, and the handler name each hook routes to. The handlers read or
 * change the ProbeState returned by getOwnerState: its OperationGroup drives flush and batch
 * grouping, its TimingState holds the pending payload, and its active flag covers native
 * operations. The payload recorders act only while contextImpl reports recording, and each one
 * keeps an already pending payload rather than replacing it. Each paired start and end handler
 * delegates to owner.endRequest and owner.endTiming.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.wrapper.PayloadAccess;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.util.InterceptionCategory;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptionMethod;

/**
 * Handler methods here take the target method names given in the interception definitions, and
 * they share state only through getOwnerState and the owner probe supplied to the superclass
 * constructor.
 */
public class HibernateProbe extends HibernateActionProbe {

   /**
    * Class names are written in JVM internal form with slashes, matching the descriptors paired
    * with them in the definitions below.
    */
   static final String BATCHING_BATCH_CLASS = "org/hibernate/engine/jdbc/batch/internal/BatchingBatch";
   /**
    * Serves both as the hooked method name and as the handler name for the BatchingBatch execution
    * hook.
    */
   static final String PERFORM_EXECUTION_METHOD = "performExecution";

   /**
    * Prefixes that are joined with collection class simple names, so each persistent collection
    * type is hooked under both packages with the same handlers.
    */
   static final String COLLECTION_INTERNAL_PACKAGE = "org/hibernate/collection/internal/";
   static final String COLLECTION_SPI_PACKAGE = "org/hibernate/collection/spi/";

   /**
    * Holds the queue class whose addAction overloads and the persistence context class whose
    * addCollection overloads are hooked in the extra definitions.
    */
   static final String ACTION_QUEUE_CLASS2 = "org/hibernate/engine/spi/ActionQueue";
   static final String STATEFUL_CONTEXT_CLASS = "org/hibernate/engine/internal/StatefulPersistenceContext";

   /**
    * Holds query, criteria and session implementation classes; the query and collection filter
    * ones are hooked for scroll, list, iterate and executeUpdate.
    */
   static final String QUERY_IMPL_CLASS2 = "org/hibernate/internal/QueryImpl";
   static final String CRITERIA_IMPL_CLASS2 = "org/hibernate/internal/CriteriaImpl";
   static final String SQL_QUERY_IMPL_CLASS2 = "org/hibernate/internal/SQLQueryImpl";
   static final String INTERNAL_COLLECTION_FILTER_CLASS = "org/hibernate/internal/CollectionFilterImpl";
   static final String SESSION_IMPL_CLASS2 = "org/hibernate/internal/SessionImpl";

   /**
    * Holds query classes whose doScroll, doList, iterate and doExecuteUpdate methods are hooked.
    */
   static final String ABSTRACT_PRODUCED_QUERY_CLASS = "org/hibernate/query/internal/AbstractProducedQuery";
   static final String QUERY_COLLECTION_FILTER_CLASS = "org/hibernate/query/internal/CollectionFilterImpl";
   static final String NATIVE_QUERY_IMPL_CLASS = "org/hibernate/query/internal/NativeQueryImpl";

   /**
    * These are private because only getBaseInterceptionMethods uses them.
    */
   private static final String SQM_QUERY_IMPL_CLASS = "org/hibernate/query/sqm/internal/QuerySqmImpl";
   private static final String SQM_SELECTION_QUERY_CLASS = "org/hibernate/query/sqm/internal/SqmSelectionQueryImpl";
   private static final String SQL_NATIVE_QUERY_CLASS = "org/hibernate/query/sql/internal/NativeQueryImpl";
   private static final String PROCEDURE_CALL_IMPL_CLASS = "org/hibernate/procedure/internal/ProcedureCallImpl";
   /**
    * Unlike the other constants this name is dot-separated; it is passed unchanged to
    * InterceptionDefinition for both executeQuery and the constructor hooks.
    */
   private static final String DEFERRED_RESULT_SET_CLASS = "org.hibernate.sql.results.jdbc.internal.DeferredResultSetAccess";

   /**
    * queryMode is handed straight to the superclass together with the owning probe; this class
    * keeps no fields of its own.
    */
   public HibernateProbe(JpaProbe probe, boolean queryMode) {
      super(probe, queryMode);
   }

   /**
    * Closes the current operation group only when recording and when the group is both active and
    * deferred, passing true as the third endGroup argument, whereas recordEntity passes false.
    */
   public void onFlush(Object originalEvent) {
      if (contextImpl.isRecording()) {
         JpaProbe.ProbeState ps = getOwnerState();
         JpaProbe.OperationGroup currentOp = ps.group;
         // If either flag is false, for example after pauseCapture has called setActive(false,
         // false), the flush event is ignored.
         if (currentOp.active && currentOp.deferred) {
            owner.endGroup(ps, originalEvent, true);
         }
      }
   }

   /**
    * Unlike onFlush this does not check isRecording, so a group opened while recording can still
    * be flushed after recording stops.
    */
   public void finishFlush() {
      JpaProbe.ProbeState ps = getOwnerState();
      JpaProbe.OperationGroup operationGroup = ps.group;
      // The same active-and-deferred condition as onFlush and beginFlush guards this call, so a
      // group that was deactivated is never flushed here.
      if (operationGroup.active && operationGroup.deferred) {
         owner.flushGroup(ps);
      }
   }

   /**
    * Runs owner.exitGroup for an active deferred group; like finishFlush it skips the recording
    * check so group state can always be unwound.
    */
   public void beginFlush() {
      JpaProbe.ProbeState ps = getOwnerState();
      JpaProbe.OperationGroup operationGroup = ps.group;
      if (operationGroup.active && operationGroup.deferred) {
         owner.exitGroup(ps);
      }
   }

   /**
    * The intercepted value is first passed through accessor.unwrapResult, so the owner tracks the
    * unwrapped entity rather than the raw argument or result.
    */
   public void recordEntityName(ArgumentAccessor accessor, Object object) {
      if (contextImpl.isRecording()) {
         JpaProbe.ProbeState ps = getOwnerState();
         // The third argument is always null from this class, both here and in recordAction.
         owner.trackEntity(ps, accessor.unwrapResult(object), null);
      }
   }

   /**
    * Same as recordEntityName but tracks the object as given, without unwrapping it through an
    * accessor.
    */
   public void recordAction(Object object) {
      if (contextImpl.isRecording()) {
         JpaProbe.ProbeState ps = getOwnerState();
         owner.trackEntity(ps, object, null);
      }
   }

   /**
    * Ends the current group with this object and false as the last argument, without checking the
    * group's active or deferred flags as onFlush does.
    */
   public void recordEntity(Object object) {
      if (contextImpl.isRecording()) {
         JpaProbe.ProbeState ps = getOwnerState();
         owner.endGroup(ps, object, false);
      }
   }

   /**
    * Flushes the group unconditionally, unlike finishFlush, which needs the active and deferred
    * flags, and then clears both flags so later flush hooks skip this group.
    */
   public void resetBatch() {
      JpaProbe.ProbeState ps = getOwnerState();
      owner.flushGroup(ps);
      // Clearing happens after the flush, so owner.flushGroup still sees the group in the state it
      // had before the reset.
      ps.group.setActive(false, false);
   }

   /**
    * pauseCapture and pauseRecording do the same thing; neither checks isRecording, so capture can
    * be stopped at any time.
    */
   public void pauseCapture() {
      getOwnerState().group.setActive(false, false);
   }

   /**
    * setActive(true, true) is the only call in this class that re-enables the group, and it
    * happens only while recording; pauseCapture, pauseRecording and resetBatch all pass false,
    * false.
    */
   public void resumeCapture() {
      if (contextImpl.isRecording()) {
         getOwnerState().group.setActive(true, true);
      }
   }

   public void pauseRecording() {
      getOwnerState().group.setActive(false, false);
   }

   /**
    * Records the criteria's query text as the pending payload only when no payload is pending yet,
    * so an earlier recorder's payload is kept.
    */
   public void recordCriteria(ArgumentAccessor accessor, Object object) {
      if (contextImpl.isRecording()) {
         JpaProbe.TimingState ts = getOwnerState().timing;
         // The first recorder wins: if trackIfNotDeferred or openPayload already set ts.event,
         // this call leaves it untouched.
         if (ts.event == null) {
            ts.event = new JpaProbe.DescribedPayload(contextImpl, accessor.queryText(object), 4, null);
         }
      }
   }

   /**
    * Scroll, iterate, save, collect, native-exec and query-exec handlers all come in start/end
    * pairs with identical bodies: start calls owner.endRequest and end calls owner.endTiming.
    */
   public void startScroll() {
      owner.endRequest();
   }

   /**
    * Pairs with startScroll; the timing is ended through the owner, which holds the pending
    * TimingState.
    */
   public void endScroll() {
      owner.endTiming();
   }

   /**
    * Like recordCriteria, but builds the payload from accessor.queryName instead of queryText, and
    * again only when ts.event is still null.
    */
   public void trackIfNotDeferred(ArgumentAccessor accessor, Object object) {
      if (contextImpl.isRecording()) {
         JpaProbe.TimingState ts = getOwnerState().timing;
         if (ts.event == null) {
            // A null name from the accessor still produces a payload here, unlike recordNative,
            // which skips null or empty text.
            ts.event = new JpaProbe.DescribedPayload(contextImpl, accessor.queryName(object), 4, null);
         }
      }
   }

   /**
    * Same body as startScroll; owner.endRequest runs before the intercepted iterate call.
    */
   public void startIterate() {
      owner.endRequest();
   }

   /**
    * Same body as endScroll.
    */
   public void endIterate() {
      owner.endTiming();
   }

   /**
    * Builds a payload described without immediate mode; recordTypedQueryNow is the same but passes
    * true for isImmediate.
    */
   public void recordTypedQuery(int paramIndex, ArgumentAccessor accessor, Object queryInstance) {
      if (contextImpl.isRecording()) {
         openPayload(accessor, paramIndex, queryInstance, false);
      }
   }

   /**
    * Shared by recordTypedQuery and recordTypedQueryNow; paramIndex becomes the payload's numeric
    * argument, and the target is described with the normalizeCriteria setting read from JpaProbe.
    */
   private void openPayload(ArgumentAccessor accessor, int paramIndex, Object target, boolean isImmediate) {
      JpaProbe.TimingState tailState = getOwnerState().timing;
      // An existing pending payload is kept, so for example a scroll that nests a list call
      // records only the outer description.
      if (tailState.event == null) {
         tailState.event = new JpaProbe.DescribedPayload(contextImpl,
                 accessor.describeTarget(target, isImmediate, JpaProbe.normalizeCriteria), paramIndex, null);
      }
   }

   /**
    * Same body as startScroll.
    */
   public void startSave() {
      owner.endRequest();
   }

   /**
    * Same body as endScroll.
    */
   public void endSave() {
      owner.endTiming();
   }

   /**
    * Called with a paramIndex of 0 or 1 from recordNativeQuery; callers that hook the probe
    * directly may pass other values.
    */
   public void recordTypedQueryNow(int paramIndex, ArgumentAccessor accessor, Object queryInstance) {
      if (contextImpl.isRecording()) {
         openPayload(accessor, paramIndex, queryInstance, true);
      }
   }

   /**
    * Same body as startScroll.
    */
   public void startCollect() {
      owner.endRequest();
   }

   /**
    * Same body as endScroll.
    */
   public void endCollect() {
      owner.endTiming();
   }

   /**
    * Sets paused before creating the payload, which arms recordPayloadNow to attach this payload
    * to the next non-null instance it sees; finishDeferred later clears the flag.
    */
   public void recordPayload3(ArgumentAccessor accessor, Object object) {
      if (contextImpl.isRecording()) {
         JpaProbe.TimingState ts = getOwnerState().timing;
         if (ts.event == null) {
            // paused is set only when a new payload is created, so if another recorder's payload
            // is already pending, recordPayloadNow will not attach it.
            ts.paused = true;
            ts.event = new JpaProbe.DescribedPayload(contextImpl,
                    accessor.describeTarget(object, true, JpaProbe.normalizeCriteria), 0, null);
         }
      }
   }

   /**
    * Ends the deferred sequence started by recordPayload3: paused is reset first and then the
    * timing state is cleared, so neither a stale flag nor a stale payload survives into the next
    * call.
    */
   public void finishDeferred() {
      JpaProbe.TimingState timingState = getOwnerState().timing;
      timingState.paused = false;
      timingState.clear();
   }

   /**
    * Supplies the per-target operations the handlers need to read query text, names and SQL and to
    * move payloads between objects; an implementation is passed in with each intercepted call.
    */
   public interface ArgumentAccessor extends ValueExtractor {

      /**
       * Used by recordPayloadNow, whose result replaces the instance being returned; the
       * reflective exceptions reach the caller through that method's throws Throwable.
       */
      Object invokeWithPayload(Object target, BasePayloadInfo payload) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException;

      /**
       * Used by recordCriteria as the description of a criteria payload.
       */
      String queryText(Object query);

      /**
       * Used by recordEntityName before the entity is handed to owner.trackEntity.
       */
      Object unwrapResult(Object value);

      /**
       * Used by trackIfNotDeferred; a null return still creates a payload.
       */
      String queryName(Object query);

      /**
       * Used by openPayload and recordPayload3, which pass the immediate flag and
       * JpaProbe.normalizeCriteria as normalize.
       */
      String describeTarget(Object query, boolean immediate, boolean normalize);

      /**
       * Used by recordNative; a null or empty return means no payload is created.
       */
      String sqlText(Object query);

      /**
       * Used by recordResult to reach the object that may implement PayloadAccess and carry a
       * stored payload.
       */
      Object unwrapPayload(Object query);
   }

   /**
    * Each definition names a class, a method, its JVM descriptor and a flag value, and routes the
    * call to the handler named by setTargetMethodName; every entry except autoFlushIfRequired also
    * sets the HIBERNATE_4 filter.
    */
   @Override
   public InterceptionDefinition[] getBaseInterceptionMethods() {
      // Several hooked methods share one handler name, for example scroll, list, iterate and
      // executeUpdate on the query implementation all route to query_0, so the handler cannot tell
      // which of them fired except through its arguments.
      return new InterceptionDefinition[] {
              (new InterceptionDefinition(QUERY_IMPL_CLASS2, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 34359738624L)).
                      setTargetMethodName("query_0").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(QUERY_IMPL_CLASS2, "list", "()Ljava/util/List;", 34359738624L)).setTargetMethodName("query_0").
                      setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(QUERY_IMPL_CLASS2, "iterate", "()Ljava/util/Iterator;", 34359738624L)).
                      setTargetMethodName("query_0").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(QUERY_IMPL_CLASS2, "executeUpdate", "()I", 34359738624L)).setTargetMethodName("query_0").
                      setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(CRITERIA_IMPL_CLASS2, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 34359738624L)).
                      setTargetMethodName("criteria").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(CRITERIA_IMPL_CLASS2, "list", "()Ljava/util/List;", 34359738624L)).setTargetMethodName("criteria").
                      setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(SQL_QUERY_IMPL_CLASS2, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 34359738624L)).
                      setTargetMethodName("query_1").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(SQL_QUERY_IMPL_CLASS2, "list", "()Ljava/util/List;", 34359738624L)).setTargetMethodName("query_1").
                      setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(SQL_QUERY_IMPL_CLASS2, "iterate", "()Ljava/util/Iterator;", 34359738624L)).
                      setTargetMethodName("query_1").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(SQL_QUERY_IMPL_CLASS2, "executeUpdate", "()I", 34359738624L)).setTargetMethodName("query_1").
                      setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(INTERNAL_COLLECTION_FILTER_CLASS, "list", "()Ljava/util/List;", 34359738624L)).
                      setTargetMethodName("query_3").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(INTERNAL_COLLECTION_FILTER_CLASS, "iterate", "()Ljava/util/Iterator;", 34359738624L)).
                      setTargetMethodName("query_3").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(SESSION_IMPL_CLASS2, "autoFlushIfRequired", "(Ljava/util/Set;)Z",
                      16640L)).setTargetMethodName("autoFlush"),
              (new InterceptionDefinition(ABSTRACT_PRODUCED_QUERY_CLASS, "doScroll",
                      "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;",
                      34359738624L)).setTargetMethodName("query_0").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(ABSTRACT_PRODUCED_QUERY_CLASS, "doList", "()Ljava/util/List;",
                      34359738624L)).setTargetMethodName("query_0").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(ABSTRACT_PRODUCED_QUERY_CLASS, "iterate", "()Ljava/util/Iterator;",
                      34359738624L)).setTargetMethodName("abstractIterate").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(ABSTRACT_PRODUCED_QUERY_CLASS, "doExecuteUpdate", "()I",
                      34359738624L)).setTargetMethodName("query_0").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(QUERY_COLLECTION_FILTER_CLASS, "list", "()Ljava/util/List;",
                      34359738624L)).setTargetMethodName("query_3").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(QUERY_COLLECTION_FILTER_CLASS, "iterate", "()Ljava/util/Iterator;",
                      34359738624L)).setTargetMethodName("query_3").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(NATIVE_QUERY_IMPL_CLASS, "doScroll",
                      "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;",
                      34359738624L)).setTargetMethodName("query_1").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(NATIVE_QUERY_IMPL_CLASS, "doList", "()Ljava/util/List;",
                      34359738624L)).setTargetMethodName("query_1").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(NATIVE_QUERY_IMPL_CLASS, "doExecuteUpdate", "()I",
                      34359738624L)).setTargetMethodName("query_1").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(SQM_QUERY_IMPL_CLASS, "scroll",
                      "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;",
                      34359755008L)).setTargetMethodName("scroll6").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(SQM_QUERY_IMPL_CLASS, "doScroll",
                      "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;",
                      34359755008L)).setTargetMethodName("scroll6").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(SQM_QUERY_IMPL_CLASS, "doList", "()Ljava/util/List;",
                      34359738624L)).setTargetMethodName("sqm6_0").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(SQM_QUERY_IMPL_CLASS, "doExecuteUpdate", "()I",
                      34359738624L)).setTargetMethodName("sqm6_0").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(PROCEDURE_CALL_IMPL_CLASS, "scroll",
                      "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;",
                      34359738624L)).setTargetMethodName("query6_0").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(PROCEDURE_CALL_IMPL_CLASS, "doScroll",
                      "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;",
                      34359738624L)).setTargetMethodName("query6_0").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(PROCEDURE_CALL_IMPL_CLASS, "doList", "()Ljava/util/List;",
                      34359738624L)).setTargetMethodName("query6_0").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(PROCEDURE_CALL_IMPL_CLASS, "doExecuteUpdate", "()I",
                      34359738624L)).setTargetMethodName("query6_0").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(SQM_SELECTION_QUERY_CLASS, "doScroll",
                      "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;",
                      34359738624L)).setTargetMethodName("query6_0").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(SQM_SELECTION_QUERY_CLASS, "doList", "()Ljava/util/List;",
                      34359738624L)).setTargetMethodName("query6_0").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(SQL_NATIVE_QUERY_CLASS, "scroll",
                      "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;",
                      34359738624L)).setTargetMethodName("query6_1").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(SQL_NATIVE_QUERY_CLASS, "doScroll",
                      "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;",
                      34359738624L)).setTargetMethodName("query6_1").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(SQL_NATIVE_QUERY_CLASS, "doList", "()Ljava/util/List;",
                      34359738624L)).setTargetMethodName("query6_1").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(SQL_NATIVE_QUERY_CLASS, "doExecuteUpdate", "()I",
                      34359738624L)).setTargetMethodName("query6_1").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(DEFERRED_RESULT_SET_CLASS, "executeQuery", "()V",
                      34359738624L)).setTargetMethodName("deferredQuery").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(DEFERRED_RESULT_SET_CLASS, "<init>", "(Lorg/hibernate/sql/exec/spi/JdbcSelect;Lorg/hibernate/sql/exec/spi/JdbcParameterBindings;Lorg/hibernate/sql/exec/spi/ExecutionContext;Ljava/util/function/Function;)V",
                      6144L)).setTargetMethodName("deferredInit").
                      setEnterParameterIndices(new int[] { 2 }).setFilterIndex(2).setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(DEFERRED_RESULT_SET_CLASS, "<init>",
                      "(Lorg/hibernate/sql/exec/spi/JdbcOperationQuerySelect;Lorg/hibernate/sql/exec/spi/JdbcParameterBindings;Lorg/hibernate/sql/exec/spi/ExecutionContext;Ljava/util/function/Function;)V",
                      6144L)).setTargetMethodName("deferredInit").
                      setEnterParameterIndices(new int[] { 2 }).setFilterIndex(2).setFilter(InterceptionCategory.HIBERNATE_4) };
   }

   /**
    * Extends the base list with hooks for cascades, batching, JDBC statement batches, queued
    * actions, flush listeners, collection mutations and entity loading; handler names such as
    * execute and collectionAdd are shared across many definitions.
    */
   @Override
   public InterceptionDefinition[] getExtraInterceptionMethods() {
      // Built up front because the same object is used twice: as the enter method of the
      // three-argument-session loadPlan definition, and as an element of the returned array.
      InterceptionDefinition loadPlanMethod = new InterceptionDefinition("org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader", "load",
              "(Ljava/io/Serializable;Ljava/lang/Object;Lorg/hibernate/engine/spi/SharedSessionContractImplementor;Lorg/hibernate/LockOptions;Ljava/lang/Boolean;)Ljava/lang/Object;",
              34359738624L).setTargetMethodName("loadPlan").
              setFilter(InterceptionCategory.HIBERNATE_4);
      // setEnterParameterIndices lists zero-based argument positions, for example { 1 } on
      // add(int, Object) selects the element rather than the index, and { 0, 1 } on put selects
      // both key and value.
      return new InterceptionDefinition[] {
              (new InterceptionDefinition("org/hibernate/engine/internal/Cascade", "cascade",
                      "(Lorg/hibernate/persister/entity/EntityPersister;Ljava/lang/Object;Ljava/lang/Object;)V", 16384L)).
                       setTargetMethodName("cascade").setEnterParameterIndices(new int[] { 1 }),
              (new InterceptionDefinition("org/hibernate/engine/internal/Cascade", "cascade",
                      "(Lorg/hibernate/engine/spi/CascadingAction;Lorg/hibernate/engine/internal/CascadePoint;Lorg/hibernate/event/spi/EventSource;Lorg/hibernate/persister/entity/EntityPersister;Ljava/lang/Object;Ljava/lang/Object;)V",
                      16384L)).
                    setTargetMethodName("cascade").setEnterParameterIndices(new int[] { 4 }),
              (new InterceptionDefinition(BATCHING_BATCH_CLASS, "addToBatch", "()V", 34359744512L)).
                    setTargetMethodName("addToBatch4").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(BATCHING_BATCH_CLASS, PERFORM_EXECUTION_METHOD, "()V", 16384L)).
                    setTargetMethodName(PERFORM_EXECUTION_METHOD),
              (new InterceptionDefinition("org.hibernate.engine.jdbc.batch.internal.BatchImpl", "addToBatch",
                      "(Lorg/hibernate/engine/jdbc/mutation/JdbcValueBindings;Lorg/hibernate/engine/jdbc/mutation/TableInclusionChecker;)V",
                      34359744512L)).setTargetMethodName("addToBatchImpl"),
              (new InterceptionDefinition("org.hibernate.engine.jdbc.batch.internal.BatchImpl", "performExecution", "()V",
                      34359738368L)).setTargetMethodName("batchImplExecution"),
              (new InterceptionDefinition("java/sql/Statement", "executeBatch", "()[I",
                      34359746880L)).setTargetMethodName("execBatch"),
              (new InterceptionDefinition("java/sql/Statement", "executeLargeBatch", "()[J",
                      34359746880L)).setTargetMethodName("execBatch"),
              (new InterceptionDefinition("org.hibernate.action.internal.CollectionUpdateAction", "execute", "()V",
                      34359738368L)).setTargetMethodName("executeCheck").
                      setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition("org.hibernate.action.internal.CollectionRemoveAction", "execute", "()V",
                      34359738368L)).setTargetMethodName("execute").
                      setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition("org.hibernate.action.internal.CollectionRecreateAction", "execute", "()V",
                      34359738368L)).setTargetMethodName("execute").
                      setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition("org.hibernate.action.internal.EntityUpdateAction", "execute", "()V",
                      34359738368L)).setTargetMethodName("execute").
                      setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition("org.hibernate.action.internal.EntityIdentityInsertAction", "execute", "()V",
                      34359738368L)).setTargetMethodName("execute").
                      setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition("org.hibernate.action.internal.EntityDeleteAction", "execute", "()V",
                      34359738368L)).setTargetMethodName("execute").
                      setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition("org.hibernate.action.internal.EntityInsertAction", "execute", "()V",
                      34359738368L)).setTargetMethodName("execute").
                      setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition("org.hibernate.engine.jdbc.internal.JdbcCoordinatorImpl", "getBatch",
                      "(Lorg/hibernate/engine/jdbc/batch/spi/BatchKey;)Lorg/hibernate/engine/jdbc/batch/spi/Batch;",
                      6144L)).setTargetMethodName("jdbcUsage"),
              (new InterceptionDefinition("org.hibernate.engine.jdbc.internal.JdbcCoordinatorImpl", "getBatch",
                      "(Lorg/hibernate/engine/jdbc/batch/spi/BatchKey;Ljava/lang/Integer;Ljava/util/function/Supplier;)Lorg/hibernate/engine/jdbc/batch/spi/Batch;",
                      6144L)).setTargetMethodName("jdbcUsage"),
              (new InterceptionDefinition("org.hibernate.engine.jdbc.internal.JdbcCoordinatorImpl", "getStatementPreparer",
                      "()Lorg/hibernate/engine/jdbc/spi/StatementPreparer;",
                      6144L)).setTargetMethodName("jdbcUsage"),
              (new InterceptionDefinition("org.hibernate.engine.jdbc.internal.JdbcCoordinatorImpl", "getMutationStatementPreparer",
                      "()Lorg/hibernate/engine/jdbc/spi/MutationStatementPreparer;",
                      6144L)).setTargetMethodName("jdbcUsage"),
              (new InterceptionDefinition(ACTION_QUEUE_CLASS2, "addAction", "(Lorg/hibernate/action/internal/CollectionRecreateAction;)V",
                      6144L)).setTargetMethodName("addAction").
                      setEnterParameterIndices(new int[] { 0 }).setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(ACTION_QUEUE_CLASS2, "addAction", "(Lorg/hibernate/action/internal/CollectionRemoveAction;)V",
                      6144L)).setTargetMethodName("addAction").
                      setEnterParameterIndices(new int[] { 0 }).setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(ACTION_QUEUE_CLASS2, "addAction", "(Lorg/hibernate/action/internal/CollectionUpdateAction;)V",
                      6144L)).setTargetMethodName("addAction").
                      setEnterParameterIndices(new int[] { 0 }).setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(ACTION_QUEUE_CLASS2, "addAction", "(Lorg/hibernate/action/internal/EntityDeleteAction;)V",
                      6144L)).setTargetMethodName("addAction").
                      setEnterParameterIndices(new int[] { 0 }).setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(ACTION_QUEUE_CLASS2, "addAction", "(Lorg/hibernate/action/internal/EntityIdentityInsertAction;)V",
                      6144L)).setTargetMethodName("addAction").
                      setEnterParameterIndices(new int[] { 0 }).setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(ACTION_QUEUE_CLASS2, "addAction", "(Lorg/hibernate/action/internal/EntityInsertAction;)V",
                      6144L)).setTargetMethodName("addAction").
                      setEnterParameterIndices(new int[] { 0 }).setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(ACTION_QUEUE_CLASS2, "addAction", "(Lorg/hibernate/action/internal/EntityUpdateAction;)V",
                      6144L)).setTargetMethodName("addAction").
                      setEnterParameterIndices(new int[] { 0 }).setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition("org/hibernate/event/internal/DefaultFlushEntityEventListener", "onFlushEntity", "(Lorg/hibernate/event/spi/FlushEntityEvent;)V",
                      16384L)).setTargetMethodName("onFlushEntity").
                      setEnterParameterIndices(new int[] { 0 }).setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition("org/hibernate/event/internal/AbstractFlushingEventListener", "flushEverythingToExecutions",
                      "(Lorg/hibernate/event/spi/FlushEvent;)V", 16384L)).setTargetMethodName("flushEverything"),
              (new InterceptionDefinition("org/hibernate/event/internal/DefaultSaveOrUpdateEventListener", "entityIsPersistent",
                      "(Lorg/hibernate/event/spi/SaveOrUpdateEvent;)Ljava/io/Serializable;", 6144L)).
                      setTargetMethodName("entityIs").
                      setEnterParameterIndices(new int[] { 0 }).setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition("org/hibernate/event/internal/DefaultSaveOrUpdateEventListener", "entityIsDetached",
                      "(Lorg/hibernate/event/spi/SaveOrUpdateEvent;)V", 6144L)).
                      setTargetMethodName("entityIs").
                      setEnterParameterIndices(new int[] { 0 }).setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition("org/hibernate/event/internal/DefaultSaveOrUpdateEventListener", "entityIsPersistent",
                      "(Lorg/hibernate/event/spi/SaveOrUpdateEvent;)Ljava/lang/Object;", 6144L)).
                      setTargetMethodName("entityIs").
                      setEnterParameterIndices(new int[] { 0 }).setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(STATEFUL_CONTEXT_CLASS, "addCollection",
                      "(Lorg/hibernate/collection/spi/PersistentCollection;Lorg/hibernate/engine/spi/CollectionEntry;Ljava/io/Serializable;)V",
                      6144L)).setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] { 0 }),
              (new InterceptionDefinition(STATEFUL_CONTEXT_CLASS, "addCollection",
                      "(Lorg/hibernate/collection/spi/PersistentCollection;Lorg/hibernate/persister/collection/CollectionPersister;)V",
                      6144L)).setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] { 0 }),
              (new InterceptionDefinition(STATEFUL_CONTEXT_CLASS, "addCollection",
                      "(Lorg/hibernate/collection/spi/PersistentCollection;Lorg/hibernate/engine/spi/CollectionEntry;Ljava/lang/Object;)V",
                      6144L)).setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] { 0 }),
              (new InterceptionDefinition("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity",
                      "(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SessionImplementor;Lorg/hibernate/event/spi/PreLoadEvent;Lorg/hibernate/event/spi/PostLoadEvent;)V",
                      6144L)).setTargetMethodName("initializeEntity").setEnterParameterIndices(new int[] { 0 }),
              (new InterceptionDefinition("org/hibernate/loader/entity/AbstractEntityLoader", "load",
                      "(Lorg/hibernate/engine/spi/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;Lorg/hibernate/LockOptions;)Ljava/lang/Object;",
                      34359738624L)).setTargetMethodName("load").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(SESSION_IMPL_CLASS2, "initializeCollection", "(Lorg/hibernate/collection/spi/PersistentCollection;Z)V",
                      256L)).setTargetMethodName("initializeCollection").setEnterParameterIndices(new int[] { 0 }).
                      setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition(COLLECTION_INTERNAL_PACKAGE + "PersistentSet", "add",
                      "(Ljava/lang/Object;)Z", 6144L)).
                      setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] { 0 }),
              (new InterceptionDefinition(COLLECTION_INTERNAL_PACKAGE + "PersistentSet", "addAll",
                      "(Ljava/util/Collection;)Z", 6144L)).
                      setTargetMethodName("collectionAddAll").setEnterParameterIndices(new int[] { 0 }),
              (new InterceptionDefinition(COLLECTION_INTERNAL_PACKAGE + "PersistentMap", "put",
                      "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", 6144L)).
                      setTargetMethodName("mapPut").setEnterParameterIndices(new int[] { 0, 1 }),
              (new InterceptionDefinition(COLLECTION_INTERNAL_PACKAGE + "PersistentMap", "putAll",
                      "(Ljava/util/Map;)V", 6144L)).
                      setTargetMethodName("mapPutAll").setEnterParameterIndices(new int[] { 0 }),
              (new InterceptionDefinition(COLLECTION_INTERNAL_PACKAGE + "PersistentList", "add",
                      "(Ljava/lang/Object;)Z", 6144L)).
                      setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] { 0 }),
              (new InterceptionDefinition(COLLECTION_INTERNAL_PACKAGE + "PersistentList", "add",
                      "(ILjava/lang/Object;)V", 6144L)).
                      setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] { 1 }),
              (new InterceptionDefinition(COLLECTION_INTERNAL_PACKAGE + "PersistentList", "addAll",
                      "(Ljava/util/Collection;)Z", 6144L)).
                      setTargetMethodName("collectionAddAll").setEnterParameterIndices(new int[] { 0 }),
              (new InterceptionDefinition(COLLECTION_INTERNAL_PACKAGE + "PersistentList", "addAll",
                   "(ILjava/util/Collection;)Z", 6144L)).
                      setTargetMethodName("collectionAddAll").setEnterParameterIndices(new int[] { 1 }),
              (new InterceptionDefinition(COLLECTION_INTERNAL_PACKAGE + "PersistentList", "set",
                      "(ILjava/lang/Object;)Ljava/lang/Object;", 6144L)).
                      setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] { 1 }),
              (new InterceptionDefinition(COLLECTION_INTERNAL_PACKAGE + "PersistentBag", "add",
                      "(Ljava/lang/Object;)Z", 6144L)).
                      setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] { 0 }),
              (new InterceptionDefinition(COLLECTION_INTERNAL_PACKAGE + "PersistentBag", "add",
                      "(ILjava/lang/Object;)V", 6144L)).
                      setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] { 1 }),
              (new InterceptionDefinition(COLLECTION_INTERNAL_PACKAGE + "PersistentBag", "addAll",
                      "(Ljava/util/Collection;)Z", 6144L)).
                      setTargetMethodName("collectionAddAll").setEnterParameterIndices(new int[] { 0 }),
              (new InterceptionDefinition(COLLECTION_INTERNAL_PACKAGE + "PersistentBag", "addAll",
                      "(ILjava/util/Collection;)Z", 6144L)).
                      setTargetMethodName("collectionAddAll").setEnterParameterIndices(new int[] { 1 }),
              (new InterceptionDefinition(COLLECTION_INTERNAL_PACKAGE + "PersistentBag", "set",
                      "(ILjava/lang/Object;)Ljava/lang/Object;", 6144L)).
                      setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] { 1 }),
              (new InterceptionDefinition(COLLECTION_INTERNAL_PACKAGE + "PersistentIdentifierBag", "add",
                      "(Ljava/lang/Object;)Z", 6144L)).
                      setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] { 0 }),
              (new InterceptionDefinition(COLLECTION_INTERNAL_PACKAGE + "PersistentIdentifierBag", "add",
                      "(ILjava/lang/Object;)V", 6144L)).
                      setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] { 1 }),
              (new InterceptionDefinition(COLLECTION_INTERNAL_PACKAGE + "PersistentIdentifierBag", "addAll",
                   "(Ljava/util/Collection;)Z", 6144L)).
                      setTargetMethodName("collectionAddAll").setEnterParameterIndices(new int[] { 0 }),
              (new InterceptionDefinition(COLLECTION_INTERNAL_PACKAGE + "PersistentIdentifierBag", "addAll",
                      "(ILjava/util/Collection;)Z", 6144L)).
                      setTargetMethodName("collectionAddAll").setEnterParameterIndices(new int[] { 1 }),
              (new InterceptionDefinition(COLLECTION_INTERNAL_PACKAGE + "PersistentIdentifierBag", "set",
                   "(ILjava/lang/Object;)Ljava/lang/Object;", 6144L)).
                      setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] { 1 }),
              (new InterceptionDefinition(COLLECTION_SPI_PACKAGE + "PersistentSet", "add",
                      "(Ljava/lang/Object;)Z", 6144L)).
                      setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] { 0 }),
              (new InterceptionDefinition(COLLECTION_SPI_PACKAGE + "PersistentSet", "addAll",
                      "(Ljava/util/Collection;)Z", 6144L)).
                      setTargetMethodName("collectionAddAll").setEnterParameterIndices(new int[] { 0 }),
              (new InterceptionDefinition(COLLECTION_SPI_PACKAGE + "PersistentMap", "put",
                      "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", 6144L)).
                      setTargetMethodName("mapPut").setEnterParameterIndices(new int[] { 0, 1 }),
              (new InterceptionDefinition(COLLECTION_SPI_PACKAGE + "PersistentMap", "putAll",
                      "(Ljava/util/Map;)V", 6144L)).
                      setTargetMethodName("mapPutAll").setEnterParameterIndices(new int[] { 0 }),
              (new InterceptionDefinition(COLLECTION_SPI_PACKAGE + "PersistentList", "add",
                      "(Ljava/lang/Object;)Z", 6144L)).
                      setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] { 0 }),
              (new InterceptionDefinition(COLLECTION_SPI_PACKAGE + "PersistentList", "add",
                      "(ILjava/lang/Object;)V", 6144L)).
                      setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] { 1 }),
              (new InterceptionDefinition(COLLECTION_SPI_PACKAGE + "PersistentList", "addAll",
                      "(Ljava/util/Collection;)Z", 6144L)).
                      setTargetMethodName("collectionAddAll").setEnterParameterIndices(new int[] { 0 }),
              (new InterceptionDefinition(COLLECTION_SPI_PACKAGE + "PersistentList", "addAll",
                      "(ILjava/util/Collection;)Z", 6144L)).
                      setTargetMethodName("collectionAddAll").setEnterParameterIndices(new int[] { 1 }),
              (new InterceptionDefinition(COLLECTION_SPI_PACKAGE + "PersistentList", "set",
                   "(ILjava/lang/Object;)Ljava/lang/Object;", 6144L)).
                      setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] { 1 }),
              (new InterceptionDefinition(COLLECTION_SPI_PACKAGE + "PersistentBag", "add",
                      "(Ljava/lang/Object;)Z", 6144L)).
                      setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] { 0 }),
              (new InterceptionDefinition(COLLECTION_SPI_PACKAGE + "PersistentBag", "add",
                      "(ILjava/lang/Object;)V", 6144L)).
                      setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] { 1 }),
              (new InterceptionDefinition(COLLECTION_SPI_PACKAGE + "PersistentBag", "addAll",
                      "(Ljava/util/Collection;)Z", 6144L)).
                      setTargetMethodName("collectionAddAll").setEnterParameterIndices(new int[] { 0 }),
              (new InterceptionDefinition(COLLECTION_SPI_PACKAGE + "PersistentBag", "addAll",
                      "(ILjava/util/Collection;)Z", 6144L)).
                      setTargetMethodName("collectionAddAll").setEnterParameterIndices(new int[] { 1 }),
              (new InterceptionDefinition(COLLECTION_SPI_PACKAGE + "PersistentBag", "set",
                   "(ILjava/lang/Object;)Ljava/lang/Object;", 6144L)).
                      setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] { 1 }),
              (new InterceptionDefinition(COLLECTION_SPI_PACKAGE + "PersistentIdentifierBag", "add",
                      "(Ljava/lang/Object;)Z", 6144L)).
                      setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] { 0 }),
              (new InterceptionDefinition(COLLECTION_SPI_PACKAGE + "PersistentIdentifierBag", "add",
                      "(ILjava/lang/Object;)V", 6144L)).
                      setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] { 1 }),
              (new InterceptionDefinition(COLLECTION_SPI_PACKAGE + "PersistentIdentifierBag", "addAll",
                   "(Ljava/util/Collection;)Z", 6144L)).
                      setTargetMethodName("collectionAddAll").setEnterParameterIndices(new int[] { 0 }),
              (new InterceptionDefinition(COLLECTION_SPI_PACKAGE + "PersistentIdentifierBag", "addAll",
                      "(ILjava/util/Collection;)Z", 6144L)).
                      setTargetMethodName("collectionAddAll").setEnterParameterIndices(new int[] { 1 }),
              (new InterceptionDefinition(COLLECTION_SPI_PACKAGE + "PersistentIdentifierBag", "set",
                   "(ILjava/lang/Object;)Ljava/lang/Object;", 6144L)).
                      setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] { 1 }),
              (new InterceptionDefinition("org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader", "load",
                       "(Ljava/io/Serializable;Ljava/lang/Object;Lorg/hibernate/engine/spi/SessionImplementor;Lorg/hibernate/LockOptions;)Ljava/lang/Object;",
                       34359738624L)).setTargetMethodName("loadPlan").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity",
                       "(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SessionImplementor;Lorg/hibernate/event/spi/PreLoadEvent;)V",
                       6144L)).setTargetMethodName("initializeEntity").setEnterParameterIndices(new int[] { 0 }),
              (new InterceptionDefinition("org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader", "load",
                   "(Ljava/io/Serializable;Ljava/lang/Object;Lorg/hibernate/engine/spi/SharedSessionContractImplementor;Lorg/hibernate/LockOptions;)Ljava/lang/Object;",
                      34359738624L)).
                      setTargetMethodName("loadPlan").setEnterMethods(new InterceptionMethod[] { loadPlanMethod }).
                      setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity",
                   "(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SharedSessionContractImplementor;Lorg/hibernate/event/spi/PreLoadEvent;)V",
                   6144L)).setTargetMethodName("initializeEntity").setEnterParameterIndices(new int[] { 0 }),
              (new InterceptionDefinition("org/hibernate/loader/entity/AbstractEntityLoader", "load",
                       "(Lorg/hibernate/engine/spi/SharedSessionContractImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;Lorg/hibernate/LockOptions;)Ljava/lang/Object;",
                       34359738624L)).setTargetMethodName("load").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity",
                   "(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SharedSessionContractImplementor;Lorg/hibernate/event/spi/PreLoadEvent;Ljava/lang/Iterable;)V",
                       6144L)).setTargetMethodName("initializeEntity").setEnterParameterIndices(new int[] { 0 }), loadPlanMethod,
              (new InterceptionDefinition("org/hibernate/loader/entity/AbstractEntityLoader", "load",
                       "(Lorg/hibernate/engine/spi/SharedSessionContractImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;Lorg/hibernate/LockOptions;Ljava/lang/Boolean;)Ljava/lang/Object;",
                       34359738624L)).setTargetMethodName("load").setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition("org.hibernate.loader.ast.spi.SingleEntityLoader", "load",
                       "(Ljava/lang/Object;Lorg/hibernate/LockOptions;Ljava/lang/Boolean;Lorg/hibernate/engine/spi/SharedSessionContractImplementor;)Ljava/lang/Object;",
                       34359738640L)).setTargetMethodName("loadSingle").
                       setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition("org.hibernate.loader.ast.spi.SingleIdEntityLoader", "load",
                   "(Ljava/lang/Object;Ljava/lang/Object;Lorg/hibernate/LockOptions;Ljava/lang/Boolean;Lorg/hibernate/engine/spi/SharedSessionContractImplementor;)Ljava/lang/Object;",
                   34359738640L)).setTargetMethodName("loadSingle").
                   setFilter(InterceptionCategory.HIBERNATE_4),
              (new InterceptionDefinition("org/hibernate/sql/results/graph/entity/AbstractEntityInitializer", "initializeEntity",
                   "(Ljava/lang/Object;Lorg/hibernate/sql/results/jdbc/spi/RowProcessingState;Lorg/hibernate/engine/spi/SharedSessionContractImplementor;Lorg/hibernate/engine/spi/PersistenceContext;)V",
                   6144L)).setTargetMethodName("initializeEntity").setEnterParameterIndices(new int[] { 0 }),
              (new InterceptionDefinition("org/hibernate/sql/results/graph/entity/AbstractEntityInitializer", "initializeEntity",
                      "(Ljava/lang/Object;Lorg/hibernate/sql/results/jdbc/spi/RowProcessingState;)V",
                      6144L)).setTargetMethodName("initializeEntity").setEnterParameterIndices(new int[] { 0 })
      };
   }

   /**
    * Attaches the payload armed by recordPayload3 to the intercepted instance and returns what
    * invokeWithPayload gives back; in every other case the instance is returned unchanged,
    * including null.
    */
   public Object recordPayloadNow(ArgumentAccessor accessor, Object instance) throws Throwable {
      if (contextImpl.isRecording() && instance != null) {
         JpaProbe.TimingState ts = getOwnerState().timing;
         // Both conditions are needed: paused shows recordPayload3 armed the payload, and a null
         // event means it was already attached or never created.
         if (ts.paused && ts.event != null) {
            instance = accessor.invokeWithPayload(instance, ts.event);
            // Clearing the event after the first attachment means a second instance in the same
            // sequence is returned untouched, while paused stays true until finishDeferred.
            ts.event = null;
         }
      }

      return instance;
   }

   /**
    * Recovers a payload previously stored on the query object and makes it the pending one, so a
    * result read later can be timed against the stored payload.
    */
   public void recordResult(ArgumentAccessor accessor, Object queryInstance) {
      if (contextImpl.isRecording()) {
         JpaProbe.TimingState ts = getOwnerState().timing;
         // A pending payload takes priority; the stored one is not even looked up in that case.
         if (ts.event == null) {
            Object queryObject = accessor.unwrapPayload(queryInstance);
            // Objects that do not implement PayloadAccess, including a null unwrap result, leave
            // the timing state unchanged.
            if (queryObject instanceof PayloadAccess) {
               PayloadAccess access = (PayloadAccess)queryObject;
               JpaProbe.DescribedPayload payload = (JpaProbe.DescribedPayload)access.__ejt_getPayload();
               // A PayloadAccess object without a stored payload is skipped, so suspended stays
               // false and the flush handlers do nothing.
               if (payload != null) {
                  ProbeHandler.initTime(contextImpl, payload);
                  // The payload's time is initialised through ProbeHandler and it is marked
                  // deferred before being published as ts.event, so later readers never see it
                  // half prepared.
                  payload.setDeferred();
                  ts.event = payload;
                  ts.suspended = true;
               }
            }
         }
      }

   }

   /**
    * Completes a suspended timing through the owner with the probe's threadManager; suspended is
    * cleared first, so repeated calls finish the timing at most once.
    */
   public void flushDeferred() {
      JpaProbe.ProbeState ps = getOwnerState();
      JpaProbe.TimingState ts = ps.timing;
      // suspended is set only by recordResult, so without a preceding recordResult this method
      // does nothing.
      if (ts.suspended) {
         ts.suspended = false;
         owner.finishTiming(ps.threadManager, ts);
      }
   }

   /**
    * The alternative to flushDeferred: it also consumes the suspended flag but resets the timing
    * instead of finishing it.
    */
   public void flushDeferredOne() {
      JpaProbe.TimingState ts = getOwnerState().timing;
      if (ts.suspended) {
         ts.suspended = false;
         // Only the timing state is passed, so unlike flushDeferred no thread manager is involved.
         owner.resetTiming(ts);
      }
   }

   /**
    * Starts an action through the superclass with active forced to false; only a later markNative
    * turns it back on, which decides what endNative does.
    */
   public void recordActionPayload(ValueExtractor accessor, Object argumentInstance) {
      if (contextImpl.isRecording()) {
         JpaProbe.ProbeState ps = getOwnerState();
         // Resetting active before startAction keeps a flag left over from an earlier operation
         // from making endNative complete this one.
         ps.active = false;
         startAction(accessor, argumentInstance, ps);
      }
   }

   /**
    * Completes the operation when markNative ran during it and clears it otherwise, for example
    * when recording stopped before markNative could set the flag.
    */
   public void endNative() {
      JpaProbe.ProbeState ps = getOwnerState();
      // active is not reset here, so it stays as it is until the next recordActionPayload.
      if (ps.active) {
         owner.completeOperation(ps);
      } else {
         owner.clearOperation();
      }
   }

   /**
    * Clears the owner's operation regardless of the active flag.
    */
   public void clearNative() {
      owner.clearOperation();
   }

   /**
    * Only this handler sets active to true, and only while recording.
    */
   public void markNative() {
      if (contextImpl.isRecording()) {
         getOwnerState().active = true;
      }
   }

   /**
    * Chooses the paramIndex for recordTypedQueryNow from the runtime class name: a class whose
    * name ends in NativeQueryImpl gets 1, anything else, including a null instance, gets 0.
    */
   public void recordNativeQuery(ValueExtractor accessor, Object queryInstance) {
      if (contextImpl.isRecording()) {
         int category = 0;
         // The check uses the simple name suffix, so NativeQueryImpl in either of the two native
         // query packages maps to 1.
         if (queryInstance != null && queryInstance.getClass().getName().endsWith("NativeQueryImpl")) {
            category = 1;
         }
         // Recording is checked here and again inside recordTypedQueryNow; the inner check is
         // harmless when it repeats.
         recordTypedQueryNow(category, accessor, queryInstance);
      }
   }

   /**
    * Same body as startScroll.
    */
   public void startNativeExec() {
      owner.endRequest();
   }

   /**
    * Same body as endScroll.
    */
   public void endNativeExec() {
      owner.endTiming();
   }

   /**
    * Records the SQL text as the pending payload, but only for a non-null instance with non-empty
    * text and no payload already pending.
    */
   public void recordNative(ArgumentAccessor accessor, Object queryInstance) {
      if (contextImpl.isRecording() && queryInstance != null) {
         JpaProbe.TimingState ts = getOwnerState().timing;
         if (ts.event == null) {
            String descr = accessor.sqlText(queryInstance);
            // A null or empty SQL string leaves ts.event null, so a later recorder in the same
            // call can still supply the description.
            if (descr != null && descr.length() > 0) {
               ts.event = new JpaProbe.DescribedPayload(contextImpl, descr, 4, null);
            }
         }
      }
   }

   /**
    * Same body as startScroll.
    */
   public void startQueryExec() {
      owner.endRequest();
   }

   /**
    * Same body as endScroll.
    */
   public void endQueryExec() {
      owner.endTiming();
   }
}
