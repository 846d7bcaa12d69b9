package com.zendeno.agent.probe.mongo.async;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.RuntimeSupportHolder;
import com.zendeno.agent.ThreadLocalFactory;
import com.zendeno.agent.ThreadManagers;
import com.zendeno.agent.probe.InterceptorProbeBase;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.classloading.ProbeState;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.wrapper.WrapperFactory;
import com.zendeno.agent.util.InterceptionCategory;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.Unit;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MongoDB probe for the synchronous drivers: the 2.x wire messages, the legacy DBCollection API and the
 * operations, iterables and cursors of the 3.x and later sync driver. Each intercepted operation opens a
 * PendingOperation on the thread; the outermost one builds an OperationEvent through the build methods of the
 * subclass and records it when the operation exits. MongoAsyncProbe adds the async drivers on top.
 */
public abstract class AbstractMongoProbe extends InterceptorProbeBase {

    // event types, indices into the custom type names
    protected static final int TYPE_QUERY = 0;
    protected static final int TYPE_GET_MORE = 1;
    protected static final int TYPE_UPDATE = 2;
    protected static final int TYPE_INSERT = 3;
    protected static final int TYPE_DELETE = 4;
    protected static final int TYPE_COMMAND = 5;

    // operation indices passed by the callee for onOperation, see getOperationName/getOperationType
    public static final int OP_FIND = 0;
    public static final int OP_UPDATE = 1;
    public static final int OP_DELETE = 2;
    public static final int OP_COUNT = 3;
    public static final int OP_DROP = 4;
    public static final int OP_CREATE_INDEX = 5;
    public static final int OP_CREATE_INDEXES = 6;
    public static final int OP_DROP_INDEX = 7;
    public static final int OP_DROP_INDEXES = 8;
    public static final int OP_RENAME_COLLECTION = 9;
    public static final int OP_DROP_DATABASE = 10;
    public static final int OP_CREATE_COLLECTION = 11;
    public static final int OP_CREATE_VIEW = 12;

    private static final String[] OPERATION_NAMES = {"find", "update", "delete", "count", "drop", "createIndex", "createIndexes",
            "dropIndex", "dropIndexes", "renameCollection", "dropDatabase", "createCollection", "createView"};
    private static final int[] OPERATION_TYPES = {TYPE_QUERY, TYPE_UPDATE, TYPE_DELETE, TYPE_QUERY, TYPE_COMMAND, TYPE_COMMAND,
            TYPE_COMMAND, TYPE_COMMAND, TYPE_COMMAND, TYPE_COMMAND, TYPE_COMMAND, TYPE_COMMAND, TYPE_COMMAND};

    // wire protocol op codes of the 2.x driver
    private static final int OP_CODE_UPDATE = 2001;
    private static final int OP_CODE_INSERT = 2002;
    private static final int OP_CODE_QUERY = 2004;
    private static final int OP_CODE_GET_MORE = 2005;
    private static final int OP_CODE_DELETE = 2006;

    // keys (quoted strings followed by a colon, group 1) and the string and scalar values in the text of a filter document
    private static final Pattern PRIMITIVE_VALUES = Pattern.compile(
            "(\"(?:[^\"\\\\]|\\\\.)*\"\\s*:)|\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*'|(?<![\\w$.])-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?(?![\\w.])|\\b(?:true|false)\\b");

    /**
     * If set, events carry the filter with its values while payload names have the values replaced, see
     * buildDescription. Cleared when the configuration keeps primitive data in the payload names.
     */
    protected boolean detailed = true;

    private boolean keepPrimitiveData;

    private final ThreadLocal<PendingOperation> pendingOperations = RuntimeSupportHolder.getInstance().createThreadLocal(new ThreadLocalFactory.ThreadLocalInitializer() {
        public PendingOperation create() {
            return new PendingOperation();
        }

        public Object initialValue() {
            return create();
        }
    });

    protected AbstractMongoProbe(boolean zendeno) {
        super(zendeno);
    }

    protected abstract void addEventData(PendingOperation pending, OperationEvent event);

    protected abstract void addPayload(PendingOperation pending, OperationEvent event);

    protected abstract OperationEvent buildEvent(PendingOperation pending, Object object, StringBuilder eventName, int type);

    protected abstract OperationEvent buildObjectsEvent(Object object, PendingOperation pending, StringBuilder eventName);

    protected abstract OperationEvent buildNamedEvent(PendingOperation pending, OperationAccessor accessor, Object namespace, String operation, Object filter, int type, String description);

    protected abstract OperationEvent buildRequestsEvent(List requests, PendingOperation pending, StringBuilder eventName);

    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl meta = (MetaDataImpl) ProbeMetaData.create("MongoDB").payload(true).events(true).telemetry(true).controlObjectView(false);
        meta.customTypeNames("Query", "Get more", "Update", "Insert", "Delete", "Command");
        meta.addCustomTelemetry(MSG_EXECUTED_OPERATIONS, Unit.PER_SECOND, 0, "eo", true);
        meta.addCustomTelemetry(MSG_AVERAGE_OPERATION_EXECUTION_TIME, Unit.MICROSECONDS, 0, "at", true);
        return meta;
    }

    @Override
    public void setConfiguration(ProbeConfiguration configuration, ProbeState probeState, boolean hasModifications) {
        super.setConfiguration(configuration, probeState, hasModifications);
        if (configuration instanceof PrimitiveDataOptions) {
            keepPrimitiveData = ((PrimitiveDataOptions) configuration).isKeepPrimitiveData();
            detailed = !keepPrimitiveData;
        }
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        long flags = 34359763200L;
        long thisFlags = 34359762944L;
        return new InterceptionDefinition[]{
                (new InterceptionDefinition("com/mongodb/operation/FindOperation", "execute", "(Lcom/mongodb/binding/ReadBinding;)Lcom/mongodb/operation/BatchCursor;", thisFlags)).setTargetMethodName("syncFind").setFilter(InterceptionCategory.MONGO_SYNC),
                (new InterceptionDefinition("com/mongodb/internal/operation/FindOperation", "execute", "(Lcom/mongodb/internal/binding/ReadBinding;)Lcom/mongodb/internal/operation/BatchCursor;", thisFlags)).setTargetMethodName("syncFind").setFilter(InterceptionCategory.MONGO_SYNC),
                (new InterceptionDefinition("com/mongodb/internal/operation/FindOperation", "execute", "(Lcom/mongodb/internal/binding/ReadBinding;Lcom/mongodb/internal/connection/OperationContext;)Lcom/mongodb/internal/operation/BatchCursor;", thisFlags)).setTargetMethodName("syncFind").setFilter(InterceptionCategory.MONGO_SYNC),
                (new InterceptionDefinition("com/mongodb/client/internal/MongoIterableImpl", "iterator", "()Lcom/mongodb/client/MongoCursor;", thisFlags)).setTargetMethodName("syncIterable").setFilter(InterceptionCategory.MONGO_SYNC),
                (new InterceptionDefinition("com/mongodb/client/internal/MongoIterableImpl", "cursor", "()Lcom/mongodb/client/MongoCursor;", thisFlags)).setTargetMethodName("syncIterable").setFilter(InterceptionCategory.MONGO_SYNC),
                (new InterceptionDefinition("com/mongodb/operation/QueryBatchCursor", "getMore", "()V", thisFlags)).setTargetMethodName("syncGetMore").setFilter(InterceptionCategory.MONGO_SYNC),
                (new InterceptionDefinition("com/mongodb/internal/operation/QueryBatchCursor", "getMore", "()V", thisFlags)).setTargetMethodName("syncGetMore").setFilter(InterceptionCategory.MONGO_SYNC),
                (new InterceptionDefinition("com/mongodb/internal/operation/CommandBatchCursor", "getMore", "()V", thisFlags)).setTargetMethodName("syncGetMore").setFilter(InterceptionCategory.MONGO_SYNC),
                (new InterceptionDefinition("com/mongodb/client/internal/MongoCollectionImpl", "bulkWrite", "(Ljava/util/List;)Lcom/mongodb/bulk/BulkWriteResult;", flags)).setEnterParameterIndices(new int[]{0}).setTargetMethodName("syncBulkWrite").setFilter(InterceptionCategory.MONGO_SYNC),
                (new InterceptionDefinition("com/mongodb/client/internal/MongoCollectionImpl", "bulkWrite", "(Ljava/util/List;Lcom/mongodb/client/model/BulkWriteOptions;)Lcom/mongodb/bulk/BulkWriteResult;", flags)).setEnterParameterIndices(new int[]{0}).setTargetMethodName("syncBulkWrite").setFilter(InterceptionCategory.MONGO_SYNC),
                (new InterceptionDefinition("com/mongodb/DBCollection", "insert", "(Ljava/util/List;Lcom/mongodb/WriteConcern;)Lcom/mongodb/WriteResult;", flags)).setEnterParameterIndices(new int[]{0}).setTargetMethodName("legacyInsert").setFilter(InterceptionCategory.MONGO_SYNC),
                (new InterceptionDefinition("com/mongodb/DBCollection", "insert", "(Ljava/util/List;Lcom/mongodb/InsertOptions;)Lcom/mongodb/WriteResult;", flags)).setEnterParameterIndices(new int[]{0}).setTargetMethodName("legacyInsert").setFilter(InterceptionCategory.MONGO_SYNC),
                (new InterceptionDefinition("com/mongodb/DBCollection", "mapReduce", "(Lcom/mongodb/MapReduceCommand;)Lcom/mongodb/MapReduceOutput;", flags)).setEnterParameterIndices(new int[]{0}).setTargetMethodName("legacyMapReduce").setFilter(InterceptionCategory.MONGO_SYNC),
                (new InterceptionDefinition("com/mongodb/DBCollection", "group", "(Lcom/mongodb/GroupCommand;Lcom/mongodb/ReadPreference;)Lcom/mongodb/DBObject;", flags)).setEnterParameterIndices(new int[]{0}).setTargetMethodName("legacyGroup").setFilter(InterceptionCategory.MONGO_SYNC),
                (new InterceptionDefinition("com/mongodb/DBPort", "call", "(Lcom/mongodb/OutMessage;Lcom/mongodb/DBCollection;Lcom/mongodb/DBDecoder;)Lcom/mongodb/Response;", 24832L)).setEnterParameterIndices(new int[]{0, 1}).setTargetMethodName("legacyMessage").setFilter(InterceptionCategory.MONGO_SYNC),
                (new InterceptionDefinition("com/mongodb/DBPort", "say", "(Lcom/mongodb/OutMessage;)V", 24832L)).setEnterParameterIndices(new int[]{0}).setTargetMethodName("legacyMessage").setFilter(InterceptionCategory.MONGO_SYNC)};
    }

    /**
     * The thread's pending operation, or null while the probe does not record.
     */
    protected PendingOperation pendingFor() {
        return recording ? pendingOperations.get() : null;
    }

    protected PendingOperation currentPending() {
        return pendingOperations.get();
    }

    protected boolean showEventType() {
        return metaData.isFormatPayloadOperation();
    }

    protected String getOperationName(int operation) {
        return operation >= 0 && operation < OPERATION_NAMES.length ? OPERATION_NAMES[operation] : "";
    }

    /**
     * Name of a distinct operation on the given field.
     */
    protected String getOperationName(String fieldName) {
        return fieldName != null ? "distinct " + fieldName : "distinct";
    }

    protected int getOperationType(int operation) {
        return operation >= 0 && operation < OPERATION_TYPES.length ? OPERATION_TYPES[operation] : TYPE_COMMAND;
    }

    /**
     * A namespace is either given as a string or read from a collection object.
     */
    protected String namespaceOf(OperationAccessor accessor, Object namespace) {
        if (namespace instanceof String) {
            return (String) namespace;
        } else if (namespace != null && contextImpl.implementsInterface(namespace.getClass(), accessor.getCollectionClassName())) {
            return accessor.getCollectionNamespace(namespace);
        }
        return null;
    }

    protected void appendNamespace(OperationAccessor accessor, Object namespace, StringBuilder builder) {
        String name = namespaceOf(accessor, namespace);
        if (name != null) {
            builder.append('[').append(name).append("] ");
        }
    }

    /**
     * Describes an operation as "[namespace] operation filter". Unless full is set or primitive data is kept, the
     * string and scalar values of the filter are replaced by "?", so that equal queries share one payload name.
     */
    protected String buildDescription(OperationAccessor accessor, Object namespace, String operation, Object filter, int type, boolean full) {
        StringBuilder builder = showEventType() ? new StringBuilder(metaData.getEventMetaData().getTypeName(type)) : new StringBuilder();
        appendNamespace(accessor, namespace, builder);
        if (operation != null && operation.length() > 0) {
            builder.append(operation);
        }
        String filterText = filter != null ? filter.toString() : "";
        if (filterText.length() > 0) {
            if (operation != null && operation.length() > 0) {
                builder.append(' ');
            }
            builder.append(full || keepPrimitiveData ? filterText : maskValues(filterText));
        }
        return builder.toString();
    }

    private static String maskValues(String filterText) {
        Matcher matcher = PRIMITIVE_VALUES.matcher(filterText);
        StringBuffer masked = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(masked, matcher.group(1) != null ? Matcher.quoteReplacement(matcher.group(1)) : "?");
        }
        matcher.appendTail(masked);
        return masked.toString();
    }

    // ---- sync hooks, called from PM35Callee ----

    public void onSyncFind(MongoSyncLoaderContext accessor, Object findOperation) {
        PendingOperation pending = startSync(findOperation);
        if (pending != null) {
            String namespace = accessor.getFindNamespaceOf(findOperation);
            Object filter = accessor.getFindFilterOf(findOperation);
            startNamed(pending, accessor, namespace, "find", filter, TYPE_QUERY);
        }
    }

    /**
     * Distinct and map-reduce iterables; finds and aggregations are recorded by their operations, so their
     * iterables open no level.
     */
    public void onSyncIterable(MongoSyncLoaderContext accessor, Object iterable) {
        String className = iterable.getClass().getName();
        if (className.endsWith("DistinctIterableImpl")) {
            PendingOperation pending = startSync(iterable);
            if (pending != null) {
                startNamed(pending, accessor, accessor.getOperationsNamespace(iterable), getOperationName(accessor.getDistinctFieldName(iterable)),
                        accessor.getDistinctFilter(iterable), TYPE_QUERY);
            }
        } else if (className.endsWith("MapReduceIterableImpl")) {
            PendingOperation pending = startSync(iterable);
            if (pending != null) {
                startNamed(pending, accessor, accessor.getMapReduceNamespace(iterable), "mapReduce", accessor.getMapReduceFilter(iterable), TYPE_QUERY);
            }
        }
    }

    public void afterSyncIterable(Object iterable) {
        if (isSyncIterable(iterable)) {
            currentPending().exit(this);
        }
    }

    public void abortSyncIterable(Object iterable) {
        if (isSyncIterable(iterable)) {
            abortSyncOperation();
        }
    }

    private static boolean isSyncIterable(Object iterable) {
        String className = iterable.getClass().getName();
        return className.endsWith("DistinctIterableImpl") || className.endsWith("MapReduceIterableImpl");
    }

    public void onSyncGetMore(MongoSyncLoaderContext accessor, Object cursor) {
        PendingOperation pending = startSync(cursor);
        if (pending != null) {
            startNamed(pending, accessor, accessor.getCursorNamespace(cursor), "getMore", null, TYPE_GET_MORE);
        }
    }

    public void onSyncBulkWrite(MongoSyncLoaderContext accessor, Object collection, List requests) {
        PendingOperation pending = startSync(collection);
        if (pending != null) {
            StringBuilder eventName = prefix(accessor.getCollectionNamespace(collection), TYPE_INSERT);
            eventName.append("bulk write operation");
            fillTiming(buildRequestsEvent(requests, pending, eventName));
        }
    }

    public void onLegacyInsert(MongoSyncLoaderContext accessor, Object collection, Object documents) {
        PendingOperation pending = startSync(collection);
        if (pending != null) {
            fillTiming(buildObjectsEvent(documents, pending, prefix(accessor.getCollectionName(collection), TYPE_INSERT)));
        }
    }

    public void onLegacyMapReduce(MongoSyncLoaderContext accessor, Object collection, Object command) {
        PendingOperation pending = startSync(command);
        if (pending != null) {
            startNamed(pending, accessor, accessor.getCollectionName(collection), "mapReduce", accessor.getMapReduceQuery(command), TYPE_QUERY);
        }
    }

    public void onLegacyGroup(MongoSyncLoaderContext accessor, Object collection, Object command) {
        PendingOperation pending = startSync(command);
        if (pending != null) {
            startNamed(pending, accessor, accessor.getCollectionName(collection), "group", accessor.getGroupKeys(command), TYPE_QUERY);
        }
    }

    /**
     * A 2.x wire message; the collection is null for messages that are only sent.
     */
    public void onLegacyMessage(MongoSyncLoaderContext accessor, Object message, Object collection) {
        PendingOperation pending = startSync(message);
        if (pending != null) {
            Integer opCode = accessor.getOpCodeValue(accessor.getOpCode(message));
            int type = typeOfOpCode(opCode != null ? opCode : 0);
            StringBuilder eventName = prefix(collection != null ? accessor.getCollectionName(collection) : null, type);
            fillTiming(buildEvent(pending, type == TYPE_GET_MORE ? null : accessor.getQuery(message), eventName, type));
        }
    }

    /**
     * Exit of every sync hook: the outermost one records its event.
     */
    public void afterSyncOperation() {
        currentPending().exit(this);
    }

    /**
     * Exception exit of every sync hook: the event is dropped.
     */
    public void abortSyncOperation() {
        PendingOperation pending = currentPending();
        if (pending.depth == 1) {
            pending.event = null;
        }
        pending.exit(this);
    }

    private PendingOperation startSync(Object target) {
        PendingOperation pending = currentPending();
        boolean outermost = pending.isActive();
        return outermost && recording && target != null ? pending : null;
    }

    private void startNamed(PendingOperation pending, OperationAccessor accessor, String namespace, String operation, Object filter, int type) {
        fillTiming(buildNamedEvent(pending, accessor, namespace != null ? namespace : "<unknown>", operation, filter, type,
                buildDescription(accessor, namespace != null ? namespace : "<unknown>", operation, filter, type, false)));
    }

    private void fillTiming(OperationEvent event) {
        ProbeHandler.fillTimingAndId(contextImpl, event);
    }

    private StringBuilder prefix(String namespace, int type) {
        StringBuilder builder = showEventType() ? new StringBuilder(metaData.getEventMetaData().getTypeName(type)) : new StringBuilder();
        builder.append('[').append(namespace != null ? namespace : "<unknown>").append("] ");
        return builder;
    }

    private static int typeOfOpCode(int opCode) {
        switch (opCode) {
            case OP_CODE_UPDATE:
                return TYPE_UPDATE;
            case OP_CODE_INSERT:
                return TYPE_INSERT;
            case OP_CODE_GET_MORE:
                return TYPE_GET_MORE;
            case OP_CODE_DELETE:
                return TYPE_DELETE;
            case OP_CODE_QUERY:
            default:
                return TYPE_QUERY;
        }
    }

    private void finishSync(PendingOperation pending, OperationEvent event) {
        if (recording) {
            event.calculateTime(contextImpl);
            addEventData(pending, event);
            addPayload(pending, event);
        }
    }

    /**
     * The MongoDB operations in progress on one thread. Only the outermost intercepted operation is recorded.
     */
    public static class PendingOperation {
        public final ProbeThreadManager buffer;
        public OperationEvent event;
        private int depth;

        PendingOperation() {
            buffer = ThreadManagers.getThreadManager();
        }

        /**
         * Opens a level for an intercepted operation, which exit closes, and tells whether it is the outermost one.
         */
        public boolean isActive() {
            return depth++ == 0;
        }

        /**
         * Closes the level; when the outermost one closes, a sync event built on entry is recorded.
         */
        public void exit(AbstractMongoProbe probe) {
            if (depth > 0 && --depth == 0) {
                OperationEvent pendingEvent = event;
                event = null;
                if (pendingEvent != null) {
                    probe.finishSync(this, pendingEvent);
                }
            }
        }
    }

    /**
     * Payload of one MongoDB operation. The payload name is the type name and the description, the event is
     * described by the details.
     */
    public static class OperationEvent extends BasePayloadInfo {
        private final int type;
        private final String details;

        public OperationEvent(ProbeContext2 ctx, int type, String description, String details, MetaDataImpl metaData) {
            super(ctx, metaData != null && !metaData.isFormatPayloadOperation() ? metaData.getEventMetaData().getTypeName(type) + description : description);
            this.type = type;
            this.details = details;
        }

        public int getEventType() {
            return type;
        }

        public String getDetails() {
            return details;
        }

        @Override
        public int getType() {
            return -35;
        }
    }

    /**
     * Reads what the probe needs from the driver objects; the implementations live in the callee context package
     * and reach the driver by reflection. The collection class name tells which objects are collections.
     */
    public abstract static class OperationAccessor {
        private final String collectionClassName;

        protected OperationAccessor(String collectionClassName) {
            this.collectionClassName = collectionClassName;
        }

        public String getCollectionClassName() {
            return collectionClassName;
        }

        /**
         * Wraps callbacks of async operations; the sync driver has none.
         */
        public WrapperFactory getCallbackProbe() {
            return null;
        }

        public abstract Object getMapReduceFilter(Object mapReduceIterable);

        public abstract String getMapReduceNamespace(Object mapReduceIterable);

        public abstract String getCollectionNamespace(Object collection);

        public abstract String toNamespaceString(Object namespace);

        public abstract String getFindNamespaceOf(Object findOperation);

        public abstract Object getFindFilterOf(Object findOperation);

        public abstract String getOperationsNamespace(Object distinctIterable);

        public abstract Object getDistinctFilter(Object distinctIterable);

        public abstract String getDistinctFieldName(Object distinctIterable);
    }
}
