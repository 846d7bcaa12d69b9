/*
 * Intercepts JDBC statement execution, batching and statement preparation, and turns each
 * outermost execution on a thread into a payload whose description is the SQL text.
 * getInterceptionMethods maps java.sql.Statement and java.sql.Connection methods to handler names,
 * and the public begin, on, add and capture methods here serve those calls. A per-thread
 * ExecutionContext holds the nesting depth, the current StatementInfo, the outermost statement, a
 * small queue of pending statement texts and per-statement batch data. Each begin call made while
 * recording (recordEvent) raises the depth and needs a matching end call (finishStatement or
 * finishTransaction) that lowers it again through release. Prepared SQL text is read by reflection
 * from driver-specific fields and cached in a map that all threads share, and subclasses supply
 * createStatementInfo, onExecute and usesServerPrepare and may override the empty hooks.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.RuntimeSupportHolder;
import com.zendeno.agent.probe.InterceptorProbeBase;
import com.zendeno.agent.probe.classloading.ProbeSpec;
import com.zendeno.agent.probe.classloading.ProbeSpecs;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.context.ProbeErrorLogger;
import com.zendeno.agent.probe.hibernate.JpaProbe;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.ThreadLocalFactory.ThreadLocalInitializer;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.collections.BoundedList;
import com.zendeno.agent.util.collections.BoundedMap;
import com.zendeno.agent.util.collections.CacheBuilder;
import com.zendeno.agent.util.FieldAccessor;
import com.zendeno.agent.util.ReflectionUtil;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.Unit;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;

/**
 * The spec's method name matches the handler name that the parameterless execute interceptions get
 * when checkMode is true.
 */
@ProbeSpecs(probes = @ProbeSpec(id = 34359746832L, methodName = "execPrep"))
public abstract class JdbcStatementProbe extends InterceptorProbeBase {
    // plain statement execution
    protected static final int KIND_STATEMENT = 0;

    // prepared statement execution
    protected static final int KIND_PREPARED  = 1;

    // batch execution
    protected static final int KIND_BATCH     = 2;

    /**
     * Class names are in slash-separated JVM internal form because they are handed to
     * InterceptionDefinition together with JVM method descriptors.
     */
    public static final String STATEMENT_CLASS_NAME = "java/sql/Statement";
    protected static final String CONNECTION_CLASS_NAME = "java/sql/Connection";

    public static final String EXECUTE_BATCH_METHOD = "executeBatch";
    /**
     * "()[I" is the JVM descriptor of a no-argument method returning int[], matching
     * Statement.executeBatch.
     */
    public static final String EXECUTE_BATCH_DESCRIPTOR = "()[I";

    public static final String EXECUTE_LARGE_BATCH_METHOD = "executeLargeBatch";
    /**
     * "()[J" is the descriptor of a no-argument method returning long[], matching
     * Statement.executeLargeBatch.
     */
    public static final String EXECUTE_LARGE_BATCH_DESCRIPTOR = "()[J";

    /**
     * Placeholder description used whenever a prepared statement's SQL cannot be read; recordEvent
     * compares against it so that a nested prepared execution with real text can replace it on the
     * outer StatementInfo.
     */
    private static final String UNRECORDED_STATEMENT_TEXT = "<unrecorded prepared statement creation>";

    /**
     * Key passed to addCustomTelemetry for the executed-statements telemetry; the average time and
     * open connections use the literal keys "at" and "oc".
     */
    public static final String CALLS_TELEMETRY_KEY = "es";

    public static final String EXECUTED_STATEMENTS_TELEMETRY = "Executed Statements";
    public static final String AVERAGE_EXECUTION_TIME_TELEMETRY = "Average Statement Execution Time";
    public static final String OPEN_CONNECTIONS_TELEMETRY = "Recorded Open Connections";

    /**
     * These three names are registered in this order as custom type names by getMetaData.
     */
    public static final String STATEMENT_TYPE_NAME = "Statement execution";
    public static final String PREPARED_TYPE_NAME = "Prepared statement execution";
    public static final String BATCH_TYPE_NAME = "Batch execution";
    /**
     * Open and close type names for the connection control objects registered in getMetaData.
     */
    public static final String CONNECTION_OPENED_NAME = "Connection opened";
    public static final String CONNECTION_CLOSED_NAME = "Connection closed";

    /**
     * Same property name that the removeLeadingComment field reads through its own literal.
     */
    protected static final String REMOVE_LEADING_COMMENT_PROPERTY = "zendeno.jdbcRemoveLeadingComment";

    /**
     * Selects the handler name of the parameterless execute interceptions and whether extra flag
     * bits are added to their flags.
     */
    protected final boolean checkMode;

    /**
     * Each thread gets its own ExecutionContext bound to this probe; initialValue delegates to
     * createContext, so the context is built on the first threadContext() call of a thread.
     */
    private ThreadLocal<ExecutionContext> contextHolder = RuntimeSupportHolder.getInstance().createThreadLocal(new ThreadLocalInitializer() {
        public ExecutionContext createContext() {
            return new ExecutionContext(JdbcStatementProbe.this);
        }

        public Object initialValue() {
            return createContext();
        }
    });

    /**
     * Prepared SQL by statement object, built with weakKeys() and shared by all threads;
     * getSqlText and captureStatementText fill it, and getSqlText reads it before any reflection.
     */
    private final Map<Object, String> preparedSqlCache = new CacheBuilder().initialCapacity(16).weakKeys().buildMap();

    // configuration settings

    private final JpaProbe settings;

    /**
     * When false, resolveSqlText replaces non-prepared SQL with a coarse classification, and
     * batches of such statements never keep their joined text.
     */
    private boolean rewriteSql = true;
    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case, so any other value of
     * the property turns stripping off, while an absent property keeps it on.
     */
    protected boolean removeLeadingComment = Boolean.parseBoolean(System.getProperty("zendeno.jdbcRemoveLeadingComment", "true"));

    // whether the respective probes are enabled

    private boolean derbyApacheEnabled = true;
    /**
     * Each driver flag, like derbyApacheEnabled above, is cleared by getSqlText the first time the
     * expected field or method is missing for that driver; from then on statements of that driver
     * fall through every branch and get the placeholder text.
     */
    private boolean derbyClientEnabled = true;
    private boolean h2Enabled = true;
    private boolean hsqldbEnabled = true;
    private boolean mysqlEnabled = true;
    private boolean mysqlCjEnabled = true;
    /**
     * Independent of mysqlCjEnabled: once getPreparedSql is missing, the Connector/J branch reads
     * the originalSql field instead, for every later statement.
     */
    private boolean mysqlCjPreparedSqlEnabled = true;
    private boolean mariaDbEnabled = true;
    private boolean mariaDbClientEnabled = true;
    private boolean mariaDbCallableEnabled = true;
    private boolean postgresEnabled = true;
    private boolean oracleEnabled = true;
    private boolean sqlServerEnabled = true;

    /**
     * Public entry point that keeps checkMode true.
     */
    public JdbcStatementProbe(JpaProbe settings) {
        this(settings, true);
    }

    /**
     * settings must be non-null here, since its entity-telemetry setting is read before the field
     * is assigned.
     */
    protected JdbcStatementProbe(JpaProbe settings, boolean checkMode) {
        super(settings.isEntityTelemetry());
        this.settings = settings;
        this.checkMode = checkMode;
    }

    /**
     * Leaves settings null, so finishStatement skips recordPayload, and turns entity telemetry on
     * in the base class.
     */
    public JdbcStatementProbe() {
        super(true);
        settings = null;
        checkMode = true;
    }

    /**
     * Called by finishStatement once for each measured outermost execution, after timing, batch
     * handling and recordPayload; preparedObject is the lookupResult value, null when the end came
     * while not recording.
     */
    protected abstract void onExecute(ExecutionContext context, StatementInfo statementInfo, Object preparedObject);

    /**
     * Create a statement info object for an outermost execution.
     *
     * @param sqlText   the resolved SQL text
     * @param inputSql  the statement as input from executeXXX()
     * @param context   execution context of the current thread
     * @return          a {@link StatementInfo} object
     */
    protected abstract StatementInfo createStatementInfo(String sqlText, String inputSql, ExecutionContext context);

    /**
     * When true, non-prepared SQL is not masked, and a batch of non-prepared statements keeps its
     * joined text with a count of 1 if rewriteSql is also true.
     */
    protected abstract boolean usesServerPrepare();

    /**
     * Called by ExecutionContext.release each time the depth reaches zero, before preparedObject
     * and statementKey are cleared.
     */
    protected void onContextEnter(ExecutionContext context) {
        // empty default implementation
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // Index 0 hands the SQL string, the first argument of these methods, to the enter handler;
        // one array is shared by all definitions.
        int[] enterParameterIndices = { 0 };

        long statementFlags = 34359746880L;
        long jdbc2Flags = 8224L;
        long statementBatchFlags = 34359752768L;

        // With checkMode true the parameterless execute methods go to "execPrep", the name in this
        // class's ProbeSpec; otherwise to "execPrepCheck".
        String exceptionName = checkMode ? "execPrep" : "execPrepCheck";

        // With checkMode true, preparedFlags equals statementFlags; with it false, further bits
        // are OR'ed in.
        long preparedFlags = statementFlags | (checkMode ? 0L : 25769803776L);

        // Statement methods taking an SQL string go to "execute", parameterless ones to the name
        // chosen above, addBatch, clearBatch and the batch executions to batch handlers, and
        // Connection.prepareStatement and prepareCall to "prepare".
        InterceptionDefinition[] interceptions = new InterceptionDefinition[] {
                // statement execution methods
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "executeQuery", "(Ljava/lang/String;)Ljava/sql/ResultSet;", statementFlags)
                    .setTargetMethodName("execute")
                    .setEnterParameterIndices(enterParameterIndices),
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "executeUpdate", "(Ljava/lang/String;)I", statementFlags).setTargetMethodName("execute")
                    .setEnterParameterIndices(enterParameterIndices),
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "executeUpdate", "(Ljava/lang/String;I)I", statementFlags).setTargetMethodName("execute")
                    .setEnterParameterIndices(enterParameterIndices),
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "executeUpdate", "(Ljava/lang/String;[I)I", statementFlags).setTargetMethodName("execute")
                    .setEnterParameterIndices(enterParameterIndices),
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "executeUpdate", "(Ljava/lang/String;[Ljava/lang/String;)I", statementFlags).setTargetMethodName("execute")
                    .setEnterParameterIndices(enterParameterIndices),

                new InterceptionDefinition(STATEMENT_CLASS_NAME, "executeLargeUpdate", "(Ljava/lang/String;)J", statementFlags).setTargetMethodName("execute")
                    .setEnterParameterIndices(enterParameterIndices),
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "executeLargeUpdate", "(Ljava/lang/String;I)J", statementFlags).setTargetMethodName("execute")
                    .setEnterParameterIndices(enterParameterIndices),
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "executeLargeUpdate", "(Ljava/lang/String;[I)J", statementFlags).setTargetMethodName("execute")
                    .setEnterParameterIndices(enterParameterIndices),
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "executeLargeUpdate", "(Ljava/lang/String;[Ljava/lang/String;)J", statementFlags).setTargetMethodName("execute")
                    .setEnterParameterIndices(enterParameterIndices),

                new InterceptionDefinition(STATEMENT_CLASS_NAME, "execute", "(Ljava/lang/String;)Z", statementFlags).setTargetMethodName("execute")
                    .setEnterParameterIndices(enterParameterIndices),
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "execute", "(Ljava/lang/String;I)Z", statementFlags).setTargetMethodName("execute")
                    .setEnterParameterIndices(enterParameterIndices),
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "execute", "(Ljava/lang/String;[I)Z", statementFlags).setTargetMethodName("execute")
                    .setEnterParameterIndices(enterParameterIndices),
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "execute", "(Ljava/lang/String;[Ljava/lang/String;)Z", statementFlags).setTargetMethodName("execute")
                    .setEnterParameterIndices(enterParameterIndices),

                new InterceptionDefinition(STATEMENT_CLASS_NAME, "executeQuery", "()Ljava/sql/ResultSet;", preparedFlags)
                    .setTargetMethodName(exceptionName),
                new InterceptionDefinition(STATEMENT_CLASS_NAME + "|-org.hibernate", "executeUpdate", "()I", preparedFlags | 0x80000L | 0x80000000L)
                    .setTargetMethodName(exceptionName),
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "executeLargeUpdate", "()J", preparedFlags).setTargetMethodName(exceptionName),
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "execute", "()Z", preparedFlags).setTargetMethodName(exceptionName),

                // batching methods
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "addBatch", "()V", statementBatchFlags).setTargetMethodName("addBatchPrep"),
                new InterceptionDefinition(STATEMENT_CLASS_NAME, "addBatch", "(Ljava/lang/String;)V", statementBatchFlags).setTargetMethodName("addBatch")
                    .setEnterParameterIndices(enterParameterIndices),

                new InterceptionDefinition(STATEMENT_CLASS_NAME, "clearBatch", "()V", statementBatchFlags).setTargetMethodName("clearBatch"),

                new InterceptionDefinition(STATEMENT_CLASS_NAME, EXECUTE_BATCH_METHOD, EXECUTE_BATCH_DESCRIPTOR, statementFlags)
                    .setTargetMethodName("execBatch"),

                new InterceptionDefinition(STATEMENT_CLASS_NAME, EXECUTE_LARGE_BATCH_METHOD, EXECUTE_LARGE_BATCH_DESCRIPTOR, statementFlags)
                    .setTargetMethodName("execBatch"),

                // prepare methods

                new InterceptionDefinition(CONNECTION_CLASS_NAME, "prepareStatement", "(Ljava/lang/String;)Ljava/sql/PreparedStatement;", jdbc2Flags).setTargetMethodName("prepare")
                    .setEnterParameterIndices(enterParameterIndices),
                new InterceptionDefinition(CONNECTION_CLASS_NAME, "prepareStatement", "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;", jdbc2Flags).setTargetMethodName("prepare")
                    .setEnterParameterIndices(enterParameterIndices),
                new InterceptionDefinition(CONNECTION_CLASS_NAME, "prepareStatement", "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;", jdbc2Flags).setTargetMethodName("prepare")
                    .setEnterParameterIndices(enterParameterIndices),
                new InterceptionDefinition(CONNECTION_CLASS_NAME, "prepareStatement", "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;", jdbc2Flags).setTargetMethodName("prepare")
                    .setEnterParameterIndices(enterParameterIndices),
                new InterceptionDefinition(CONNECTION_CLASS_NAME, "prepareStatement", "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;", jdbc2Flags)
                    .setTargetMethodName("prepare").setEnterParameterIndices(enterParameterIndices),
                new InterceptionDefinition(CONNECTION_CLASS_NAME, "prepareStatement", "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;", jdbc2Flags)
                    .setTargetMethodName("prepare").setEnterParameterIndices(enterParameterIndices),

                // not prepare(), but a similar operation:
                new InterceptionDefinition(CONNECTION_CLASS_NAME, "prepareCall", "(Ljava/lang/String;)Ljava/sql/CallableStatement;", jdbc2Flags).setTargetMethodName("prepare")
                    .setEnterParameterIndices(enterParameterIndices),
                new InterceptionDefinition(CONNECTION_CLASS_NAME, "prepareCall", "(Ljava/lang/String;II)Ljava/sql/CallableStatement;", jdbc2Flags).setTargetMethodName("prepare")
                    .setEnterParameterIndices(enterParameterIndices),
                new InterceptionDefinition(CONNECTION_CLASS_NAME, "prepareCall", "(Ljava/lang/String;III)Ljava/sql/CallableStatement;", jdbc2Flags).setTargetMethodName("prepare")
                    .setEnterParameterIndices(enterParameterIndices),

        };
        // A new array is built on every call.
        return interceptions;
    }

    /**
     * Store the SQL text of a batched statement.
     *
     * @param statement  JDBC statement object
     * @param query      SQL query text
     */
    public void addBatchSql(Object statement, String query) {
        // Only while recording: the text, with any leading comment stripped, is joined into this
        // statement's BatchInfo and counted as one execution.
        ExecutionContext context = activeContext();
        if (context != null) {
            getOrCreateBatchInfo(context, statement).addDescription(stripLeadingComment(query));
        }
    }

    /**
     * Null means "not recording"; the begin methods then do nothing, while the end methods fall
     * back to threadContext() so they can still lower the depth.
     */
    protected ExecutionContext activeContext() {
        return contextImpl.isRecording() ? threadContext() : null;
    }

    /**
     * Store input parameters for batched execution.
     *
     * @param statement  JDBC statement or prepared statement object
     */
    public void addBatchEntry(Object statement) {
        // In this base class getParamMap returns null, so only the execution count grows and the
        // description stays null, which finishStatement treats as a batch of a prepared statement.
        ExecutionContext context = activeContext();
        if (context != null) {
            getOrCreateBatchInfo(context, statement).appendParamMap(getParamMap(context, statement, false));
        }
    }

    /**
     * Subclasses may return a parameter map for the statement; requirePrepare is not read here.
     */
    protected SortedMap<Object, String> getParamMap(ExecutionContext context, Object preparedStatement, boolean requirePrepare) {
        return null;
    }

    /**
     * Clear batched execution information for this statement.
     *
     * @param statement  JDBC statement object
     */
    public void clearBatchEntry(Object statement) {
        // Drops all batched texts and parameters collected for this statement on the current
        // thread.
        ExecutionContext context = activeContext();
        if (context != null) {
            context.getBatchInfos().remove(statement);
        }
    }

    /**
     * Starts an execution of kind {@link #KIND_BATCH} with an empty SQL text.
     *
     * @param statement  JDBC statement object
     */
    public void onStatementClose(Object statement) {
        // Because the kind is not KIND_STATEMENT, the empty text reaches createStatementInfo
        // unresolved; finishStatement later sets the description if batch data exists for the
        // statement.
        ExecutionContext context = activeContext();
        if (context != null) {
            recordEvent(context, "", statement, KIND_BATCH);
        }
    }

    /**
     * Ends an execution of kind {@link #KIND_BATCH}.
     */
    public void onClose() {
        // Pairs with onStatementClose; the batch data of the outermost statement is applied here.
        finishStatement(KIND_BATCH);
    }

    /**
     * Ends the current execution and drops the batch information of its statement.
     */
    public void onRollback() {
        // Rollback also discards the batch data of the outermost statement.
        finishTransaction(true);
    }

    /**
     * Notes the start of a non-prepared statement execution.
     *
     * @param statement JDBC statement object
     * @param query     SQL query text
     */
    public void beginStatement(Object statement, String query) {
        // Plain SQL is resolved by resolveSqlText before createStatementInfo sees it, and only for
        // an outermost execution.
        ExecutionContext context = activeContext();
        if (context != null) {
            recordEvent(context, query, statement, KIND_STATEMENT);
        }
    }

    /**
     * Ends a non-prepared statement execution.
     */
    public void onExecute() {
        // Pairs with beginStatement.
        finishStatement(KIND_STATEMENT);
    }

    /**
     * Ends the current execution without recording it.
     */
    public void onCommit() {
        // Nothing is timed or handed to onExecute; only the depth is lowered and onStatementEnd
        // may run.
        finishTransaction(false);
    }

    /**
     * Ends an execution without measuring it; rollback selects whether the outermost statement's
     * batch data is discarded.
     */
    private void finishTransaction(boolean rollback) {
        ExecutionContext context = activeContext();
        try {
            // Depth 1 means this call closes the outermost execution; nested ends only lower the
            // depth.
            if ((context != null) && (context.nestingDepth == 1)) {
                onStatementEnd(context);
                if (rollback) {
                    context.getBatchInfos().remove(context.statementKey);
                }
            }
        } finally {
            // Recording may have stopped after the begin call, but the thread's depth still has to
            // be lowered, so the release in the finally block runs in every case.
            if (context == null) {
                context = threadContext();
            }
            context.release(this);
        }
    }

    /**
     * Called when an outermost execution ends without being recorded.
     *
     * @param context  execution context
     */
    protected void onStatementEnd(ExecutionContext context) {
    }

    /**
     * Exposes the event recording hook so that subclasses can do additional activities during this time.
     *
     * @param kind            kind of call site
     * @param context         execution context
     * @param preparedObject  associated driver-specific object, or <code>null</code>
     */
    protected void onRecord(int kind, ExecutionContext context, Object preparedObject) {
    }

    /**
     * Notes the start of a prepared statement execution.
     *
     * @param statement JDBC prepared statement object
     */
    public void beginPrepared(Object statement) {
        // The text comes from the cache or from driver internals, or is the placeholder if neither
        // gives a string.
        ExecutionContext context = activeContext();
        if (context != null) {
            recordEvent(context, getSqlText(statement), statement, KIND_PREPARED);
        }
    }

    /**
     * Ends a prepared statement execution.
     */
    public void onPrepareEnd() {
        finishStatement(KIND_PREPARED);
    }

    /**
     * Alternative to {@link #onCommit()}.
     */
    public void onTransactionEnd() {
        // Same as onCommit.
        onCommit();
    }

    /**
     * Notes the start of a prepared statement execution if the object is a JDBC statement.
     *
     * @param statement JDBC prepared statement object
     */
    public void beginPreparedIfTracked(Object statement) {
        // Objects that are not JDBC statements are ignored and raise no depth.
        if (JdbcSupport.isStatement(statement)) {
            ExecutionContext context = activeContext();
            if (context != null) {
                recordEvent(context, getSqlText(statement), statement, KIND_PREPARED);
            }
        }
    }

    /**
     * Ends a prepared statement execution if the class is a JDBC statement class.
     */
    public void onPrepareClass(Class<?> statementImpl) {
        // The class check must match the one used on the begin side, otherwise the depth would be
        // lowered without a matching raise.
        if (JdbcSupport.isStatementClass(statementImpl)) {
            finishStatement(KIND_PREPARED);
        }
    }

    /**
     * Calls {@link #onCommit()} if the class is a JDBC statement class.
     */
    public void onCloseClass(Class<?> statementImpl) {
        // Calls onCommit only for JDBC statement classes.
        if (JdbcSupport.isStatementClass(statementImpl)) {
            onCommit();
        }
    }

    /**
     * Stores a statement text for the next call to {@link #captureStatementText(Object)}.
     *
     * @param statementText statement text
     */
    public void addStatementText(String statementText) {
        // Pushed even when not recording, so that the pop in captureStatementText or
        // popStatementText stays paired with this push.
        threadContext().sqlQueue.push(statementText);
    }

    /**
     * Takes the pending statement text and caches it for the given statement while recording.
     *
     * @param statement  statement just prepared
     */
    public void captureStatementText(Object statement) {
        // When not recording the text is still popped from the thread's queue but not cached.
        ExecutionContext context = activeContext();
        boolean recording = context != null;
        if (!recording) {
            context = threadContext();
        }
        try {
            // An IndexOutOfBoundsException from pop is ignored, leaving nothing cached for the
            // statement.
            String statementText = context.sqlQueue.pop();
            if (recording) {
                // Caching here makes getSqlText return this text for the statement instead of
                // reading driver fields.
                preparedSqlCache.put(statement, stripLeadingComment(statementText));
            }
        } catch (IndexOutOfBoundsException e) {
            // ignored
        }
    }

    /**
     * Discards the pending statement text.
     */
    public void popStatementText() {
        // Removes a pending text without caching it, ignoring an IndexOutOfBoundsException from
        // pop.
        try {
            threadContext().sqlQueue.pop();
        } catch (IndexOutOfBoundsException e) {
            // ignored
        }
    }

    @Override
    public ProbeMetaData getMetaData() {
        // The cast to MetaDataImpl gives access to the type-name and telemetry setters used below.
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("JDBC").payload(true).events(true).telemetry(true).controlObjectView(true);

        metaData.openTypeName(CONNECTION_OPENED_NAME).closeTypeName(CONNECTION_CLOSED_NAME);
        metaData.customTypeNames(STATEMENT_TYPE_NAME, PREPARED_TYPE_NAME, BATCH_TYPE_NAME);

        // Subclasses can override addTelemetryDefinitions to change or add telemetry.
        addTelemetryDefinitions(metaData);

        return metaData;
    }

    protected void addTelemetryDefinitions(MetaDataImpl metaData) {
        // Statements per second keyed "es", average execution time in microseconds keyed "at", and
        // open connections keyed "oc".
        metaData.addCustomTelemetry(EXECUTED_STATEMENTS_TELEMETRY, Unit.PER_SECOND, 0, CALLS_TELEMETRY_KEY, true);
        metaData.addCustomTelemetry(AVERAGE_EXECUTION_TIME_TELEMETRY, Unit.MICROSECONDS, 0, "at", true);
        metaData.addOpenControlObjectTelemetry(OPEN_CONNECTIONS_TELEMETRY, "oc");
    }

    private void recordEvent(ExecutionContext context, String sqlText, Object statement, int kind) {
        // no recording in nested statement executions
        if (context.nestingDepth == 0) {
            // Only depth 0 starts a payload; plain SQL is resolved, while prepared and batch text
            // is used as given (getSqlText already stripped it). Deeper calls can only replace a
            // placeholder: if an outer executeQuery() on a proxy got the placeholder and the
            // driver's inner statement yields "select * from t", that text becomes the
            // description.
            String descriptionText = sqlText;
            if (kind == KIND_STATEMENT) {
                descriptionText = resolveSqlText(sqlText);
            }
            StatementInfo statementInfo = createStatementInfo(descriptionText, sqlText, context);
            contextImpl.getRecorder().beginPayload(statementInfo);
        } else if (kind == KIND_PREPARED && !UNRECORDED_STATEMENT_TEXT.equals(sqlText) && (context.statementInfo != null)
                   && UNRECORDED_STATEMENT_TEXT.equals(context.statementInfo.getDescription())) {
            // the outer execution had no SQL text, but now we got the right text
            context.statementInfo.setDescription(contextImpl, sqlText);
        }
        // For JDBC statements the outermost one becomes statementKey, and at every depth its
        // connection is stored and passed to onRecord; any failure there is ignored.
        if (JdbcSupport.isStatement(statement)) {
            if (context.nestingDepth == 0) {
                context.statementKey = statement;
            }
            try {
                context.preparedObject = JdbcSupport.getConnection(statement);
                onRecord(kind, context, context.preparedObject);
            } catch (Throwable e) {
                // ignored
            }
        }
        // Every begin call that reaches this point raises the depth, nested or not, and must be
        // matched by one release.
        context.nestingDepth++;
    }

    /**
     * With rewriteSql off the text is only classified; otherwise the leading comment is stripped
     * and, without server-side prepare, literals are masked, falling back to describeUnpreparedSql
     * after logging any masking error.
     */
    private String resolveSqlText(String sqlText) {
        String descriptionText;
        if (!rewriteSql) {
            descriptionText = classifySql(sqlText);
        } else {
            descriptionText = stripLeadingComment(sqlText);
            // without server side prepare, literals are masked in the SQL text
            if (!usesServerPrepare()) {
                try {
                    descriptionText = SqlLiteralMasker.mask(descriptionText, sqlRewriteEnabled());
                } catch (Throwable t) {
                    ProbeErrorLogger.log(t);
                    descriptionText = describeUnpreparedSql(descriptionText);
                }
            }
        }
        return descriptionText;
    }

    protected String stripLeadingComment(String sqlText) {
        if (removeLeadingComment && (sqlText != null) && sqlText.startsWith("/*")) {
            int start = sqlText.indexOf("*/");
            if (start > -1) {
                sqlText = sqlText.substring(start + 2);
            }
        }
        return sqlText;
    }

    /**
     * Called for a non-prepared statement text if masking its literals fails.
     * <p/>
     * This base implementation keeps the statement type, but throws away everything else.
     *
     * @param sqlText    SQL Text used during the execution
     * @return classification for the unprepared statement
     */
    protected String describeUnpreparedSql(String sqlText) {
        // The base keeps only the statement type from classifySql.
        return classifySql(sqlText);
    }

    private String classifySql(String sqlText) {
        // Locale.ROOT keeps lower-casing independent of the default locale; "  SELECT * FROM t"
        // gives "unprepared select statement", while "with x as (...)" gives "unprepared
        // statement".
        String trimmedSql = sqlText.trim().toLowerCase(Locale.ROOT);
        if (trimmedSql.startsWith("select")) {
            return "unprepared select statement";
        }
        if (trimmedSql.startsWith("update")) {
            return "unprepared update statement";
        }
        if (trimmedSql.startsWith("insert")) {
            return "unprepared insert statement";
        }
        if (trimmedSql.startsWith("delete")) {
            return "unprepared delete statement";
        }
        return "unprepared statement";
    }

    /**
     * Returns the context of the calling thread, creating it on first use.
     */
    protected ExecutionContext threadContext() {
        return contextHolder.get();
    }

    /**
     * Ends an execution of the given kind; when not recording it still times and reports a
     * measured outermost execution, but without result and batch data.
     */
    private void finishStatement(int kind) {
        ExecutionContext context = activeContext();
        boolean recording = context != null;
        if (!recording) {
            context = threadContext();
        }
        try {
            // Read before release, which clears statementKey once the depth reaches zero.
            StatementInfo statementInfo = context.statementInfo;
            Object preparedObject = context.statementKey;
            // only the outermost execution is measured
            if (context.nestingDepth == 1) {
                // A null StatementInfo at depth 1 gets onStatementEnd instead of timing, and only
                // while recording.
                if (statementInfo != null) {
                    statementInfo.calculateTime(contextImpl);
                    Object result = null;
                    BatchInfo batchInfo = null;
                    if (recording) {
                        result = lookupResult(context, preparedObject);
                        // Batch data is applied only for KIND_BATCH and is removed so it cannot
                        // leak into the next batch on the same statement.
                        if ((kind == KIND_BATCH) && (preparedObject != null)) {
                            batchInfo = context.getBatchInfos().remove(preparedObject);
                            if (batchInfo != null) {
                                // A null description means only addBatchEntry fed this batch:
                                // three entries on a prepared "insert into t values (?)" give that
                                // text with count 3.
                                if (batchInfo.getDescriptionText() == null) {
                                    // batch of a prepared statement
                                    statementInfo.setDescription(contextImpl, getSqlText(preparedObject));
                                    statementInfo.setCount(batchInfo.getExecutionCount());
                                } else if (rewriteSql && usesServerPrepare()) {
                                    statementInfo.setDescription(contextImpl, batchInfo.getDescriptionText());
                                    statementInfo.setCount(1);
                                } else {
                                    describeBatch(statementInfo, batchInfo);
                                }
                            }
                        }
                        // Runs for every recorded measured end, with batchInfo null unless batch
                        // data was applied above.
                        recordBatch(kind, context, statementInfo, preparedObject, result, batchInfo);
                    }
                    if (this.settings != null) {
                        this.settings.recordPayload(statementInfo, kind);
                    }
                    // result is null when not recording, and onExecute is called in that case too.
                    onExecute(context, statementInfo, result);
                } else if (recording) {
                    onStatementEnd(context);
                }
            }
        } finally {
            // Always runs, so the depth raised by the begin call is lowered even if a hook above
            // throws.
            context.release(this);
        }
    }

    /**
     * Describes a batch of non-prepared statements in the statement info.
     *
     * @param statementInfo  info object to change
     * @param batchInfo      information about the batch
     */
    protected void describeBatch(StatementInfo statementInfo, BatchInfo batchInfo) {
        // Base behaviour hides the joined SQL of non-prepared batches and keeps only the number of
        // executions.
        statementInfo.setDescription(contextImpl, "unprepared batched execution");
        statementInfo.setCount(batchInfo.getExecutionCount());
    }

    /**
     * Hook that is called when a recorded outermost execution ends.
     *
     * @param kind            kind of call site
     * @param context         execution context
     * @param statementInfo   info object of the execution
     * @param preparedObject  statement of the execution, or <code>null</code>
     * @param result          object obtained from the statement, or <code>null</code>
     * @param batchInfo       information about the batch, or <code>null</code>
     */
    protected void recordBatch(int kind, ExecutionContext context, StatementInfo statementInfo, Object preparedObject, Object result, BatchInfo batchInfo) {
    }

    /**
     * Returns the object stored in the context, or obtains it from the statement.
     *
     * @param context         execution context
     * @param preparedObject  statement object, or <code>null</code>
     * @return result object, or <code>null</code>
     */
    protected static Object lookupResult(ExecutionContext context, Object preparedObject) {
        // The connection stored by recordEvent is preferred; failing that, it is fetched from the
        // statement, and any error leaves null.
        Object result = context.preparedObject;
        if ((result == null) && (preparedObject != null)) {
            try {
                result = JdbcSupport.getConnection(preparedObject);
            } catch (Throwable e) {
                // ignored
            }
        }
        return result;
    }

    /**
     * Batch data lives in the thread's context in a BoundedMap created with 8, so batches on other
     * threads are never seen.
     */
    private static BatchInfo getOrCreateBatchInfo(ExecutionContext context, Object statement) {
        BatchInfo batchInfo = context.getBatchInfos().get(statement);
        if (batchInfo == null) {
            batchInfo = new BatchInfo();
            context.getBatchInfos().put(statement, batchInfo);
        }
        return batchInfo;
    }

    /**
     * Reads the SQL text of a prepared statement from JDBC driver internals. The result is kept in a cache.
     *
     * @param statement JDBC statement object
     * @return custom string descriptor for the statement text
     */
    private String getSqlText(Object statement) {
        // The cache is checked first; a null statement gives the placeholder without caching, and
        // any Throwable from the driver branches below also gives the placeholder.
        String sqlText = preparedSqlCache.get(statement);
        if (sqlText != null) {
            return sqlText;
        }
        try {
            if (statement == null) {
                return UNRECORDED_STATEMENT_TEXT;
            }

            Object sqlObject = null;
            Class<?> statementClass = statement.getClass();
            String className = statementClass.getName();
            // JDK dynamic proxy classes expose no driver fields, so their statements get the
            // placeholder.
            if (className.startsWith("com.sun.proxy") || className.startsWith("jdk.proxy")) {
                sqlObject = UNRECORDED_STATEMENT_TEXT;
            } else if (derbyApacheEnabled && className.startsWith("org.apache.derby.impl.jdbc")) {
                try {
                    // Embedded Derby offers a getSQLText method; a missing method disables this
                    // branch.
                    Method method = statementClass.getMethod("getSQLText");
                    ReflectionUtil.setAccessible(method, true);
                    sqlObject = method.invoke(statement, OBJECTS_NO_PARAMETERS);
                } catch (NoSuchMethodException e) {
                    derbyApacheEnabled = false;
                }
            } else if (derbyClientEnabled && className.startsWith("org.apache.derby.client.am")) {
                try {
                    // Derby client: the sql_ field is tried with the ClientPreparedStatement name,
                    // then with the PreparedStatement name, before the branch is disabled.
                    sqlObject = ReflectionUtil.readField(statement, statementClass, "org.apache.derby.client.am.ClientPreparedStatement", "sql_");
                } catch (NoSuchFieldException e) {
                    try {
                        sqlObject = ReflectionUtil.readField(statement, statementClass, "org.apache.derby.client.am.PreparedStatement", "sql_");
                    } catch (NoSuchFieldException e2) {
                        e2.printStackTrace();
                        derbyClientEnabled = false;
                    }
                }
            } else if (h2Enabled && className.startsWith("org.h2.jdbc")) {
                try {
                    // H2 keeps the text on a command object's sql field; if the accessor found has
                    // a null value, H2 is disabled and nothing is returned, and without a command
                    // field the sqlStatement field is tried.
                    sqlObject = ReflectionUtil.readField(statement, statementClass, "org.h2.jdbc.JdbcPreparedStatement", "command");
                    if (sqlObject != null) {
                        FieldAccessor sqlAccessor = ReflectionUtil.findField(sqlObject.getClass(), "sql");
                        if (sqlAccessor.value != null) {
                            sqlObject = sqlAccessor.get(sqlObject);
                        } else {
                            h2Enabled = false;
                            sqlObject = null;
                        }
                    }
                } catch (NoSuchFieldException e) {
                    try {
                        sqlObject = ReflectionUtil.readField(statement, statementClass, "org.h2.jdbc.JdbcPreparedStatement", "sqlStatement");
                    } catch (NoSuchFieldException e2) {
                        h2Enabled = false;
                    }
                }
            } else if (hsqldbEnabled && className.startsWith("org.hsqldb.jdbc")) {
                try {
                    // HSQLDB keeps the text in its sql field.
                    sqlObject = ReflectionUtil.readField(statement, statementClass, "org.hsqldb.jdbc.JDBCPreparedStatement", "sql");
                } catch (NoSuchFieldException e) {
                    hsqldbEnabled = false;
                }
            } else if (mysqlEnabled && className.startsWith("com.mysql.jdbc")) {
                // Statements from the jdbc2.optional package get the placeholder instead of a
                // field read.
                if (className.startsWith("com.mysql.jdbc.jdbc2.optional")) {
                    sqlObject = UNRECORDED_STATEMENT_TEXT;
                } else {
                    try {
                        sqlObject = ReflectionUtil.readField(statement, statementClass, "com.mysql.jdbc.PreparedStatement", "originalSql");
                    } catch (NoSuchFieldException e) {
                        mysqlEnabled = false;
                    }
                }
            } else if (mysqlCjEnabled && className.startsWith("com.mysql.cj.jdbc")) {
                try {
                    Object replacedStatement = statement;
                    // Connector/J wrapper classes hold the real statement in wrappedStmt, which is
                    // read first.
                    if (className.endsWith("Wrapper")) {
                        replacedStatement = ReflectionUtil.readField(statement, statementClass, "com.mysql.cj.jdbc.StatementWrapper", "wrappedStmt");
                    }
                    if (replacedStatement != null) {
                        // getPreparedSql is tried until it is found missing once; after that
                        // originalSql is read directly, and a missing field disables the whole
                        // Connector/J branch.
                        if (mysqlCjPreparedSqlEnabled) {
                            try {
                                Method method = replacedStatement.getClass().getMethod("getPreparedSql");
                                ReflectionUtil.setAccessible(method, true);
                                sqlObject = method.invoke(replacedStatement, OBJECTS_NO_PARAMETERS);
                            } catch (NoSuchMethodException e) {
                                mysqlCjPreparedSqlEnabled = false;
                            }
                        }
                        if (!mysqlCjPreparedSqlEnabled) {
                            sqlObject = ReflectionUtil.readField(replacedStatement, replacedStatement.getClass(), "com.mysql.cj.jdbc.PreparedStatement", "originalSql");
                        }
                    }
                } catch (NoSuchFieldException e) {
                    mysqlCjEnabled = false;
                }
            } else if (mariaDbEnabled && (className.equals("org.mariadb.jdbc.ClientPreparedStatement") || className.equals("org.mariadb.jdbc.ServerPreparedStatement") || className
              .equals("org.mariadb.jdbc.ProcedureStatement") || className.equals("org.mariadb.jdbc.FunctionStatement"))) {
                // The newer MariaDB statement classes share the sql field of
                // BasePreparedStatement.
                try {
                    sqlObject = ReflectionUtil.readField(statement, statementClass, "org.mariadb.jdbc.BasePreparedStatement", "sql");
                } catch (NoSuchFieldException e) {
                    mariaDbEnabled = false;
                }
            } else if (mariaDbEnabled && (className.equals("org.mariadb.jdbc.MySQLPreparedStatement") || className.equals("org.mariadb.jdbc.MySQLServerPreparedStatement"))) {
                // A missing sql field in readServerPrepareField turns off mariaDbEnabled for every
                // MariaDB branch that checks it.
                sqlObject = readServerPrepareField(statement, statementClass);
            } else if (mariaDbEnabled && (className.equals("org.mariadb.jdbc.MariaDbPreparedStatementServer") || className.equals("org.mariadb.jdbc.MariaDbServerPreparedStatement"))) {
                try {
                    // The text is looked for on the serverPrepareResult object first; a missing
                    // field there is ignored, and a null result falls back to the statement's own
                    // sql field.
                    sqlObject = ReflectionUtil.readField(statement, statementClass, null, "serverPrepareResult");
                    if (sqlObject != null) {
                        sqlObject = readServerPrepareField(sqlObject, sqlObject.getClass());
                    }
                } catch (NoSuchFieldException e) {
                    // ignored
                }
                if (sqlObject == null) {
                    sqlObject = readServerPrepareField(statement, statementClass);
                }
            } else if (mariaDbClientEnabled && (className.equals("org.mariadb.jdbc.MySQLClientPreparedStatement") ||
              className.equals("org.mariadb.jdbc.MariaDbClientPreparedStatement") || className.equals("org.mariadb.jdbc.MariaDbPreparedStatementClient"))) {
                try {
                    // The client-side prepared classes keep the text in sqlQuery.
                    sqlObject = ReflectionUtil.readField(statement, statementClass, null, "sqlQuery");
                } catch (NoSuchFieldException e) {
                    mariaDbClientEnabled = false;
                }
            } else if (mariaDbCallableEnabled && className.equals("org.mariadb.jdbc.MySQLCallableStatement")) {
                try {
                    // The callable statement keeps the text in callQuery.
                    sqlObject = ReflectionUtil.readField(statement, statementClass, null, "callQuery");
                } catch (NoSuchFieldException e) {
                    mariaDbCallableEnabled = false;
                }
            } else if (mariaDbClientEnabled && (className.equals("org.mariadb.jdbc.ClientSidePreparedStatement") || className.equals("org.mariadb.jdbc.MariaDbFunctionStatement"))) {
                try {
                    sqlObject = ReflectionUtil.readField(statement, statementClass, "org.mariadb.jdbc.ClientSidePreparedStatement", "sqlQuery");
                } catch (NoSuchFieldException e) {
                    mariaDbClientEnabled = false;
                }
            } else if (mariaDbEnabled && (className.equals("org.mariadb.jdbc.ServerSidePreparedStatement") || className.equals("org.mariadb.jdbc.MariaDbProcedureStatement"))) {
                try {
                    sqlObject = ReflectionUtil.readField(statement, statementClass, "org.mariadb.jdbc.ServerSidePreparedStatement", "sql");
                } catch (NoSuchFieldException e) {
                    mariaDbEnabled = false;
                }
            } else if (postgresEnabled && className.startsWith("org.postgresql")) {
                // Walks up the class chain to one of the two PostgreSQL classes that hold
                // preparedQuery; if neither is found, PostgreSQL is disabled.
                try {
                    // find the statement class that has a preparedQuery field
                    while ((statementClass != null) && !statementClass.getName().equals("org.postgresql.jdbc2.AbstractJdbc2Statement") && !statementClass.getName().equals(
                      "org.postgresql.jdbc.PgPreparedStatement")) {
                        statementClass = statementClass.getSuperclass();
                    }
                    if (statementClass != null) {
                        try {
                            // For PgPreparedStatement the field is also looked for one class
                            // higher; for the other class the exception is rethrown and disables
                            // the branch.
                            sqlObject = ReflectionUtil.readField(statement, statementClass, null, "preparedQuery");
                        } catch (NoSuchFieldException e) {
                            // the field may be declared in the superclass of PgPreparedStatement
                            if (statementClass.getName().equals("org.postgresql.jdbc.PgPreparedStatement")) {
                                sqlObject = ReflectionUtil.readField(statement, statementClass.getSuperclass(), null, "preparedQuery");
                            } else {
                                throw e;
                            }
                        }
                        if (sqlObject != null) {
                            // A CachedQuery wraps the query, whose toString gives the text; other
                            // query objects are turned into text directly.
                            if (sqlObject.getClass().getName().equals("org.postgresql.core.CachedQuery")) {
                                sqlObject = ReflectionUtil.readField(sqlObject, sqlObject.getClass(), null, "query");
                                if (sqlObject != null) {
                                    sqlObject = sqlObject.toString();
                                }
                            } else {
                                sqlObject = sqlObject.toString();
                            }
                            // a default toString() result is not an SQL text
                            if ((sqlObject != null) && ((String) sqlObject).startsWith("org.postgresql")) {
                                sqlObject = UNRECORDED_STATEMENT_TEXT;
                            }
                        }
                    } else {
                        postgresEnabled = false;
                    }
                } catch (NoSuchFieldException e) {
                    postgresEnabled = false;
                }
            } else if (oracleEnabled && className.startsWith("oracle.jdbc.driver")) {
                // Oracle wrapper classes get the placeholder; otherwise the sqlObject field is
                // read, then its originalSql.
                if (className.endsWith("Wrapper")) {
                    sqlObject = UNRECORDED_STATEMENT_TEXT;
                } else {
                    try {
                        sqlObject = ReflectionUtil.readField(statement, statementClass, "oracle.jdbc.driver.OracleStatement", "sqlObject");
                        if (sqlObject != null) {
                            sqlObject = ReflectionUtil.readField(sqlObject, sqlObject.getClass(), "oracle.jdbc.driver.OracleSql", "originalSql");
                        }
                    } catch (NoSuchFieldException e) {
                        oracleEnabled = false;
                    }
                }
            } else if (sqlServerEnabled && className.startsWith("com.microsoft.sqlserver.jdbc")) {
                try {
                    // SQL Server: sqlCommand is tried first, then userSQL, before the branch is
                    // disabled.
                    sqlObject = ReflectionUtil.readField(statement, statementClass, "com.microsoft.sqlserver.jdbc.SQLServerPreparedStatement", "sqlCommand");
                } catch (NoSuchFieldException e) {
                    try {
                        sqlObject = ReflectionUtil.readField(statement, statementClass, "com.microsoft.sqlserver.jdbc.SQLServerPreparedStatement", "userSQL");
                    } catch (NoSuchFieldException e2) {
                        sqlServerEnabled = false;
                    }
                }
            }
            // Null or non-String results give the placeholder without caching, so the next call
            // reads again; placeholders assigned inside the branches are strings and are cached
            // like real text.
            if (!(sqlObject instanceof String)) {
                return UNRECORDED_STATEMENT_TEXT;
            }
            String strippedSql = stripLeadingComment((String) sqlObject);
            // Later calls for the same statement return this cached text without reflection.
            preparedSqlCache.put(statement, strippedSql);
            return strippedSql;
        } catch (Throwable t) {
            return UNRECORDED_STATEMENT_TEXT;
        }
    }

    /**
     * Reads the sql field; if it is missing, mariaDbEnabled is turned off and null is returned.
     */
    private Object readServerPrepareField(Object statement, Class<?> statementClass) {
        Object sqlObject;
        try {
            sqlObject = ReflectionUtil.readField(statement, statementClass, null, "sql");
        } catch (NoSuchFieldException e) {
            sqlObject = null;
            mariaDbEnabled = false;
        }
        return sqlObject;
    }

    /**
     * Set whether SQL rewriting should be applied.
     *
     * @param rewriteSql <code>true</code> if non-prepared statement texts are rewritten instead of classified
     */
    public void setRewriteSql(boolean rewriteSql) {
        // Takes effect for statements resolved and batches finished after the call.
        this.rewriteSql = rewriteSql;
    }

    /**
     * Per-thread state, reached only through contextHolder, so its fields need no locking.
     */
    protected static class ExecutionContext extends ManagerHolder {
        public StatementInfo statementInfo;
        public String sqlText;
        public boolean batched;
        /** object obtained from the statement of the current execution */
        Object preparedObject;
        /** statement of the outermost execution */
        Object statementKey;
        /**
         * Number of begin calls not yet released; 0 means no execution is in progress on the
         * thread.
         */
        int nestingDepth;
        /** statement texts passed to addStatementText */
        BoundedList<String> sqlQueue = new BoundedList<>(5);

        /** batch information per statement */
        private BoundedMap<Object, BatchInfo> batchInfos;

        /**
         * Created with a capacity of 8 on first use, like the batch map.
         */
        private BoundedMap<Object, SortedMap<Object, String>> paramMaps;

        Object lastResult;

        boolean pendingFlag;
        Object lastKey;
        Object lastValue;

        /**
         * Private, so contexts are created only by this probe's thread-local initializer.
         */
        private ExecutionContext(InterceptorProbeBase probe) {
            super(probe);
        }

        /**
         * Created with a capacity of 8 on first use, so threads without batches never allocate it.
         */
        private BoundedMap<Object, BatchInfo> getBatchInfos() {
            if (batchInfos == null) {
                batchInfos = new BoundedMap<>(8);
            }
            return batchInfos;
        }

        protected BoundedMap<Object, SortedMap<Object, String>> getParamMaps() {
            if (paramMaps == null) {
                paramMaps = new BoundedMap<>(8);
            }
            return paramMaps;
        }

        /**
         * Never goes below zero, so an unmatched end call leaves the depth at 0; going from 2 to 1
         * clears nothing, from 1 to 0 runs onContextEnter and clears both references.
         */
        private void release(JdbcStatementProbe probe) {
            if (nestingDepth > 0) {
                nestingDepth--;
            }
            if (nestingDepth == 0) {
                probe.onContextEnter(this);
                // the outermost execution has ended
                preparedObject = null;
                statementKey = null;
            }
        }
    }

    /**
     * Contains the statement info for a currently executed statement or batch.
     */
    protected static class StatementInfo extends BasePayloadInfo {
        /**
         * Description and timing come from BasePayloadInfo.
         */
        public StatementInfo(ProbeContext2 context, String sql) {
            super(context, sql);
        }

        /**
         * Overrides the count that the base constructor set.
         */
        public StatementInfo(ProbeContext2 context, String sql, int intendedCount) {
            this(context, sql);
            this.count = intendedCount;
        }

        @Override
        public int getType() {
            // Returns -1 for every instance.
            return -1;
        }

        /**
         * Lets one object serve again by resetting description and count; returns itself so calls
         * can be chained.
         */
        public StatementInfo reuse(ProbeContext2 context, String sql, int intendedCount) {
            setDescription(context, sql);
            this.count = intendedCount;
            return this;
        }
    }

    /**
     * Contains information about all executed statements in a batch
     */
    protected static class BatchInfo {
        /**
         * Its methods are synchronized, so updates and reads of one BatchInfo do not interleave.
         */
        private StringBuilder paramBuilder;
        private int executionCount;
        private String descriptionText;

        /**
         * Each call counts one execution even with a null or empty map; parameters are appended
         * only for a non-empty map, with the builder created on first need.
         */
        public synchronized void appendParamMap(SortedMap<?, String> paramMap) {
            executionCount++;
            if ((paramMap != null) && (paramMap.size() > 0)) {
                if (getParamBuilder() == null) {
                    paramBuilder = new StringBuilder();
                }
                appendParams(paramMap, getParamBuilder());
            }
        }

        public synchronized StringBuilder getParamBuilder() {
            return paramBuilder;
        }

        public synchronized int getExecutionCount() {
            return executionCount;
        }

        public synchronized String getDescriptionText() {
            return descriptionText;
        }

        /**
         * Each text counts one execution; "a" then "b" give the description "a; b" with count 2.
         */
        public synchronized void addDescription(String sqlText) {
            executionCount++;
            if (descriptionText == null) {
                descriptionText = sqlText;
            } else {
                descriptionText = descriptionText + "; " + sqlText;
            }
        }
    }

    @Override
    public String getUnrecordedCreationText(Object object) {
        // Connections are described by their URL; other objects, or a failed URL lookup, fall back
        // to toString or a fixed text.
        if (JdbcSupport.isConnection(object)) {
            try {
                return JdbcSupport.getUrl(object);
            } catch (Throwable e) {
                // ignored
            }
        }
        try {
            return object != null ? object.toString() : "<no connection info available>";
        } catch (Throwable t) {
            return "<no connection info available>";
        }
    }

    /**
     * One static instance is returned to every caller that passes two nulls, so appending to it
     * would change it for all later callers.
     */
    private static final StringBuilder EMPTY_BUILDER = new StringBuilder();

    /**
     * Appends entries in the map's sorted key order: {1=a, 2=b} gives " [1: a; 2: b]"; a null map
     * returns the given builder unchanged, or EMPTY_BUILDER if that is null too.
     */
    protected static StringBuilder appendParams(SortedMap<?, String> paramMap, StringBuilder builder) {
        if (paramMap == null) {
            if (builder == null) {
                return EMPTY_BUILDER;
            }
            return builder;
        }
        if (builder == null) {
            builder = new StringBuilder();
        }
        builder.append(" [");
        for (Iterator<?> iter = paramMap.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<?, String> entry = (Map.Entry<?, String>) iter.next();
            builder.append(entry.getKey()).append(": ").append(entry.getValue());
            if (iter.hasNext()) {
                builder.append("; ");
            }
        }
        builder.append("]");
        return builder;
    }

    /**
     * Passed to the literal masking of non-prepared statement texts.
     *
     * @return <code>true</code> in this base implementation
     */
    protected boolean sqlRewriteEnabled() {
        // The base always asks SqlLiteralMasker to rewrite; subclasses can return false.
        return true;
    }
}
