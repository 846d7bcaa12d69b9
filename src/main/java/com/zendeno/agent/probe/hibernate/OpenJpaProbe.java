/*
 * Hooks OpenJPA query execution, flushing, state-manager setup, row writes and batching, proxy
 * collection and map changes, and EntityManager find calls, and forwards each hook to the owning
 * JpaProbe. Most hooks do nothing unless contextImpl reports recording. Entities and rows are
 * mapped to PayloadKey origins in the shared state.entityOrigins map, so later writes can be tied
 * back to the operation that produced them. Pushed origins form a stack that some hooks push onto,
 * others pop, and registerCurrent reads without popping. The probe handles every OpenJPA object as
 * a plain Object and reads fields from it through ArgumentReader.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.structures.PayloadKey;
import com.zendeno.agent.util.InterceptionCategory;
import com.zendeno.agent.util.InterceptionDefinition;

import java.util.Map;

/**
 * Lists its interception targets in two tables, a base table and an extra table, and keeps the
 * handlers that those targets reach by their target method names.
 */
public class OpenJpaProbe extends JpaInterceptor {

  /**
   * These match the values detectKind returns: 0 when nothing matches, 1 for an exact
   * "openjpa.SQL" match, and 2 when the text contains "criteria".
   */
  private static final int KIND_DEFAULT = 0;
  private static final int KIND_SQL = 1;
  private static final int KIND_CRITERIA = 2;

  public OpenJpaProbe(JpaProbe owner, boolean queryMode) {
    super(owner, queryMode);
  }

  /**
   * Only the first event in a timing window is kept; a nested query finds timing.event already set
   * and changes nothing. The description comes from query.toString(), so query must not be null
   * while recording.
   */
  public void startQuery(ArgumentReader reader, Object query) {
    if (contextImpl.isRecording()) {
      JpaProbe.TimingState timing = getOwnerState().timing;
      if (timing.event == null) {
        timing.setDeferred(false);
        timing.event = new JpaProbe.DescribedPayload(contextImpl, query.toString(),
            detectKind(reader, query), null);
      }
    }
  }

  /**
   * Pairs with endTransaction, which closes timing on the owner.
   */
  public void startTransaction() {
    owner.endRequest();
  }

  public void endTransaction() {
    owner.endTiming();
  }

  /**
   * Works like startQuery, but the description is the class name and the kind is fixed at 4.
   */
  public void startClassSpan(Class type) {
    if (contextImpl.isRecording()) {
      JpaProbe.TimingState timing = getOwnerState().timing;
      if (timing.event == null) {
        timing.setDeferred(false);
        timing.event = new JpaProbe.DescribedPayload(contextImpl, type.getName(), 4, null);
      }
    }
  }

  /**
   * Same owner calls as the transaction pair: endRequest here and endTiming in endBatch.
   */
  public void startBatch() {
    owner.endRequest();
  }

  public void endBatch() {
    owner.endTiming();
  }

  public void addEvent() {
    if (contextImpl.isRecording()) {
      owner.endTimingCycle();
    }
  }

  public void finishSpan() {
    owner.resetTimingContext();
  }

  /**
   * Overwrites any origin already stored for handle.
   */
  public void registerObject(Object handle) {
    if (contextImpl.isRecording()) {
      JpaProbe.ProbeState state = getOwnerState();
      state.entityOrigins.put(handle, owner.currentOrigin(state));
    }
  }

  /**
   * The alias always gets the current origin. The original gets it too unless it is a String or a
   * Number, so value-like originals never gain an entry of their own.
   */
  public void registerAlias(Object original, Object alias) {
    if (contextImpl.isRecording()) {
      JpaProbe.ProbeState state = getOwnerState();
      PayloadKey key = owner.currentOrigin(state);
      Map entityOrigins = state.entityOrigins;
      entityOrigins.put(alias, key);
      if (!(original instanceof String) && !(original instanceof Number)) {
        entityOrigins.put(original, key);
      }
    }
  }

  /**
   * Keeps the first origin seen for target. An entry whose value is null counts as absent and is
   * replaced.
   */
  public void registerIfAbsent(Object target) {
    if (contextImpl.isRecording()) {
      JpaProbe.ProbeState state = getOwnerState();
      Map entityOrigins = state.entityOrigins;
      if (entityOrigins.get(target) == null) {
        entityOrigins.put(target, owner.currentOrigin(state));
      }
    }
  }

  /**
   * Pushes source as an origin; commitUnit pops one.
   */
  public void recordValue(Object source) {
    if (contextImpl.isRecording()) {
      owner.pushOrigin(getOwnerState(), source);
    }
  }

  public void commitUnit() {
    owner.popOrigin();
  }

  /**
   * Starts the event with the argument as its query and then tracks target against that same
   * state, so trackEntity sees the event prepareQuery just opened.
   */
  public void recordParameter(ArgumentReader reader, Object target, Object argument) {
    if (contextImpl.isRecording()) {
      JpaProbe.ProbeState state = prepareQuery(reader, argument, true);
      owner.trackEntity(state, target, argument);
    }
  }

  public void recordReturn(Object result) {
    if (contextImpl.isRecording()) {
      owner.endGroup(getOwnerState(), result, false);
    }
  }

  /**
   * Flushes the group first, while it is still active, and only then marks it inactive. This runs
   * whether or not recording is on.
   */
  public void closeFrame() {
    JpaProbe.ProbeState state = getOwnerState();
    owner.flushGroup(state);
    state.group.setActive(false, false);
  }

  /**
   * Pushes an origin only if the operation is non-null and nonzero, the query yields a key, and
   * that key already has a recorded origin. The pushed NamedOrigin wraps that origin together with
   * target.toString(). If any check fails, nothing is pushed.
   */
  public void linkResult(ArgumentReader reader, Object target, Object query) {
    if (contextImpl.isRecording()) {
      JpaProbe.ProbeState state = getOwnerState();
      Integer operation = reader.getOperation(target);
      if (operation != null && operation.intValue() != 0) {
        Object key = reader.getKey(query);
        if (key != null) {
          PayloadKey originKey = state.entityOrigins.get(key);
          if (originKey != null) {
            owner.pushOrigin(state, new JpaProbe.NamedOrigin(originKey, target.toString()));
          }
        }
      }
    }
  }

  public void commitBatch() {
    owner.popOrigin();
  }

  /**
   * Passes false for hasArguments, so startEvent gets null as its query and true as the fifth
   * flag.
   */
  public void startStatement(ArgumentReader reader, Object target) {
    if (contextImpl.isRecording()) {
      prepareQuery(reader, target, false);
    }
  }

  public void closeScope() {
    owner.completeOperation(getOwnerState());
  }

  public void resetState() {
    owner.clearOperation();
  }

  /**
   * Reads the top origin without popping it, with no recording check. When peekOrigin returns
   * null, the entity is left unmapped.
   */
  public void registerCurrent(Object entity) {
    JpaProbe.ProbeState state = getOwnerState();
    PayloadKey key = owner.peekOrigin(state);
    if (key != null) {
      state.entityOrigins.put(entity, key);
    }
  }

  /**
   * If reader.getResult(query) is non-null, the event is keyed by that result's key and uses
   * resolveOperation with defaultKey false; if that key is null, no event starts. If the result is
   * null, the query itself is the key and defaultKey is true. The state is returned either way,
   * even when no event started.
   */
  private JpaProbe.ProbeState prepareQuery(ArgumentReader reader, Object query, boolean hasArguments) {
    JpaProbe.ProbeState state = getOwnerState();
    Object resource = reader.getResult(query);
    if (resource != null) {
      Object key = reader.getKey(resource);
      if (key != null) {
        owner.startEvent(state, hasArguments ? query : null, key,
            resolveOperation(reader, query, false), !hasArguments, true);
      }
    } else {
      owner.startEvent(state, hasArguments ? query : null, query,
          resolveOperation(reader, query, true), !hasArguments, true);
    }
    return state;
  }

  /**
   * Any Throwable from getKind goes to ProbeHandler.handleThrowable, and kind stays 0. Trace: kind
   * 1 gives 6, or 9 with defaultKey; kind 2 gives 5, or 8; anything else gives 7, or 9. With
   * defaultKey true, only kind 2 differs from the rest.
   */
  private int resolveOperation(ArgumentReader reader, Object query, boolean defaultKey) {
    int kind = 0;
    try {
      Integer kindValue = reader.getKind(query);
      if (kindValue != null) {
        kind = kindValue.intValue();
      }
    } catch (Throwable e) {
      ProbeHandler.handleThrowable(e);
    }
    switch (kind) {
      case 1:
        return defaultKey ? 9 : 6;
      case 2:
        return defaultKey ? 8 : 5;
      default:
        return defaultKey ? 9 : 7;
    }
  }

  /**
   * A non-String or null value gives 0. The exact equals check runs before contains, so
   * "openjpa.SQL" always yields 1. Reader failures are handed to ProbeHandler and give 0.
   */
  private int detectKind(ArgumentReader reader, Object query) {
    int kind = 0;
    try {
      Object sql = reader.getSql(query);
      if (sql instanceof String) {
        String text = (String) sql;
        if (text.equals("openjpa.SQL")) {
          kind = 1;
        } else if (text.contains("criteria")) {
          kind = 2;
        }
      }
    } catch (Throwable e) {
      ProbeHandler.handleThrowable(e);
    }
    return kind;
  }

  /**
   * Both QueryImpl entry points, execute and executeUpdate, reach the "execute" handler;
   * BrokerImpl.flush(int) reaches "flush".
   */
  @Override
  public InterceptionDefinition[] getBaseInterceptionMethods() {
    return new InterceptionDefinition[] {
        new InterceptionDefinition("org/apache/openjpa/persistence/QueryImpl", "execute",
        "()Ljava/lang/Object;", 34359738624L).setTargetMethodName("execute").setFilter(
        InterceptionCategory.OPENJPA),
        new InterceptionDefinition("org.apache.openjpa.persistence.QueryImpl", "executeUpdate",
        "()I", 34359738624L).setTargetMethodName("execute").setFilter(InterceptionCategory.OPENJPA),
        new InterceptionDefinition("org/apache/openjpa/kernel/BrokerImpl", "flush", "(I)V",
        16384L).setTargetMethodName("flush") };
  }

  /**
   * Several targets share one handler name. FieldMapping insert, update and delete all use
   * "fieldMapping". RowImpl.clone and RowManagerImpl.getAllRows both use "rowOrigin". Every find
   * and findAll overload uses "find", including both the javax and the jakarta LockModeType
   * signatures.
   */
  @Override
  public InterceptionDefinition[] getExtraInterceptionMethods() {
    return new InterceptionDefinition[] {
        new InterceptionDefinition("org/apache/openjpa/kernel/StateManagerImpl", "initialize",
        "(Lorg/apache/openjpa/enhance/PersistenceCapable;Lorg/apache/openjpa/kernel/PCState;)V",
        6144L).setTargetMethodName("initialize").setEnterParameterIndices(new int[] { 0 }),
        new InterceptionDefinition("org/apache/openjpa/jdbc/kernel/PreparedStatementManagerImpl",
        "executeUpdate",
        "(Ljava/sql/PreparedStatement;Ljava/lang/String;Lorg/apache/openjpa/jdbc/sql/RowImpl;)I",
        256L).setTargetMethodName("executeUpdate").setEnterParameterIndices(new int[] { 2 }).setFilter(
        InterceptionCategory.OPENJPA),
        new InterceptionDefinition(
        "org/apache/openjpa/jdbc/kernel/BatchingPreparedStatementManagerImpl", "addBatch",
        "(Ljava/sql/PreparedStatement;Lorg/apache/openjpa/jdbc/sql/RowImpl;I)V", 6144L).setTargetMethodName(
        "addBatch").setEnterParameterIndices(new int[] { 0,
        1 }).setFilter(InterceptionCategory.OPENJPA),
        new InterceptionDefinition(
        "org/apache/openjpa/jdbc/kernel/BatchingPreparedStatementManagerImpl", "executeBatch",
        "(Ljava/sql/PreparedStatement;)[I", 16640L).setTargetMethodName("executeBatch").setEnterParameterIndices(
        new int[] { 0 }),
        new InterceptionDefinition("org/apache/openjpa/jdbc/meta/FieldMapping", "insert",
        "(Lorg/apache/openjpa/kernel/OpenJPAStateManager;Lorg/apache/openjpa/jdbc/kernel/JDBCStore;Lorg/apache/openjpa/jdbc/sql/RowManager;)V",
        34359754752L).setTargetMethodName("fieldMapping").setEnterParameterIndices(
        new int[] { 0 }).setFilter(InterceptionCategory.OPENJPA),
        new InterceptionDefinition("org/apache/openjpa/jdbc/meta/FieldMapping", "update",
        "(Lorg/apache/openjpa/kernel/OpenJPAStateManager;Lorg/apache/openjpa/jdbc/kernel/JDBCStore;Lorg/apache/openjpa/jdbc/sql/RowManager;)V",
        34359754752L).setTargetMethodName("fieldMapping").setEnterParameterIndices(
        new int[] { 0 }).setFilter(InterceptionCategory.OPENJPA),
        new InterceptionDefinition("org/apache/openjpa/jdbc/meta/FieldMapping", "delete",
        "(Lorg/apache/openjpa/kernel/OpenJPAStateManager;Lorg/apache/openjpa/jdbc/kernel/JDBCStore;Lorg/apache/openjpa/jdbc/sql/RowManager;)V",
        34359754752L).setTargetMethodName("fieldMapping").setEnterParameterIndices(
        new int[] { 0 }).setFilter(InterceptionCategory.OPENJPA),
        new InterceptionDefinition("org/apache/openjpa/jdbc/sql/RowImpl", "clone",
        "()Ljava/lang/Object;", 5120L).setTargetMethodName("rowOrigin"),
        new InterceptionDefinition("org/apache/openjpa/jdbc/sql/RowManagerImpl", "getAllRows",
        "(Lorg/apache/openjpa/jdbc/schema/Table;I)Lorg/apache/openjpa/jdbc/sql/Row;", 5120L).setTargetMethodName(
        "rowOrigin"),
        new InterceptionDefinition("org/apache/openjpa/util/ProxyCollections", "afterAdd",
        "(Lorg/apache/openjpa/util/ProxyCollection;Ljava/lang/Object;Z)Z", 6144L).setTargetMethodName(
        "afterAdd").setEnterParameterIndices(new int[] { 1 }),
        new InterceptionDefinition("org/apache/openjpa/util/ProxyMaps", "afterPut",
        "(Lorg/apache/openjpa/util/ProxyMap;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Z)Ljava/lang/Object;",
        6144L).setTargetMethodName("afterPut").setEnterParameterIndices(new int[] { 1,
        2 }),
        new InterceptionDefinition("org/apache/openjpa/kernel/SingleFieldManager", "preFlushPC",
        "(Lorg/apache/openjpa/meta/ValueMetaData;Ljava/lang/Object;ZLorg/apache/openjpa/kernel/OpCallbacks;)V",
        16384L).setTargetMethodName("preFlush").setEnterParameterIndices(new int[] { 1 }),
        new InterceptionDefinition("org/apache/openjpa/persistence/EntityManagerImpl", "find",
        "(Ljava/lang/Class;Ljava/lang/Object;)Ljava/lang/Object;", 256L).setTargetMethodName(
        "find").setEnterParameterIndices(new int[] { 0 }),
        new InterceptionDefinition("org/apache/openjpa/persistence/EntityManagerImpl", "find",
        "(Ljava/lang/Class;Ljava/lang/Object;Ljavax/persistence/LockModeType;Ljava/util/Map;)Ljava/lang/Object;",
        256L).setTargetMethodName("find").setEnterParameterIndices(new int[] { 0 }),
        new InterceptionDefinition("org/apache/openjpa/persistence/EntityManagerImpl", "find",
        "(Ljava/lang/Class;Ljava/lang/Object;Ljakarta/persistence/LockModeType;Ljava/util/Map;)Ljava/lang/Object;",
        256L).setTargetMethodName("find").setEnterParameterIndices(new int[] { 0 }),
        new InterceptionDefinition("org/apache/openjpa/persistence/EntityManagerImpl", "findAll",
        "(Ljava/lang/Class;[Ljava/lang/Object;)[Ljava/lang/Object;", 256L).setTargetMethodName(
        "find").setEnterParameterIndices(new int[] { 0 }),
        new InterceptionDefinition("org/apache/openjpa/persistence/EntityManagerImpl", "findAll",
        "(Ljava/lang/Class;Ljava/util/Collection;)Ljava/util/Collection;", 256L).setTargetMethodName(
        "find").setEnterParameterIndices(new int[] { 0 })
    };
  }

  /**
   * Every accessor takes a plain Object. The probe null-checks what getOperation, getKey,
   * getResult and getKind return, and accepts a getSql result only when it is a String.
   */
  public static interface ArgumentReader {

    Integer getOperation(Object target);

    Object getKey(Object target);

    Object getSql(Object target);

    Object getResult(Object target);

    Integer getKind(Object target);
  }
}
