/*
 * Times asynchronous MongoDB driver calls. It registers interception points for the 3.x async
 * client classes and the 4.x internal operation classes, builds an OperationEvent for each
 * intercepted call, and wraps the driver's result callback so the event is completed when the
 * driver answers. Each on* hook checks for an active pending operation through pendingOperation,
 * fills in the event text, and returns either the wrapped callback or the original one; the
 * matching after* hook then calls reportTelemetry. When a wrapped callback fires, onCallback reads
 * the event back from the wrapper and does one of three things depending on the wrapper's type:
 * records it at once, parks it in pendingRequests keyed by the result, or records an event parked
 * earlier. Recorded events add their time and count to two shared atomic counters, which
 * fillTelemetryData drains and setRecording(false) clears.
 */
package com.zendeno.agent.probe.mongo.async;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.TelemetryFiller;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.wrapper.PayloadAccess;
import com.zendeno.agent.probe.wrapper.WrapperFactory;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionCategory;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.PayloadInfo;
import com.zendeno.api.agent.probe.ProbeContext;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Builds on AbstractMongoProbe, whose recording, detailed, metaData and contextImpl fields and
 * pendingFor, currentPending, buildDescription and appendNamespace helpers the hooks below use
 * throughout.
 */
public class MongoAsyncProbe extends AbstractMongoProbe implements TelemetryFiller {
    private static final String COLLECTION_CLASS = "com/mongodb/async/client/MongoCollectionImpl";
    private static final String DATABASE_CLASS = "com/mongodb/async/client/MongoDatabaseImpl";
    private static final String EXECUTE_ASYNC = "executeAsync";
    /**
     * These are JVM method descriptors of the two 4.x executeAsync overloads, one taking a write
     * binding and one a read binding, each followed by the callback; mongo4Interceptions spells
     * the same strings out in its literal definitions.
     */
    private static final String WRITE_CALLBACK_DESC = "(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V";
    private static final String READ_CALLBACK_DESC = "(Lcom/mongodb/internal/binding/AsyncReadBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V";
    /**
     * Number of calls recorded since the last telemetry read. addEventData adds to it, and
     * fillTelemetryData swaps it back to zero.
     */
    private final AtomicLong callCount;
    /**
     * Sum of the event times taken with getTime(4) since the last read; fillTelemetryData divides
     * it by callCount to get the mean time per call.
     */
    private final AtomicLong totalTime;
    /**
     * Internal names of the wrapper classes whose onResult method is hooked in mongo3Interceptions
     * and mongo4Interceptions. They must stay equal to the class literals used there, or the
     * wrapper callbacks will not reach onCallback.
     */
    public static final String MONGO3_CALLBACK_CLASS = "com/zendeno/agent/callee/Mongo3Callback";
    public static final String MONGO4_CALLBACK_CLASS = "com/zendeno/agent/callee/Mongo4Callback";
    private static final int EVENT_TYPE_START = 0;
    private static final int EVENT_TYPE_PUT = 1;
    private static final int EVENT_TYPE_REMOVE = 2;
    private static final int EVENT_TYPE_FETCH = 3;
    /**
     * Holds events parked between two async steps. onCallback case 1 keys an event by a first
     * result object; beginAsync later finds it by that object and onCallback case 2 removes it.
     * completePending removes entries keyed by a callback. The map is built with weakKeys() and an
     * initial capacity of 8.
     */
    private final Map<Object, OperationEvent> pendingRequests;

    public MongoAsyncProbe() {
            super(true);
            this.callCount = new AtomicLong();
            this.totalTime = new AtomicLong();
            this.pendingRequests = new com.zendeno.agent.util.collections.CacheBuilder().initialCapacity(8).weakKeys().buildMap();
    }

    /**
     * Writes the call count into telemetry[0] and the mean time per call into telemetry[1],
     * resetting both counters so that each read covers only the calls since the previous one. For
     * example, 4 calls totalling 200 give telemetry[1] = 50. Integer division drops the remainder,
     * so 3 calls totalling 10 give 3.
     */
    public void fillTelemetryData(ProbeContext contextImpl, long[] telemetry) {
            // getAndSet swaps in zero in one atomic step, so a call recorded on another thread
            // after the swap is counted in the next read rather than overwritten.
            long count = this.callCount.getAndSet(0L);
            long time = this.totalTime.getAndSet(0L);
            telemetry[0] = count;
            if (count > 0L) {
                telemetry[1] = time / count;
            } else {
                // With no calls there is no mean. Long.MIN_VALUE is written in its place instead
                // of dividing by zero.
                telemetry[1] = -9223372036854775808L;
            }

    }

    @Override
    public void setRecording(boolean recording, boolean condition, boolean shouldEnd) {
            super.setRecording(recording, condition, shouldEnd);
            if (!recording) {
                this.callCount.set(0L);
                this.totalTime.set(0L);
            }

    }

    @Override
    public ProbeMetaData getMetaData() {
            // Takes the parent's metadata object and flags it for deferred operations and async
            // use before returning it. The cast requires the parent to return a MetaDataImpl.
            MetaDataImpl metaData = (MetaDataImpl)super.getMetaData();
            metaData.deferredOperations(true);
            metaData.async(true);
            return metaData;
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
            // Concatenates the parent's definitions with the 3.x set and then the 4.x set, in that
            // order.
            return this.combine(this.combine(super.getInterceptionMethods(), this.mongo3Interceptions()), this.mongo4Interceptions());
    }

    /**
     * Builds the 3.x async definitions. They cover the wrapper's onResult, the listed collection
     * and database methods, the iterable batchCursor and toCollection methods, and cursor next,
     * tryNext and close. Copies of the collection and database entries that take a leading session
     * argument are then added.
     */
    private InterceptionDefinition[] mongo3Interceptions() {
            String cursorClass = "com/mongodb/async/AsyncBatchCursor";
            // Each index array names the arguments handed to the target hook on entry, and the
            // filter index points at the callback argument. For example, count(filter, options,
            // callback) passes arguments 0 and 2 and filters on argument 2, while drop(callback)
            // passes and filters on argument 0.
            int[] firstAndThirdArgs = new int[]{0, 2};
            int[] firstAndFourthArgs = new int[]{0, 3};
            int[] firstArg = new int[]{0};
            int[] secondArg = new int[]{1};
            int[] thirdArg = new int[]{2};
            // One flag word is shared by most method definitions. The onResult entry and the three
            // cursor entries below pass their own values instead.
            long flags = 34359763200L;
            // The first entry hooks the wrapper's own onResult with both of its arguments, result
            // and throwable, and sets no filter. The cursor close entry takes no arguments and
            // also sets no filter.
            InterceptionDefinition[] answer = new InterceptionDefinition[]{
                    (new InterceptionDefinition("com/zendeno/agent/callee/Mongo3Callback", "onResult", "(Ljava/lang/Object;Ljava/lang/Throwable;)V", 34359744512L)).setTargetMethodName("onResult").setEnterParameterIndices(new int[]{0, 1}),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoCollectionImpl", "count", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(firstAndThirdArgs).setTargetMethodName("queryOpAsync_3").setFilterIndex(2).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoCollectionImpl", "bulkWrite", "(Ljava/util/List;Lcom/mongodb/client/model/BulkWriteOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(firstAndThirdArgs).setTargetMethodName("bulkAsync").setFilterIndex(2).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoCollectionImpl", "insertOne", "(Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(firstAndThirdArgs).setTargetMethodName("insertAsync").setFilterIndex(2).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoCollectionImpl", "insertMany", "(Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(firstAndThirdArgs).setTargetMethodName("insertAsync").setFilterIndex(2).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoCollectionImpl", "deleteOne", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(firstAndThirdArgs).setTargetMethodName("queryOpAsync_2").setFilterIndex(2).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoCollectionImpl", "deleteMany", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(firstAndThirdArgs).setTargetMethodName("queryOpAsync_2").setFilterIndex(2).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoCollectionImpl", "replaceOne", "(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(firstAndFourthArgs).setTargetMethodName("queryOpAsync_1").setFilterIndex(3).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoCollectionImpl", "replaceOne", "(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/ReplaceOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(firstAndFourthArgs).setTargetMethodName("queryOpAsync_1").setFilterIndex(3).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoCollectionImpl", "updateOne", "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(firstAndFourthArgs).setTargetMethodName("queryOpAsync_1").setFilterIndex(3).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoCollectionImpl", "updateOne", "(Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(firstAndFourthArgs).setTargetMethodName("queryOpAsync_1").setFilterIndex(3).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoCollectionImpl", "updateMany", "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(firstAndFourthArgs).setTargetMethodName("queryOpAsync_1").setFilterIndex(3).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoCollectionImpl", "updateMany", "(Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(firstAndFourthArgs).setTargetMethodName("queryOpAsync_1").setFilterIndex(3).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoCollectionImpl", "findOneAndDelete", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(firstAndThirdArgs).setTargetMethodName("findOneAndDeleteAsync").setFilterIndex(2).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoCollectionImpl", "findOneAndReplace", "(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(firstAndFourthArgs).setTargetMethodName("findOneAndReplaceAsync").setFilterIndex(3).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoCollectionImpl", "findOneAndUpdate", "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(firstAndFourthArgs).setTargetMethodName("findOneAndUpdateAsync").setFilterIndex(3).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoCollectionImpl", "findOneAndUpdate", "(Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/FindOneAndUpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(firstAndFourthArgs).setTargetMethodName("findOneAndUpdateAsync").setFilterIndex(3).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoCollectionImpl", "drop", "(Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(firstArg).setTargetMethodName("otherOpAsync_drop").setFilterIndex(0).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoCollectionImpl", "createIndex", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/IndexOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(thirdArg).setTargetMethodName("otherOpAsync_createIndex").setFilterIndex(2).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoCollectionImpl", "createIndexes", "(Ljava/util/List;Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(secondArg).setTargetMethodName("otherOpAsync_createIndexes").setFilterIndex(1).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoCollectionImpl", "createIndexes", "(Ljava/util/List;Lcom/mongodb/client/model/CreateIndexOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(thirdArg).setTargetMethodName("otherOpAsync_createIndexes").setFilterIndex(2).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoCollectionImpl", "dropIndex", "(Ljava/lang/String;Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(secondArg).setTargetMethodName("otherOpAsync_dropIndex").setFilterIndex(1).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoCollectionImpl", "dropIndex", "(Ljava/lang/String;Lcom/mongodb/client/model/DropIndexOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(thirdArg).setTargetMethodName("otherOpAsync_dropIndex").setFilterIndex(2).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoCollectionImpl", "dropIndex", "(Lorg/bson/conversions/Bson;Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(secondArg).setTargetMethodName("otherOpAsync_dropIndex").setFilterIndex(1).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoCollectionImpl", "dropIndex", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DropIndexOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(thirdArg).setTargetMethodName("otherOpAsync_dropIndex").setFilterIndex(2).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoCollectionImpl", "dropIndexes", "(Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(firstArg).setTargetMethodName("otherOpAsync_dropIndexes").setFilterIndex(0).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoCollectionImpl", "dropIndexes", "(Lcom/mongodb/client/model/DropIndexOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(secondArg).setTargetMethodName("otherOpAsync_dropIndexes").setFilterIndex(1).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoCollectionImpl", "renameCollection", "(Lcom/mongodb/MongoNamespace;Lcom/mongodb/client/model/RenameCollectionOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(thirdArg).setTargetMethodName("otherOpAsync_renameCollection").setFilterIndex(2).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoDatabaseImpl", "drop", "(Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(firstArg).setTargetMethodName("dbOpAsync_drop").setFilterIndex(0).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoDatabaseImpl", "createCollection", "(Ljava/lang/String;Lcom/mongodb/client/model/CreateCollectionOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(thirdArg).setTargetMethodName("dbOpAsync_createCollection").setFilterIndex(2).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoDatabaseImpl", "createCollection", "(Ljava/lang/String;Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(secondArg).setTargetMethodName("dbOpAsync_createCollection").setFilterIndex(1).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoDatabaseImpl", "createView", "(Ljava/lang/String;Ljava/lang/String;Ljava/util/List;Lcom/mongodb/client/model/CreateViewOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(new int[]{4}).setTargetMethodName("dbOpAsync_createView").setFilterIndex(4).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoDatabaseImpl", "runCommand", "(Lorg/bson/conversions/Bson;Lcom/mongodb/ReadPreference;Ljava/lang/Class;Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(firstAndFourthArgs).setTargetMethodName("runCommandAsync").setFilterIndex(3).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MongoIterableImpl", "batchCursor", "(Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(firstArg).setTargetMethodName("batchCursor").setFilterIndex(0).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/MapReduceIterableImpl", "toCollection", "(Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(firstArg).setTargetMethodName("mrToCollection").setFilterIndex(0).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition("com/mongodb/async/client/AggregateIterableImpl", "toCollection", "(Lcom/mongodb/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(firstArg).setTargetMethodName("aggregateToCollection").setFilterIndex(0).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition(cursorClass, "next", "(Lcom/mongodb/async/SingleResultCallback;)V", 34359744528L)).setTargetMethodName("nextBatch").setEnterParameterIndices(firstArg).setFilterIndex(0).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition(cursorClass, "tryNext", "(Lcom/mongodb/async/SingleResultCallback;)V", 34359744528L)).setTargetMethodName("tryNextBatch").setEnterParameterIndices(firstArg).setFilterIndex(0).setFilter(InterceptionCategory.MONGO_3_ASYNC),
                    (new InterceptionDefinition(cursorClass, "close", "()V", 34359744528L)).setTargetMethodName("closeCursor")};
            // The entries are copied into an ArrayList because the list from Arrays.asList has a
            // fixed size and cannot take the session copies.
            List<InterceptionDefinition> selector = new ArrayList<>(Arrays.asList(answer));
            // Two session types are covered, so each database or collection definition gains two
            // extra overloads. Iterable and cursor entries are not copied because their class
            // names match neither of the two classes passed.
            selector.addAll(this.sessionInterceptions(answer, "com/mongodb/session/ClientSession", "com/mongodb/async/client/MongoDatabaseImpl", "com/mongodb/async/client/MongoCollectionImpl"));
            selector.addAll(this.sessionInterceptions(answer, "com/mongodb/async/client/ClientSession", "com/mongodb/async/client/MongoDatabaseImpl", "com/mongodb/async/client/MongoCollectionImpl"));
            // Returns a flat array holding the plain definitions first and then the session
            // copies.
            return selector.toArray(new InterceptionDefinition[0]);
    }

    // Copies the database and collection interceptions for the overloads that take a leading session argument
    private Collection<? extends InterceptionDefinition> sessionInterceptions(InterceptionDefinition[] answer, String sessionClass, String databaseClass, String collectionClass) {
            // Example: count with descriptor (Lorg/bson/conversions/Bson;...)V becomes
            // (Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;...)V. Its enter
            // indices {0, 2} become {1, 3} and its filter index 2 becomes 3, so the hook still
            // sees the same filter and callback.
            List<InterceptionDefinition> selector = new ArrayList<>();

            for (InterceptionDefinition def : answer) {
                    // Matching is on the class name only, so every entry for either class is
                    // copied, including those whose only argument is the callback.
                    if (def.getClassName().equals(databaseClass) || def.getClassName().equals(collectionClass)) {
                            // The copy is edited rather than def, because def is also returned
                            // unchanged among the plain definitions.
                            InterceptionDefinition sessionDef = def.copy();
                            // substring(1) drops the opening parenthesis, which the new prefix
                            // supplies again together with the session type.
                            sessionDef.setMethodSignature("(L" + sessionClass + ";" + sessionDef.getMethodSignature().substring(1));
                            // A negative filter index means no filter and is left as it is. Any
                            // other index moves right by one, past the new first argument.
                            if (sessionDef.getFilterIndex() > -1) {
                                    sessionDef.setFilterIndex(sessionDef.getFilterIndex() + 1);
                            }

                            sessionDef.setEnterParameterIndices(this.shiftIndices(sessionDef.getEnterParameterIndices()));
                            // Exit indices are shifted the same way. shiftIndices passes null and
                            // empty arrays through unchanged.
                            sessionDef.setExitParameterIndices(this.shiftIndices(sessionDef.getExitParameterIndices()));
                            selector.add(sessionDef);
                    }
            }

            return selector;
    }

    /**
     * Builds the 4.x definitions: the wrapper's onResult plus executeAsync on each listed internal
     * operation class. Every executeAsync takes (binding, callback), so each entry passes argument
     * 1, the callback, and filters on it too. All of them use the shared flag word and the
     * MONGO_4_ASYNC filter.
     */
    private InterceptionDefinition[] mongo4Interceptions() {
        long flags = 34359763200L;
        int[] secondArg = new int[]{1};
            // AggregateToCollectionOperation appears twice, once with a write binding and once
            // with a read binding, and both route to aggregateCollection4.
            return new InterceptionDefinition[]{
                    (new InterceptionDefinition("com/zendeno/agent/callee/Mongo4Callback", "onResult", "(Ljava/lang/Object;Ljava/lang/Throwable;)V", 34359744512L)).setTargetMethodName("onResult").setEnterParameterIndices(new int[]{0, 1}),
                    (new InterceptionDefinition("com.mongodb.internal.operation.DropDatabaseOperation", "executeAsync", "(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(secondArg).setTargetMethodName("dbOpAsync_drop").setFilterIndex(1).setFilter(InterceptionCategory.MONGO_4_ASYNC),
                    (new InterceptionDefinition("com.mongodb.internal.operation.CreateViewOperation", "executeAsync", "(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(secondArg).setTargetMethodName("dbOpAsync_createView").setFilterIndex(1).setFilter(InterceptionCategory.MONGO_4_ASYNC),
                    (new InterceptionDefinition("com.mongodb.internal.operation.CreateCollectionOperation", "executeAsync", "(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(secondArg).setTargetMethodName("dbOpAsync_createCollection").setFilterIndex(1).setFilter(InterceptionCategory.MONGO_4_ASYNC),
                    (new InterceptionDefinition("com.mongodb.internal.operation.MixedBulkWriteOperation", "executeAsync", "(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(secondArg).setTargetMethodName("bulkAsync4").setFilterIndex(1).setFilter(InterceptionCategory.MONGO_4_ASYNC),
                    (new InterceptionDefinition("com.mongodb.internal.operation.CreateIndexesOperation", "executeAsync", "(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(secondArg).setTargetMethodName("createIndexes4").setFilterIndex(1).setFilter(InterceptionCategory.MONGO_4_ASYNC),
                    (new InterceptionDefinition("com.mongodb.internal.operation.BaseFindAndModifyOperation", "executeAsync", "(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(secondArg).setTargetMethodName("findAndModify4").setFilterIndex(1).setFilter(InterceptionCategory.MONGO_4_ASYNC),
                    (new InterceptionDefinition("com.mongodb.internal.operation.FindOperation", "executeAsync", "(Lcom/mongodb/internal/binding/AsyncReadBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(secondArg).setTargetMethodName("find4").setFilterIndex(1).setFilter(InterceptionCategory.MONGO_4_ASYNC),
                    (new InterceptionDefinition("com.mongodb.internal.operation.CountOperation", "executeAsync", "(Lcom/mongodb/internal/binding/AsyncReadBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(secondArg).setTargetMethodName("count4").setFilterIndex(1).setFilter(InterceptionCategory.MONGO_4_ASYNC),
                    (new InterceptionDefinition("com.mongodb.internal.operation.MapReduceWithInlineResultsOperation", "executeAsync", "(Lcom/mongodb/internal/binding/AsyncReadBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(secondArg).setTargetMethodName("mapInline4").setFilterIndex(1).setFilter(InterceptionCategory.MONGO_4_ASYNC),
                    (new InterceptionDefinition("com.mongodb.internal.operation.MapReduceToCollectionOperation", "executeAsync", "(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(secondArg).setTargetMethodName("mapCollection4").setFilterIndex(1).setFilter(InterceptionCategory.MONGO_4_ASYNC),
                    (new InterceptionDefinition("com.mongodb.internal.operation.AggregateOperationImpl", "executeAsync", "(Lcom/mongodb/internal/binding/AsyncReadBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(secondArg).setTargetMethodName("aggregate4").setFilterIndex(1).setFilter(InterceptionCategory.MONGO_4_ASYNC),
                    (new InterceptionDefinition("com.mongodb.internal.operation.AggregateToCollectionOperation", "executeAsync", "(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(secondArg).setTargetMethodName("aggregateCollection4").setFilterIndex(1).setFilter(InterceptionCategory.MONGO_4_ASYNC),
                    (new InterceptionDefinition("com.mongodb.internal.operation.AggregateToCollectionOperation", "executeAsync", "(Lcom/mongodb/internal/binding/AsyncReadBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(secondArg).setTargetMethodName("aggregateCollection4").setFilterIndex(1).setFilter(InterceptionCategory.MONGO_4_ASYNC),
                    (new InterceptionDefinition("com.mongodb.internal.operation.DistinctOperation", "executeAsync", "(Lcom/mongodb/internal/binding/AsyncReadBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(secondArg).setTargetMethodName("distinct4").setFilterIndex(1).setFilter(InterceptionCategory.MONGO_4_ASYNC),
                    (new InterceptionDefinition("com.mongodb.internal.operation.CommandReadOperation", "executeAsync", "(Lcom/mongodb/internal/binding/AsyncReadBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(secondArg).setTargetMethodName("commandRead4").setFilterIndex(1).setFilter(InterceptionCategory.MONGO_4_ASYNC),
                    (new InterceptionDefinition("com.mongodb.internal.operation.CommandWriteOperation", "executeAsync", "(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(secondArg).setTargetMethodName("commandWrite4").setFilterIndex(1).setFilter(InterceptionCategory.MONGO_4_ASYNC),
                    (new InterceptionDefinition("com.mongodb.internal.operation.DropIndexOperation", "executeAsync", "(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(secondArg).setTargetMethodName("dropIndex4").setFilterIndex(1).setFilter(InterceptionCategory.MONGO_4_ASYNC),
                    (new InterceptionDefinition("com.mongodb.internal.operation.RenameCollectionOperation", "executeAsync", "(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(secondArg).setTargetMethodName("renameCollection4").setFilterIndex(1).setFilter(InterceptionCategory.MONGO_4_ASYNC),
                    (new InterceptionDefinition("com.mongodb.internal.operation.DropCollectionOperation", "executeAsync", "(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(secondArg).setTargetMethodName("dropCollection4").setFilterIndex(1).setFilter(InterceptionCategory.MONGO_4_ASYNC),
                    (new InterceptionDefinition("com.mongodb.internal.operation.CountDocumentsOperation", "executeAsync", "(Lcom/mongodb/internal/binding/AsyncReadBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(secondArg).setTargetMethodName("countDoc43").setFilterIndex(1).setFilter(InterceptionCategory.MONGO_4_ASYNC),
                    (new InterceptionDefinition("com.mongodb.internal.operation.EstimatedDocumentCountOperation", "executeAsync", "(Lcom/mongodb/internal/binding/AsyncReadBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)).setEnterParameterIndices(secondArg).setTargetMethodName("countEst43").setFilterIndex(1).setFilter(InterceptionCategory.MONGO_4_ASYNC)};
    }

    /**
     * Returns a new array with each index raised by one, for example {0, 2} becomes {1, 3}. Null
     * or empty input is returned as given, so "no parameters" still means the same after the
     * shift.
     */
    private int[] shiftIndices(int[] sessionIndices) {
            if (sessionIndices != null && sessionIndices.length != 0) {
                    int[] shiftedIndices = new int[sessionIndices.length];

                    for(int i = 0; i < shiftedIndices.length; ++i) {
                            shiftedIndices[i] = sessionIndices[i] + 1;
                    }

                    return shiftedIndices;
            } else {
                    return sessionIndices;
            }
    }

    /**
     * Finishes an event parked under a callback. Removing it first means it is recorded once only,
     * and it is then recorded against the current pending operation. Nothing happens while
     * recording is off or when nothing is parked under that key, for example on a second call for
     * the same callback.
     */
    public void completePending(Object callback) {
            if (this.recording) {
                    OperationEvent asyncData = this.pendingRequests.remove(callback);
                    if (asyncData != null) {
                            this.recordEvent(this.currentPending(), asyncData);
                    }
            }

    }

    /**
     * Read and write steps on a result object share beginAsync. They differ only in the wrapper
     * type passed: 2 for reads and 3 for writes.
     */
    public Object onRead(OperationAccessor accessor, Object read, Object callback) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
            return this.beginAsync(accessor, read, callback, 2);
    }

    public Object onWrite(OperationAccessor accessor, Object write, Object callback) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
            return this.beginAsync(accessor, write, callback, 3);
    }

    /**
     * Looks up the event that onCallback case 1 parked under this operation object. If one is
     * found, its async clock is restarted and the callback is wrapped with the operation as its
     * data, so that onCallback case 2 can later find and remove the same entry. The event stays in
     * the map until then. With recording off, or with no parked event, the callback is returned
     * unwrapped.
     */
    private Object beginAsync(OperationAccessor accessor, Object operation, Object callback, int eventType) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
            if (this.recording) {
                    OperationEvent asyncData = this.pendingRequests.get(operation);
                    if (asyncData != null) {
                            ZendeNoThreadManager.restartAsyncTime(asyncData);
                            return invokeCreate(callback, accessor, asyncData, operation, eventType);
                    }
            }

            return callback;
    }

    /**
     * Handles 3.x map-reduce. It builds an event from the iterable's namespace and filter, with
     * operation name mapReduce and type 0, and wraps the callback so the event is recorded on
     * completion. A null namespace or no active pending operation leaves the callback unwrapped,
     * and a null filter is shown as an empty string.
     */
    public Object onMapReduce(OperationAccessor accessor, Object mapReduce, Object callback) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
            MongoAsyncProbe.PendingOperation pending = this.pendingOperation(mapReduce, callback);
            if (pending != null) {
                    String database = accessor.getMapReduceNamespace(mapReduce);
                    if (database != null) {
                            Object function = accessor.getMapReduceFilter(mapReduce);
                            OperationEvent asyncData = this.createEvent(accessor, database, "mapReduce", function != null ? function : "", 0, this.buildDescription(accessor, database, "mapReduce", function != null ? function : "", 0, false));
                            // fillAsync attaches the event to the pending operation's buffer. The
                            // same 4096 is passed at every fillAsync call in this class.
                            pending.buffer.fillAsync(asyncData, 4096);
                            // Wrapper type 0 with no data: onCallback records the event as soon as
                            // the driver answers without error.
                            return invokeCreate(callback, accessor, asyncData, null, 0);
                    }
            }

            return callback;
    }

    /**
     * This after* hook, like each one below, only ends the current pending operation through
     * reportTelemetry. Events are recorded later, from onCallback.
     */
    public void afterMapReduce() {
            this.reportTelemetry();
    }

    /**
     * Builds the event through startFind, which reads the aggregate namespace and pipeline
     * accessors from the request object, and wraps with type 0.
     */
    public Object onFindRequest(Mongo3AsyncLoaderContext accessor, Object request, Object callback) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
            MongoAsyncProbe.PendingOperation pending = this.pendingOperation(request, callback);
            if (pending != null) {
                    OperationEvent asyncData = this.startFind(accessor, request);
                    if (asyncData != null) {
                            pending.buffer.fillAsync(asyncData, 4096);
                            return invokeCreate(callback, accessor, asyncData, null, 0);
                    }
            }

            return callback;
    }

    public void afterFindRequest() {
            this.reportTelemetry();
    }

    /**
     * Returns null when the namespace cannot be read, in which case the caller leaves the callback
     * as it is. The operation name is empty.
     */
    private OperationEvent startFind(Mongo3AsyncLoaderContext accessor, Object request) {
            String db = accessor.getAggregateNamespace(request);
            if (db != null) {
                    Object filter = accessor.getAggregatePipeline(request);
                    return this.createEvent(accessor, db, "", filter != null ? filter : "", 0, this.buildDescription(accessor, db, "", filter != null ? filter : "", 0, false));
            } else {
                    return null;
            }
    }

    /**
     * Unlike most hooks, this one wraps with type 1. When the driver answers with a non-null
     * result, onCallback parks this event under that result instead of recording it, and a later
     * beginAsync on that result object carries it on.
     */
    public Object onAggregate(Mongo3AsyncLoaderContext accessor, Object aggregate, Object callback) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
            MongoAsyncProbe.PendingOperation pending = this.pendingOperation(aggregate, callback);
            if (pending != null) {
                    OperationEvent asyncData = this.startAggregate(accessor, aggregate);
                    if (asyncData != null) {
                            pending.buffer.fillAsync(asyncData, 4096);
                            return invokeCreate(callback, accessor, asyncData, null, 1);
                    }
            }

            return callback;
    }

    public void afterAggregate() {
            this.reportTelemetry();
    }

    private OperationEvent startAggregate(Mongo3AsyncLoaderContext accessor, Object aggregate) {
            // The accessors are chosen by the suffix of the runtime class name: Find, Aggregate,
            // MapReduce or Distinct iterable. Any other class leaves the namespace null, so null
            // is returned and no event is made.
            String aggregateClassName = aggregate.getClass().getName();
            String namespace = null;
            Object filter = null;
            String operation = "";
            if (aggregateClassName.endsWith("FindIterableImpl")) {
                    namespace = accessor.getFindNamespace(aggregate);
                    filter = accessor.getFindFilter(aggregate);
                    operation = "find";
            } else if (aggregateClassName.endsWith("AggregateIterableImpl")) {
                    namespace = accessor.getAggregateNamespace(aggregate);
                    filter = accessor.getAggregatePipeline(aggregate);
                    // Aggregate pipelines get an empty operation name, the same as startFind uses.
                    operation = "";
            } else if (aggregateClassName.endsWith("MapReduceIterableImpl")) {
                    namespace = accessor.getMapReduceNamespace(aggregate);
                    filter = accessor.getMapReduceFilter(aggregate);
                    operation = "mapReduce";
            } else if (aggregateClassName.endsWith("DistinctIterableImpl")) {
                    namespace = accessor.getOperationsNamespace(aggregate);
                    filter = accessor.getDistinctFilter(aggregate);
                    // Example: the field name status gives the operation "distinct status".
                    // Without a field name the operation is just "distinct".
                    String fieldName = accessor.getDistinctFieldName(aggregate);
                    if (fieldName != null) {
                            operation = "distinct " + fieldName;
                    } else {
                            operation = "distinct";
                    }
            }

            // A null filter becomes an empty string before both the short description and the
            // detailed one are built.
            return namespace != null ? this.createEvent(accessor, namespace, operation, filter != null ? filter : "", 0, this.buildDescription(accessor, namespace, operation, filter != null ? filter : "", 0, false)) : null;
    }

    /**
     * The pending check and the wrapping both use cmd. The argument named callback is passed as
     * the command content, with the namespace "$cmd" and type 5. If callback is null, or no
     * operation is active, cmd is returned untouched.
     */
    public Object onCommand(OperationAccessor accessor, Object command, Object callback, Object cmd) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
            MongoAsyncProbe.PendingOperation pending = this.pendingOperation(command, cmd);
            return pending != null && callback != null ? this.startOperation(pending, accessor, "$cmd", "", callback, 5, cmd) : cmd;
    }

    public void afterCommand() {
            this.reportTelemetry();
    }

    /**
     * The event name is the optional type name for type 5, then "[$cmd] ", then the database. For
     * example, it is "[$cmd] admin" when type names are hidden and the database is admin.
     */
    public Object onCommandNamed(String database, OperationAccessor accessor, Object command, Object callback) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
            MongoAsyncProbe.PendingOperation pending = this.pendingOperation(command, callback);
            if (pending != null) {
                    StringBuilder eventName = this.showEventType() ? new StringBuilder(this.metaData.getEventMetaData().getTypeName(5)) : new StringBuilder();
                    eventName.append("[$cmd] ");
                    return this.finishEvent(accessor, database, callback, pending, eventName);
            } else {
                    return callback;
            }
    }

    public void afterCommandNamed() {
            this.reportTelemetry();
    }

    /**
     * Works like onCommandNamed, except that the bracketed part of the name comes from
     * appendNamespace on the command object rather than from a fixed "$cmd".
     */
    public Object onCommandWithArgs(String database, OperationAccessor accessor, Object command, Object callback) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
            MongoAsyncProbe.PendingOperation pending = this.pendingOperation(command, callback);
            if (pending != null) {
                    StringBuilder eventName = this.showEventType() ? new StringBuilder(this.metaData.getEventMetaData().getTypeName(5)) : new StringBuilder();
                    this.appendNamespace(accessor, command, eventName);
                    return this.finishEvent(accessor, database, callback, pending, eventName);
            } else {
                    return callback;
            }
    }

    /**
     * Appends the database and uses the resulting string as both description and details, so the
     * detailed setting does not change these command events. The callback is wrapped with type 0.
     */
    private Object finishEvent(OperationAccessor accessor, String database, Object callback, MongoAsyncProbe.PendingOperation pending, StringBuilder eventName) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
            eventName.append(database);
            String details = eventName.toString();
            OperationEvent asyncData = new OperationEvent(this.contextImpl, 5, details, details, this.metaData);
            pending.buffer.fillAsync(asyncData, 4096);
            return invokeCreate(callback, accessor, asyncData, null, 0);
    }

    public void afterCommandWithArgs() {
            this.reportTelemetry();
    }

    /**
     * The pending check and the wrapping use handler. update goes into startOperation's namespace
     * slot and callback into its filter slot, with type 2.
     */
    public Object onFindOneAndUpdate(OperationAccessor accessor, Object update, Object callback, Object handler) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
            MongoAsyncProbe.PendingOperation pending = this.pendingOperation(update, handler);
            return pending != null ? this.startOperation(pending, accessor, update, "findOneAndUpdate", callback, 2, handler) : handler;
    }

    public void afterFindOneAndUpdate() {
            this.reportTelemetry();
    }

    /**
     * Has the same shape as onFindOneAndUpdate, with operation findOneAndReplace and type 2.
     */
    public Object onFindOneAndReplace(OperationAccessor accessor, Object replace, Object callback, Object handler) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
            MongoAsyncProbe.PendingOperation pending = this.pendingOperation(replace, handler);
            return pending != null ? this.startOperation(pending, accessor, replace, "findOneAndReplace", callback, 2, handler) : handler;
    }

    public void afterFindOneAndReplace() {
            this.reportTelemetry();
    }

    /**
     * Has the same shape with type 4. Here the argument named filter fills the event's filter
     * slot.
     */
    public Object onFindOneAndDelete(OperationAccessor accessor, Object delete, Object filter, Object handler) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
            MongoAsyncProbe.PendingOperation pending = this.pendingOperation(delete, handler);
            return pending != null ? this.startOperation(pending, accessor, delete, "findOneAndDelete", filter, 4, handler) : handler;
    }

    public void afterFindOneAndDelete() {
            this.reportTelemetry();
    }

    /**
     * Maps the numeric operation code to a name and an event type with the inherited
     * getOperationName and getOperationType. command fills the namespace slot and callback the
     * filter slot, while cmd is both checked and wrapped.
     */
    public Object onOperation(int operation, OperationAccessor accessor, Object command, Object callback, Object cmd) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
            MongoAsyncProbe.PendingOperation pending = this.pendingOperation(command, cmd);
            return pending != null ? this.startOperation(pending, accessor, command, this.getOperationName(operation), callback, this.getOperationType(operation), cmd) : cmd;
    }

    public void afterOperation() {
            this.reportTelemetry();
    }

    /**
     * Shared tail of most hooks: it builds the event, attaches it to the pending buffer and wraps
     * callback with type 0. Its third parameter becomes createEvent's namespace and its fifth
     * becomes the filter, so callers must pass them in that order.
     */
    private Object startOperation(MongoAsyncProbe.PendingOperation pending, OperationAccessor accessor, Object filter, String operation, Object command, int type, Object callback) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
            OperationEvent asyncData = this.createEvent(accessor, filter, operation, command, type, this.buildDescription(accessor, filter, operation, command, type, false));
            pending.buffer.fillAsync(asyncData, 4096);
            return invokeCreate(callback, accessor, asyncData, null, 0);
    }

    /**
     * Handles the 4.x mixed bulk write. The event shape is chosen by the write type the accessor
     * reports for the request list.
     */
    public Object onInsertOrBulk(Mongo4AsyncLoaderContext accessor, Object insert, Object callback) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
            MongoAsyncProbe.PendingOperation pending = this.pendingOperation(insert, callback);
            if (pending != null) {
                    String namespace = accessor.getBulkNamespace(insert);
                    List requests = accessor.getWriteRequests(insert);
                    String writeType = accessor.getBulkWriteType(requests);
                    Object literalObject = "";
                    // The type stays 3 for INSERT and BULK_WRITE. DELETE gives 4, and any other
                    // write type gives 2.
                    int type = 3;
                    boolean isInsert = writeType.equals("INSERT");
                    if (!isInsert && !writeType.equals("BULK_WRITE")) {
                            if (writeType.equals("DELETE")) {
                                    type = 4;
                                    // A filter is shown only when there is exactly one request.
                                    // With several deletes or updates the filter stays an empty
                                    // string.
                                    if (requests.size() == 1) {
                                            literalObject = accessor.getDeleteFilter(requests.get(0));
                                    }
                            } else {
                                    type = 2;
                                    if (requests.size() == 1) {
                                            literalObject = accessor.getUpdateFilter(requests.get(0));
                                    }
                            }
                    }

                    OperationEvent asyncData;
                    // Example: INSERT of 3 documents gives "[ns] 3 objects", and BULK_WRITE of 5
                    // requests gives "[ns] bulk write operation 5 requests". DELETE and the
                    // remaining types go through createEvent with the single filter or an empty
                    // one.
                    if (isInsert) {
                            asyncData = this.buildObjectsEvent(requests, pending, this.buildPrefix(namespace, type));
                    } else if (type == 3) {
                            StringBuilder builder = this.buildPrefix(namespace, type);
                            builder.append("bulk write operation");
                            asyncData = this.buildBulkEvent(requests, builder);
                    } else {
                            asyncData = this.createEvent(accessor, namespace, null, literalObject, type, this.buildDescription(accessor, namespace, null, literalObject, type, false));
                    }

                    pending.buffer.fillAsync(asyncData, 4096);
                    callback = invokeCreate(callback, accessor, asyncData, null, 0);
            }

            return callback;
    }

    private StringBuilder buildPrefix(String namespace, int type) {
            // Builds the optional type name, then the namespace in brackets followed by a space.
            // For example, it gives "[shop.orders] " when type names are hidden.
            StringBuilder builder = this.showEventType() ? new StringBuilder(this.metaData.getEventMetaData().getTypeName(type)) : new StringBuilder();
            builder.append('[');
            builder.append(namespace);
            builder.append("] ");
            return builder;
    }

    public void afterInsertOrBulk() {
            this.reportTelemetry();
    }

    public Object onCreateIndexes(Mongo4AsyncLoaderContext accessor, Object createIndexes, Object callback) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
            MongoAsyncProbe.PendingOperation pending = this.pendingOperation(createIndexes, callback);
            // Uses type 5 with the fixed name createIndexes and an empty filter.
            return pending != null ? this.startOperation(pending, accessor, accessor.getCreateIndexesNamespace(createIndexes), "createIndexes", "", 5, callback) : callback;
    }

    public void afterCreateIndexes() {
            this.reportTelemetry();
    }

    public Object onFind(Mongo4AsyncLoaderContext accessor, Object find, Object callback) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
            MongoAsyncProbe.PendingOperation pending = this.pendingOperation(find, callback);
            if (pending != null) {
                    Object filter = accessor.getFindFilter(find);
                    // Uses type 0 with the operation name find and the filter read from the find
                    // operation.
                    callback = this.startOperation(pending, accessor, accessor.getFindNamespace(find), "find", filter, 0, callback);
            }

            return callback;
    }

    public void afterFind() {
            this.reportTelemetry();
    }

    public Object onMapReduceCursor(Mongo4AsyncLoaderContext accessor, Object mapReduceCursor, Object callback) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
            MongoAsyncProbe.PendingOperation pending = this.pendingOperation(mapReduceCursor, callback);
            if (pending != null) {
                    Object filter = accessor.getMapReduceInlineFilter(mapReduceCursor);
                    // Inline map-reduce uses the inline accessors. The to-collection variant below
                    // uses its own pair of accessors, and both are named mapReduce with type 0.
                    callback = this.startOperation(pending, accessor, accessor.getMapReduceInlineNamespace(mapReduceCursor), "mapReduce", filter, 0, callback);
            }

            return callback;
    }

    public void afterMapReduceCursor() {
            this.reportTelemetry();
    }

    public Object onMapReduceOutput(Mongo4AsyncLoaderContext accessor, Object mapReduceOutput, Object callback) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
            MongoAsyncProbe.PendingOperation pending = this.pendingOperation(mapReduceOutput, callback);
            if (pending != null) {
                    Object filter = accessor.getMapReduceToCollectionFilter(mapReduceOutput);
                    callback = this.startOperation(pending, accessor, accessor.getMapReduceToCollectionNamespace(mapReduceOutput), "mapReduce", filter, 0, callback);
            }

            return callback;
    }

    public void afterMapReduceOutput() {
            this.reportTelemetry();
    }

    public Object onDistinct(Mongo4AsyncLoaderContext accessor, Object distinct, Object callback) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
            MongoAsyncProbe.PendingOperation pending = this.pendingOperation(distinct, callback);
            if (pending != null) {
                    Object filter = accessor.getAggregatePipeline(distinct);
                    // Reads the aggregate namespace and pipeline accessors and uses an empty
                    // operation name, the same as the aggregate events.
                    callback = this.startOperation(pending, accessor, accessor.getAggregateNamespace(distinct), "", filter, 0, callback);
            }

            return callback;
    }

    public void afterDistinct() {
            this.reportTelemetry();
    }

    public Object onDistinctValues(Mongo4AsyncLoaderContext accessor, Object distinctValues, Object callback) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
            MongoAsyncProbe.PendingOperation pending = this.pendingOperation(distinctValues, callback);
            if (pending != null) {
                    Object filter = accessor.getAggregateToCollectionPipeline(distinctValues);
                    // Reads the aggregate-to-collection namespace and pipeline, with an empty
                    // operation name.
                    callback = this.startOperation(pending, accessor, accessor.getAggregateToCollectionNamespace(distinctValues), "", filter, 0, callback);
            }

            return callback;
    }

    public void afterDistinctValues() {
            this.reportTelemetry();
    }

    public Object onIndexOperation(Mongo4AsyncLoaderContext accessor, Object request, Object callback) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
            MongoAsyncProbe.PendingOperation pending = this.pendingOperation(request, callback);
            if (pending != null) {
                    Object filter = accessor.getDistinctFilterFromOperation(request);
                    // Reads the distinct filter and namespace. The operation name comes from
                    // passing the field name through getOperationName.
                    callback = this.startOperation(pending, accessor, accessor.getDistinctNamespace(request), this.getOperationName(accessor.getDistinctFieldNameFromOperation(request)), filter, 0, callback);
            }

            return callback;
    }

    public void afterIndexOperation() {
            this.reportTelemetry();
    }

    public Object onDropIndex(Mongo4AsyncLoaderContext accessor, Object dropIndex, Object callback) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
            MongoAsyncProbe.PendingOperation pending = this.pendingOperation(dropIndex, callback);
            // Index drops, renames and collection drops all use type 5 with a fixed operation name
            // and an empty filter.
            return pending != null ? this.startOperation(pending, accessor, accessor.getDropIndexNamespace(dropIndex), "dropIndex", "", 5, callback) : callback;
    }

    public void afterDropIndex() {
            this.reportTelemetry();
    }

    public Object onRenameCollection(Mongo4AsyncLoaderContext accessor, Object renameCollection, Object callback) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
            MongoAsyncProbe.PendingOperation pending = this.pendingOperation(renameCollection, callback);
            return pending != null ? this.startOperation(pending, accessor, accessor.getRenameCollectionNamespace(renameCollection), "renameCollection", "", 5, callback) : callback;
    }

    public void afterRenameCollection() {
            this.reportTelemetry();
    }

    public Object onDrop(Mongo4AsyncLoaderContext accessor, Object drop, Object callback) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
            MongoAsyncProbe.PendingOperation pending = this.pendingOperation(drop, callback);
            return pending != null ? this.startOperation(pending, accessor, accessor.getDropCollectionNamespace(drop), "drop", "", 5, callback) : callback;
    }

    public void afterDrop() {
            this.reportTelemetry();
    }

    public Object onRunCommandRaw(Mongo4AsyncLoaderContext accessor, Object runCommandRaw, Object callback) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
            MongoAsyncProbe.PendingOperation pending = this.pendingOperation(runCommandRaw, callback);
            // Raw read commands are shown under the namespace "$cmd" with a null operation name.
            // The command body comes from getCommandRead, and onRunCommand below uses
            // getCommandWrite in the same way.
            return pending != null ? this.startOperation(pending, accessor, "$cmd", null, accessor.getCommandRead(runCommandRaw), 5, callback) : callback;
    }

    public void afterRunCommandRaw() {
            this.reportTelemetry();
    }

    public Object onRunCommand(Mongo4AsyncLoaderContext accessor, Object runCommand, Object callback) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
            MongoAsyncProbe.PendingOperation pending = this.pendingOperation(runCommand, callback);
            return pending != null ? this.startOperation(pending, accessor, "$cmd", null, accessor.getCommandWrite(runCommand), 5, callback) : callback;
    }

    public void afterRunCommand() {
            this.reportTelemetry();
    }

    public Object onCount(Mongo4AsyncLoaderContext accessor, Object count, Object callback) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
            MongoAsyncProbe.PendingOperation pending = this.pendingOperation(count, callback);
            if (pending != null) {
                    Object filter = accessor.getCountFilter(count);
                    // Counts use the operation name count with type 0. onCountAlt reads the
                    // count-documents accessors instead.
                    callback = this.startOperation(pending, accessor, accessor.getCountNamespace(count), "count", filter, 0, callback);
            }

            return callback;
    }

    public void afterCount() {
            this.reportTelemetry();
    }

    public Object onCountAlt(Mongo4AsyncLoaderContext accessor, Object count, Object callback) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
            MongoAsyncProbe.PendingOperation pending = this.pendingOperation(count, callback);
            if (pending != null) {
                    Object filter = accessor.getCountDocumentsFilter(count);
                    callback = this.startOperation(pending, accessor, accessor.getCountDocumentsNamespace(count), "count", filter, 0, callback);
            }

            return callback;
    }

    public void afterCountAlt() {
            this.reportTelemetry();
    }

    public Object onEstimatedCount(Mongo4AsyncLoaderContext accessor, Object estimatedCount, Object callback) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
            MongoAsyncProbe.PendingOperation pending = this.pendingOperation(estimatedCount, callback);
            // An estimated count has no filter, so the literal "{}" is shown in its place.
            return pending != null ? this.startOperation(pending, accessor, accessor.getEstimatedCountNamespace(estimatedCount), "count", "{}", 0, callback) : callback;
    }

    public void afterEstimatedCount() {
            this.reportTelemetry();
    }

    public Object onFindOneAndOp(Mongo4AsyncLoaderContext accessor, Object findOneAndOp, Object callback) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
            MongoAsyncProbe.PendingOperation pending = this.pendingOperation(findOneAndOp, callback);
            if (pending != null) {
                    String operation = accessor.getOperationName(findOneAndOp);
                    // A null operation name leaves the callback unwrapped, so no event is made.
                    if (operation == null) {
                            return callback;
                    }

                    Object filter = null;
                    int type = 2;
                    // The name is compared by reference (==) with the two literals.
                    // findOneAndDelete sets type 4, findOneAndReplace keeps type 2, and any other
                    // name takes the update filter with type 2.
                    if (operation == "findOneAndDelete") {
                            filter = accessor.getFindAndDeleteFilter(findOneAndOp);
                            type = 4;
                    } else if (operation == "findOneAndReplace") {
                            filter = accessor.getFindAndReplaceFilter(findOneAndOp);
                    } else {
                            filter = accessor.getFindAndUpdateFilter(findOneAndOp);
                    }

                    callback = this.startOperation(pending, accessor, accessor.getFindAndModifyNamespace(findOneAndOp), operation, filter, type, callback);
            }

            return callback;
    }

    public void afterFindOneAndOp() {
            this.reportTelemetry();
    }

    public Object onBulkWrite(OperationAccessor accessor, Object bulkWrite, List updateRequests, Object callback) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
            // Handles the 3.x bulk write. The name is the type-3 name, then the namespace, then
            // "bulk write operation", after which buildBulkEvent appends " N requests".
            MongoAsyncProbe.PendingOperation pending = this.pendingOperation(bulkWrite, callback);
            if (pending != null) {
                    StringBuilder eventName = this.showEventType() ? new StringBuilder(this.metaData.getEventMetaData().getTypeName(3)) : new StringBuilder();
                    this.appendNamespace(accessor, bulkWrite, eventName);
                    eventName.append("bulk write operation");
                    OperationEvent asyncData = this.buildBulkEvent(updateRequests, eventName);
                    pending.buffer.fillAsync(asyncData, 4096);
                    callback = invokeCreate(callback, accessor, asyncData, null, 0);
            }

            return callback;
    }

    public void afterBulkWrite() {
            this.reportTelemetry();
    }

    /**
     * Documents are counted as objects: a List counts by its size, any other non-null object as 1,
     * and null as 0.
     */
    public Object onBulkWriteAlt(OperationAccessor accessor, Object bulkWrite, Object documents, Object callback) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
            MongoAsyncProbe.PendingOperation pending = this.pendingOperation(bulkWrite, callback);
            if (pending != null) {
                    StringBuilder eventName = this.showEventType() ? new StringBuilder(this.metaData.getEventMetaData().getTypeName(3)) : new StringBuilder();
                    this.appendNamespace(accessor, bulkWrite, eventName);
                    OperationEvent asyncData = this.buildObjectsEvent(documents, pending, eventName);
                    pending.buffer.fillAsync(asyncData, 4096);
                    callback = invokeCreate(callback, accessor, asyncData, null, 0);
            }

            return callback;
    }

    public void afterBulkWriteAlt() {
            this.reportTelemetry();
    }

    /**
     * Asks the accessor for a wrapper factory and wraps the callback with the event, the data
     * object and the wrapper type. The data object is what onCallback case 2 uses as the
     * pendingRequests key. With no factory the original callback is returned, so the event is
     * never completed or recorded.
     */
    private static Object invokeCreate(Object callback, OperationAccessor accessor, OperationEvent asyncData, Object cmd, int type) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
            WrapperFactory wrapperFactory = accessor.getCallbackProbe();
            return wrapperFactory != null ? wrapperFactory.create(callback, asyncData, cmd, type) : callback;
    }

    /**
     * Entry point for the hooked onResult of the wrappers. object is the wrapper, and result and
     * exception are the driver's answer. Nothing is done without a current pending operation, for
     * a null wrapper, or when the wrapper carries no event.
     */
    public void onCallback(Object object, Object result, Object exception) {
            MongoAsyncProbe.PendingOperation pending = this.pendingFor();
            if (pending != null && object != null) {
                    PayloadAccess payloadAccess = (PayloadAccess)object;
                    OperationEvent asyncData = (OperationEvent)payloadAccess.__ejt_getPayload();
                    // Failed calls are dropped: no time is calculated and nothing is recorded or
                    // parked, so a type 1 event is lost when its first step fails.
                    if (asyncData != null && exception == null) {
                            // The time is calculated for every successful answer, before the
                            // wrapper type decides what happens to the event.
                            ZendeNoThreadManager.calculateAsyncTime(asyncData);
                            OperationEvent anotherAsyncData;
                            // 0: record now, 1: keep until the result is used, 2: record the event kept for the wrapped data
                            switch(payloadAccess.__ejt_getType()) {
                            case 0:
                                    this.recordEvent(pending, asyncData);
                                    break;
                            case 1:
                                    // A null result leaves nothing to key on, so the event is
                                    // neither parked nor recorded.
                                    if (result != null) {
                                            this.pendingRequests.put(result, asyncData);
                                    }
                                    break;
                            case 2:
                                    // Only a null result finishes the parked event, looked up
                                    // under the wrapper's data object. A non-null result leaves it
                                    // in the map for the next step.
                                    if (result == null) {
                                            anotherAsyncData = this.pendingRequests.remove(payloadAccess.__ejt_getData());
                                            if (anotherAsyncData != null) {
                                                    this.recordEvent(pending, anotherAsyncData);
                                            }
                                    }
                                    break;
                            default:
                                    break;
                            }

                    }
            }

    }

    /**
     * Adds the event to the trace and the counters through addEventData, then stores it as payload
     * info on the context.
     */
    protected void recordEvent(MongoAsyncProbe.PendingOperation pending, OperationEvent anotherAsyncData) {
            this.addEventData(pending, anotherAsyncData);
            this.contextImpl.addPayloadInfo(anotherAsyncData);
    }

    private void reportTelemetry() {
            // Ends the current pending operation, passing this probe. Every after* hook goes
            // through here.
            this.currentPending().exit(this);
    }

    /**
     * Returns the current pending operation only if it is active, the intercepted object is
     * non-null and the result is not already a PayloadAccess wrapper; otherwise it returns null
     * and the hook leaves the callback untouched. The wrapper test keeps a callback that an
     * earlier hook already wrapped from being wrapped a second time.
     */
    private MongoAsyncProbe.PendingOperation pendingOperation(Object object, Object result) {
            MongoAsyncProbe.PendingOperation pending = this.pendingFor();
            return pending != null && pending.isActive() && object != null && !(result instanceof PayloadAccess) ? pending : null;
    }

    @Override
    protected void addEventData(MongoAsyncProbe.PendingOperation pending, OperationEvent anotherAsyncData) {
            BaseProbeEvent probeEvent = (BaseProbeEvent)this.contextImpl.customEvent(pending.buffer, anotherAsyncData, anotherAsyncData.getEventType(), null);
            probeEvent.withDescriptor(this.contextImpl, anotherAsyncData.getDetails());
            this.contextImpl.addEvent(probeEvent);
            this.totalTime.addAndGet(anotherAsyncData.getTime(4));
            this.callCount.addAndGet(anotherAsyncData.getCount());
    }

    @Override
    protected void addPayload(MongoAsyncProbe.PendingOperation pending, OperationEvent anotherAsyncData) {
            // Records the event as payload on the pending buffer, through the cast to PayloadInfo.
            this.contextImpl.recordPayload(pending.buffer, (PayloadInfo)anotherAsyncData);
    }

    @Override
    protected OperationEvent buildEvent(MongoAsyncProbe.PendingOperation pending, Object object, StringBuilder eventName, int type) {
            String details;
            if (type == 0) {
                    details = eventName.toString() + " other operations";
            } else {
                    details = eventName.toString();
            }

            if (object != null) {
                    eventName.append(object);
            }

            String fullName = eventName.toString();
            OperationEvent anotherAsyncData = new OperationEvent(this.contextImpl, type, details, fullName, this.metaData);
            pending.event = anotherAsyncData;
            return anotherAsyncData;
    }

    @Override
    protected OperationEvent buildObjectsEvent(Object object, MongoAsyncProbe.PendingOperation pending, StringBuilder eventName) {
            String description = eventName.toString();
            eventName.append(this.countObjects(object)).append(" objects");
            OperationEvent anotherAsyncData = new OperationEvent(this.contextImpl, 3, description, eventName.toString(), this.metaData);
            pending.event = anotherAsyncData;
            return anotherAsyncData;
    }

    /**
     * Examples: null gives 0, a List of 5 gives 5, and a single document or any other object gives
     * 1.
     */
    private int countObjects(Object object) {
            if (object != null) {
                    return object instanceof List ? ((List)object).size() : 1;
            } else {
                    return 0;
            }
    }

    @Override
    protected OperationEvent buildNamedEvent(MongoAsyncProbe.PendingOperation pending, OperationAccessor accessor, Object namespace, String operation, Object filter, int type, String description) {
            OperationEvent anotherAsyncData = this.createEvent(accessor, namespace, operation, filter, type, description);
            pending.event = anotherAsyncData;
            return anotherAsyncData;
    }

    /**
     * In detailed mode a second, full description is built, with true as the last argument, and
     * used as the details. Otherwise the details equal the short description passed in. Either way
     * the short description stays the event's description.
     */
    private OperationEvent createEvent(OperationAccessor accessor, Object namespace, String operation, Object filter, int type, String description) {
            String details;
            if (this.detailed) {
                    details = this.buildDescription(accessor, namespace, operation, filter, type, true);
            } else {
                    details = description;
            }

            return new OperationEvent(this.contextImpl, type, description, details, this.metaData);
    }

    @Override
    protected OperationEvent buildRequestsEvent(List requests, MongoAsyncProbe.PendingOperation pending, StringBuilder eventName) {
            OperationEvent anotherAsyncData = this.buildBulkEvent(requests, eventName);
            pending.event = anotherAsyncData;
            return anotherAsyncData;
    }

    /**
     * Appends a space and the request count, for example "... bulk write operation 5 requests". A
     * null list counts as 0 requests, and the type is fixed at 3.
     */
    private OperationEvent buildBulkEvent(List requests, StringBuilder eventName) {
            String description = eventName.toString();
            eventName.append(' ');
            eventName.append(requests == null ? 0 : requests.size()).append(" requests");
            return new OperationEvent(this.contextImpl, 3, description, eventName.toString(), this.metaData);
    }
}
