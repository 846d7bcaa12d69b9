/*
 * Times Cassandra statement executions by intercepting the older com.datastax.driver.core sessions
 * and the newer oss driver's request processors, passing the statement argument to the record
 * methods on entry. Each thread has its own StatementContext: a record method opens a nesting
 * level and creates a payload through the subclass's createPayload, and the matching finish, pop
 * or attachAsyncCallback call ends that level through endNesting. Because the context is
 * thread-local, the record call and its ending call have to run on the same thread. Synchronous
 * calls are timed and passed to recordPayload4 on exit, while async calls hand the payload to a
 * completion handler on the returned future.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.RuntimeSupportHolder;
import com.zendeno.agent.ThreadLocalFactory;
import com.zendeno.agent.probe.InterceptorProbeBase;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionCategory;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.OperationCallback;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.Unit;

public abstract class ContextProvider extends InterceptorProbeBase {

    public static final int MODE_IMMEDIATE = 0;
    public static final int MODE_DEFERRED = 1;
    private static final int KIND_SIMPLE = 0;
    private static final int KIND_BOUND = 1;

    /**
     * Lazily gives each thread its own StatementContext bound to this provider; create and
     * initialValue both build it, and the holder comes from RuntimeSupportHolder rather than from
     * a plain ThreadLocal constructor.
     */
    private ThreadLocal<StatementContext> contexts = RuntimeSupportHolder.getInstance().newCarrierThreadLocal(new ThreadLocalFactory.ThreadLocalInitializer() {

        public StatementContext create() {
            return new StatementContext(ContextProvider.this);
        }

        public Object initialValue() {
            return create();
        }

    });

    protected ContextProvider(boolean profileHotspots) {
        super(profileHotspots);
    }

    /**
     * Returns null while the probe is not recording, which makes the record methods do nothing;
     * the ending methods use threadContext directly and so still run.
     */
    protected StatementContext currentContext() {
        if (contextImpl.isRecording()) {
            return threadContext();
        }

        return null;
    }

    /**
     * Receives KIND_SIMPLE or KIND_BOUND and the text built by describeStatement or
     * describeResult. The record methods keep no reference to the result, and the ending methods
     * get a payload back only from ctx.endNesting.
     */
    protected abstract StatementPayload createPayload(StatementContext ctx, int kind, String description);

    protected abstract void recordPayload4(StatementContext context, StatementPayload payload);

    public StatementContext threadContext() {
        return contexts.get();
    }

    @Override
    public ProbeMetaData getMetaData() {
        // Custom type names are indexed by kind: KIND_SIMPLE (0) labels statement executions and
        // KIND_BOUND (1) labels prepared ones, and StatementPayload puts the name for its index in
        // front of the description.
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("Cassandra").payload(true).events(true).telemetry(true).controlObjectView(false);
        metaData.customTypeNames("Statement execution", "Prepared statement execution");
        metaData.deferredOperations(true);
        metaData.async(true);
        configureMetaData(metaData);
        return metaData;
    }

    /**
     * Hook run last in getMetaData; the default adds a statement rate and an average execution
     * time telemetry, and overrides can replace them.
     */
    protected void configureMetaData(MetaDataImpl metaData) {
        metaData.addCustomTelemetry("Executed Statements", Unit.PER_SECOND, 0, "es", true);
        metaData.addCustomTelemetry("Average Statement Execution Time", Unit.MICROSECONDS, 0, "at", true);
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // Each definition passes parameter 0, the statement, on entry. The older driver's sync and
        // async methods route to execute_0 and execute_1, and the oss processors route to process
        // and processAsync, each under its own interception category.
        return new InterceptionDefinition[] {
                new InterceptionDefinition("com.datastax.driver.core.Session", "execute",
                        "(Lcom/datastax/driver/core/Query;)Lcom/datastax/driver/core/ResultSet;",
                        24832L).setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("execute_0")
                        .setFilter(InterceptionCategory.CASSANDRA3_CONTEXT),
                new InterceptionDefinition("com.datastax.driver.core.Session", "executeAsync",
                        "(Lcom/datastax/driver/core/Query;)Lcom/datastax/driver/core/ResultSetFuture;",
                        24832L).setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("execute_1")
                        .setFilter(InterceptionCategory.CASSANDRA3_CONTEXT),

                new InterceptionDefinition("com.datastax.driver.core.SessionManager", "execute",
                        "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSet;",
                        24832L).setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("execute_0")
                        .setFilter(InterceptionCategory.CASSANDRA3_CONTEXT),
                new InterceptionDefinition("com.datastax.driver.core.SessionManager", "executeAsync",
                        "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSetFuture;",
                        24832L).setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("execute_1")
                        .setFilter(InterceptionCategory.CASSANDRA3_CONTEXT),

                new InterceptionDefinition("com.datastax.driver.core.AbstractSession", "execute",
                        "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSet;",
                        24832L).setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("execute_0")
                        .setFilter(InterceptionCategory.CASSANDRA3_CONTEXT),

                new InterceptionDefinition("com.datastax.oss.driver.internal.core.cql.CqlRequestSyncProcessor", "process",
                        "(Lcom/datastax/oss/driver/api/core/cql/Statement;Lcom/datastax/oss/driver/internal/core/session/DefaultSession;Lcom/datastax/oss/driver/internal/core/context/InternalDriverContext;Ljava/lang/String;)Lcom/datastax/oss/driver/api/core/cql/ResultSet;",
                        8448L)
                        .setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("process").setFilter(InterceptionCategory.CASSANDRA_CONTEXT),
                new InterceptionDefinition("com.datastax.oss.driver.internal.core.cql.CqlRequestAsyncProcessor", "process",
                        "(Lcom/datastax/oss/driver/api/core/cql/Statement;Lcom/datastax/oss/driver/internal/core/session/DefaultSession;Lcom/datastax/oss/driver/internal/core/context/InternalDriverContext;Ljava/lang/String;)Ljava/util/concurrent/CompletionStage;",
                        268443648L)
                        .setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("processAsync")
                        .setFilter(InterceptionCategory.CASSANDRA_CONTEXT), };
    }

    /**
     * Entry hook for a synchronous execute. Timing starts only when a context exists and
     * beginNesting accepts the new level, and the statement is classified by its exact class name
     * before it is described.
     */
    public void recordExecution(ProcessRequest req, Object statement) {
        StatementPayload payload;
        StatementContext ctx = currentContext();
        if (ctx != null && ctx.beginNesting()) {
            Class cls = statement.getClass();
            int type = getClassKind(cls);
            payload = createPayload(ctx, type, describeStatement(req, type, statement, cls));
            ProbeHandler.fillTimingAndId(contextImpl, payload);
        }
    }

    /**
     * Ends the level opened by recordExecution; when endNesting returns a payload, its time is
     * computed and it is passed to recordPayload4 and then to onPayloadEnd with the thread's
     * context.
     */
    public void finishExecution() {
        StatementContext ctx = threadContext();
        StatementPayload payload = ctx.endNesting(this);
        if (payload != null) {
            payload.calculateTime(contextImpl);
            recordPayload4(ctx, payload);
            onPayloadEnd(ctx, payload);
        }

    }

    /**
     * Closes the nesting level without recording anything, discarding whatever endNesting returns.
     */
    public void popContext() {
        StatementContext ctx = threadContext();
        ctx.endNesting(this);
    }

    /**
     * Async counterpart of recordExecution: the payload is filled through the context's thread
     * manager instead of fillTimingAndId and is finished later by attachAsyncCallback.
     */
    public void recordAsyncExecution(ProcessRequest req, Object stmt) {
        StatementPayload payload;
        StatementContext ctx = currentContext();
        if (ctx != null && ctx.beginNesting()) {
            Class cls = stmt.getClass();
            int type = getClassKind(cls);
            payload = createPayload(ctx, type, describeStatement(req, type, stmt, cls));
            ctx.threadManager.fillAsync(payload, 8192);
        }
    }

    /**
     * Ends the async nesting level. If a payload came back, the object from
     * registerCompletionHandler is returned in place of the future; otherwise the future is
     * returned unchanged.
     */
    public Object attachAsyncCallback(Object future) {
        final StatementContext ctx = threadContext();
        final StatementPayload payload = ctx.endNesting(this);
        if (payload != null) {
            return RuntimeSupportHolder.getInstance().chainCompletion(future, new OperationCallback<StatementPayload>() {

                @Override
                public void onSuccess(StatementPayload info, Object result) {
                    // Recording is checked when the future completes, so results arriving after
                    // recording stopped are dropped; onPayloadEnd receives a null context here,
                    // which overrides have to tolerate.
                    if (recording) {
                        ZendeNoThreadManager.calculateAsyncTime(info);
                        onPayloadEnd(null, payload);
                        contextImpl.addPayloadInfo(info);
                    }
                }

                // Failed async executions produce no payload or timing.
                @Override
                public void onFailure(StatementPayload info, Throwable t) {
                }
            }, payload);
        } else {
            return future;
        }
    }

    public void popAsyncContext() {
        StatementContext ctx = threadContext();
        ctx.endNesting(this);
    }

    /**
     * Entry hook for the older driver path; MODE_DEFERRED marks the payload deferred, and any
     * other mode leaves it immediate.
     */
    public void recordStatement(int mode, ExecuteRequest req, Object statement) {
        StatementPayload payload;
        StatementContext ctx = currentContext();
        if (ctx != null && ctx.beginNesting()) {
            int type = getStatementKind(statement);
            payload = createPayload(ctx, type, describeResult(req, type, statement));
            ProbeHandler.fillTimingAndId(contextImpl, payload);
            if (mode == MODE_DEFERRED) {
                payload.setDeferred();
            }
        }
    }

    public void finishStatement() {
        StatementContext ctx = threadContext();
        StatementPayload payload = ctx.endNesting(this);
        if (payload != null) {
            payload.calculateTime(contextImpl);
            recordPayload4(ctx, payload);
            onPayloadEnd(ctx, payload);
        }
    }

    protected void onPayloadEnd(StatementContext context, StatementPayload payload) {

    }

    /**
     * Only an object whose runtime class is exactly the older driver's BoundStatement counts as
     * bound; every other statement class, including subclasses, is simple.
     */
    private int getStatementKind(Object stmt) {
        Class cls = stmt.getClass();
        String name = cls.getName();
        if (name == "com.datastax.driver.core.BoundStatement") {
            return KIND_BOUND;
        }
        return KIND_SIMPLE;
    }

    private int getClassKind(Class cls) {
        String name = cls.getName();
        if (name == "com.datastax.oss.driver.internal.core.cql.DefaultBoundStatement") {
            return KIND_BOUND;
        }
        return KIND_SIMPLE;
    }

    /**
     * For a bound statement the text is the query reached through unwrap and getQuery. For a
     * simple one, DefaultSimpleStatement yields getSimpleQuery and DefaultBatchStatement yields a
     * fixed batch label. Example: a bound statement whose unwrap returns null is described as
     * "<unknown>", as is any other simple class.
     */
    private String describeStatement(ProcessRequest req, int type, Object statement, Class cls) {
        if (type == KIND_BOUND) {
            Object node = req.unwrap(statement);
            if (node != null) {
                Object query = req.getQuery(node);
                if (query != null) {
                    return String.valueOf(query);
                }
            }
        } else if (type == KIND_SIMPLE) {
            String name = cls.getName();
            if (name == "com.datastax.oss.driver.internal.core.cql.DefaultSimpleStatement") {
                Object query = req.getSimpleQuery(statement);
                if (query != null) {
                    return String.valueOf(query);
                }
            } else if (name == "com.datastax.oss.driver.internal.core.cql.DefaultBatchStatement") {
                return "<batch execution>";
            }
        }
        return "<unknown>";
    }

    /**
     * Bound statements resolve as in describeStatement, giving "<unknown>" when unwrap or getQuery
     * yields null; a simple statement is described by its own string form.
     */
    private String describeResult(ExecuteRequest req, int type, Object stmt) {
        StringBuilder sb = new StringBuilder();
        if (type == KIND_BOUND) {
            Object node = req.unwrap(stmt);
            if (node != null) {
                Object query = req.getQuery(node);
                if (query != null) {
                    sb.append(query);
                } else {
                    sb.append("<unknown>");
                }
            } else {
                sb.append("<unknown>");
            }
        } else if (type == KIND_SIMPLE) {
            sb.append(stmt);
        }
        return sb.toString();
    }

    /**
     * Accessors take and return Object, so this class names driver types only as strings.
     */
    public static interface ProcessRequest {

        Object unwrap(Object arg0);

        Object getQuery(Object arg0);

        Object getSimpleQuery(Object arg0);
    }

    public static interface ExecuteRequest {

        Object unwrap(Object arg0);

        Object getQuery(Object arg0);
    }

    protected static class StatementContext extends PayloadHolder<StatementPayload> {

        private StatementContext(InterceptorProbeBase probe) {
            super(probe);
        }
    }

    protected static class StatementPayload extends BasePayloadInfo {

        private int index;
        private String description;

        /**
         * The payload label is the type name for index followed by descr, or descr alone when
         * metaData is null; the raw descr is also kept for takeDescription.
         */
        public StatementPayload(ProbeContext2 ctx, int index, String descr, MetaDataImpl metaData) {
            super(ctx, metaData != null ? metaData.getEventMetaData().getTypeName(index) + descr : descr);
            this.index = index;
            this.description = descr;
        }

        int getIndex() {
            return index;
        }

        /**
         * -36 is one of ProbeIdRegistry's built-in ids, mapped there to FLAG_BIT_13.
         */
        @Override
        public int getType() {
            return -36;
        }

        /**
         * Hands out the raw description once; later calls return null.
         */
        public String takeDescription() {
            try {
                return description;
            } finally {
                // help the gc
                description = null;
            }
        }

        /**
         * Relabels this object for a new index and description and returns it, so one payload
         * instance can be recycled.
         */
        public StatementPayload reuse(ProbeContext2 ctx, int index, String description, MetaDataImpl metaData) {
            this.index = index;
            setDescription(ctx, metaData != null ? metaData.getEventMetaData().getTypeName(index) + description : description);
            return this;
        }
    }
}
