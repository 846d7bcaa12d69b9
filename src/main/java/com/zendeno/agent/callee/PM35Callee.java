package com.zendeno.agent.callee;

import com.zendeno.agent.probe.mongo.async.AbstractMongoProbe;
import com.zendeno.agent.probe.mongo.async.Mongo3AsyncLoaderContext;
import com.zendeno.agent.probe.mongo.async.Mongo4AsyncLoaderContext;
import com.zendeno.agent.probe.mongo.async.MongoAsyncProbe;
import com.zendeno.agent.probe.mongo.async.MongoSyncLoaderContext;

import java.util.List;

/**
 * Static entry points called from instrumented code. Each one forwards to the installed probe,
 * does nothing if no probe is installed, and hands any failure of the probe back to it.
 */
public final class PM35Callee {

    public static MongoAsyncProbe probe;

    public static Object __ejt_i_enter_queryOpAsync_1(Object context, Object collection, Object filter, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onOperation(AbstractMongoProbe.OP_UPDATE, (AbstractMongoProbe.OperationAccessor) context, collection, filter, callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_queryOpAsync_1() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_queryOpAsync_1() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_queryOpAsync_2(Object context, Object collection, Object filter, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onOperation(AbstractMongoProbe.OP_DELETE, (AbstractMongoProbe.OperationAccessor) context, collection, filter, callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_queryOpAsync_2() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_queryOpAsync_2() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_queryOpAsync_3(Object context, Object collection, Object filter, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onOperation(AbstractMongoProbe.OP_COUNT, (AbstractMongoProbe.OperationAccessor) context, collection, filter, callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_queryOpAsync_3() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_queryOpAsync_3() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_otherOpAsync_drop(Object context, Object collection, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onOperation(AbstractMongoProbe.OP_DROP, (AbstractMongoProbe.OperationAccessor) context, collection, "", callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_otherOpAsync_drop() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_otherOpAsync_drop() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_otherOpAsync_createIndex(Object context, Object collection, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onOperation(AbstractMongoProbe.OP_CREATE_INDEX, (AbstractMongoProbe.OperationAccessor) context, collection, "", callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_otherOpAsync_createIndex() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_otherOpAsync_createIndex() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_otherOpAsync_createIndexes(Object context, Object collection, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onOperation(AbstractMongoProbe.OP_CREATE_INDEXES, (AbstractMongoProbe.OperationAccessor) context, collection, "", callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_otherOpAsync_createIndexes() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_otherOpAsync_createIndexes() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_otherOpAsync_dropIndex(Object context, Object collection, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onOperation(AbstractMongoProbe.OP_DROP_INDEX, (AbstractMongoProbe.OperationAccessor) context, collection, "", callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_otherOpAsync_dropIndex() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_otherOpAsync_dropIndex() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_otherOpAsync_dropIndexes(Object context, Object collection, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onOperation(AbstractMongoProbe.OP_DROP_INDEXES, (AbstractMongoProbe.OperationAccessor) context, collection, "", callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_otherOpAsync_dropIndexes() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_otherOpAsync_dropIndexes() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_otherOpAsync_renameCollection(Object context, Object collection, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onOperation(AbstractMongoProbe.OP_RENAME_COLLECTION, (AbstractMongoProbe.OperationAccessor) context, collection, "", callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_otherOpAsync_renameCollection() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_otherOpAsync_renameCollection() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_dbOpAsync_drop(Object context, Object target, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onOperation(AbstractMongoProbe.OP_DROP_DATABASE, (AbstractMongoProbe.OperationAccessor) context, target, "", callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_dbOpAsync_drop() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_dbOpAsync_drop() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_dbOpAsync_createCollection(Object context, Object target, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onOperation(AbstractMongoProbe.OP_CREATE_COLLECTION, (AbstractMongoProbe.OperationAccessor) context, target, "", callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_dbOpAsync_createCollection() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_dbOpAsync_createCollection() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_dbOpAsync_createView(Object context, Object target, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onOperation(AbstractMongoProbe.OP_CREATE_VIEW, (AbstractMongoProbe.OperationAccessor) context, target, "", callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_dbOpAsync_createView() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_dbOpAsync_createView() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_bulkAsync(Object context, Object collection, Object requests, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onBulkWrite((AbstractMongoProbe.OperationAccessor) context, collection, (List) requests, callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_bulkAsync() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterBulkWrite();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_bulkAsync() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterBulkWrite();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_insertAsync(Object context, Object collection, Object documents, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onBulkWriteAlt((AbstractMongoProbe.OperationAccessor) context, collection, documents, callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_insertAsync() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterBulkWriteAlt();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_insertAsync() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterBulkWriteAlt();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_findOneAndDeleteAsync(Object context, Object collection, Object filter, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onFindOneAndDelete((AbstractMongoProbe.OperationAccessor) context, collection, filter, callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_findOneAndDeleteAsync() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterFindOneAndDelete();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_findOneAndDeleteAsync() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterFindOneAndDelete();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_findOneAndReplaceAsync(Object context, Object collection, Object filter, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onFindOneAndReplace((AbstractMongoProbe.OperationAccessor) context, collection, filter, callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_findOneAndReplaceAsync() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterFindOneAndReplace();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_findOneAndReplaceAsync() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterFindOneAndReplace();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_findOneAndUpdateAsync(Object context, Object collection, Object filter, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onFindOneAndUpdate((AbstractMongoProbe.OperationAccessor) context, collection, filter, callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_findOneAndUpdateAsync() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterFindOneAndUpdate();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_findOneAndUpdateAsync() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterFindOneAndUpdate();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_runCommandAsync(Object context, Object database, Object command, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onCommand((AbstractMongoProbe.OperationAccessor) context, database, command, callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_runCommandAsync() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterCommand();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_runCommandAsync() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterCommand();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_batchCursor(Object context, Object iterable, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onAggregate((Mongo3AsyncLoaderContext) context, iterable, callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_batchCursor() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterAggregate();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_batchCursor() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterAggregate();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_mrToCollection(Object context, Object iterable, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onMapReduce((AbstractMongoProbe.OperationAccessor) context, iterable, callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_mrToCollection() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterMapReduce();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_mrToCollection() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterMapReduce();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_aggregateToCollection(Object context, Object iterable, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onFindRequest((Mongo3AsyncLoaderContext) context, iterable, callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_aggregateToCollection() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterFindRequest();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_aggregateToCollection() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterFindRequest();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_nextBatch(Object context, Object cursor, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onRead((AbstractMongoProbe.OperationAccessor) context, cursor, callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static Object __ejt_i_enter_tryNextBatch(Object context, Object cursor, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onWrite((AbstractMongoProbe.OperationAccessor) context, cursor, callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_enter_closeCursor(Object cursor) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.completePending(cursor);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_onResult(Object wrapper, Object result, Object throwable) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.onCallback(wrapper, result, throwable);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_bulkAsync4(Object context, Object operation, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onInsertOrBulk((Mongo4AsyncLoaderContext) context, operation, callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_bulkAsync4() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterInsertOrBulk();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_bulkAsync4() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterInsertOrBulk();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_createIndexes4(Object context, Object operation, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onCreateIndexes((Mongo4AsyncLoaderContext) context, operation, callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_createIndexes4() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterCreateIndexes();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_createIndexes4() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterCreateIndexes();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_findAndModify4(Object context, Object operation, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onFindOneAndOp((Mongo4AsyncLoaderContext) context, operation, callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_findAndModify4() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterFindOneAndOp();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_findAndModify4() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterFindOneAndOp();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_find4(Object context, Object operation, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onFind((Mongo4AsyncLoaderContext) context, operation, callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_find4() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterFind();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_find4() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterFind();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_count4(Object context, Object operation, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onCount((Mongo4AsyncLoaderContext) context, operation, callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_count4() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterCount();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_count4() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterCount();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_mapInline4(Object context, Object operation, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onMapReduceCursor((Mongo4AsyncLoaderContext) context, operation, callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_mapInline4() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterMapReduceCursor();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_mapInline4() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterMapReduceCursor();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_mapCollection4(Object context, Object operation, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onMapReduceOutput((Mongo4AsyncLoaderContext) context, operation, callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_mapCollection4() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterMapReduceOutput();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_mapCollection4() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterMapReduceOutput();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_aggregate4(Object context, Object operation, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onDistinct((Mongo4AsyncLoaderContext) context, operation, callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_aggregate4() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterDistinct();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_aggregate4() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterDistinct();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_aggregateCollection4(Object context, Object operation, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onDistinctValues((Mongo4AsyncLoaderContext) context, operation, callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_aggregateCollection4() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterDistinctValues();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_aggregateCollection4() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterDistinctValues();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_distinct4(Object context, Object operation, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onIndexOperation((Mongo4AsyncLoaderContext) context, operation, callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_distinct4() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterIndexOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_distinct4() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterIndexOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_commandRead4(Object context, Object operation, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onRunCommandRaw((Mongo4AsyncLoaderContext) context, operation, callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_commandRead4() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterRunCommandRaw();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_commandRead4() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterRunCommandRaw();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_commandWrite4(Object context, Object operation, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onRunCommand((Mongo4AsyncLoaderContext) context, operation, callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_commandWrite4() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterRunCommand();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_commandWrite4() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterRunCommand();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_dropIndex4(Object context, Object operation, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onDropIndex((Mongo4AsyncLoaderContext) context, operation, callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_dropIndex4() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterDropIndex();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_dropIndex4() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterDropIndex();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_renameCollection4(Object context, Object operation, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onRenameCollection((Mongo4AsyncLoaderContext) context, operation, callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_renameCollection4() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterRenameCollection();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_renameCollection4() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterRenameCollection();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_dropCollection4(Object context, Object operation, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onDrop((Mongo4AsyncLoaderContext) context, operation, callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_dropCollection4() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterDrop();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_dropCollection4() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterDrop();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_countDoc43(Object context, Object operation, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onCountAlt((Mongo4AsyncLoaderContext) context, operation, callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_countDoc43() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterCountAlt();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_countDoc43() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterCountAlt();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_countEst43(Object context, Object operation, Object callback) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return callback;
        try {
            return p.onEstimatedCount((Mongo4AsyncLoaderContext) context, operation, callback);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
            return callback;
        }
    }

    public static void __ejt_i_exit_countEst43() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterEstimatedCount();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_countEst43() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterEstimatedCount();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_syncFind(Object context, Object operation) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.onSyncFind((MongoSyncLoaderContext) context, operation);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_syncFind() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterSyncOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_syncFind() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.abortSyncOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_syncIterable(Object context, Object iterable) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.onSyncIterable((MongoSyncLoaderContext) context, iterable);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_syncIterable(Object iterable) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterSyncIterable(iterable);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_syncIterable(Object iterable) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.abortSyncIterable(iterable);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_syncGetMore(Object context, Object cursor) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.onSyncGetMore((MongoSyncLoaderContext) context, cursor);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_syncGetMore() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterSyncOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_syncGetMore() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.abortSyncOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_syncBulkWrite(Object context, Object collection, Object requests) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.onSyncBulkWrite((MongoSyncLoaderContext) context, collection, (List) requests);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_syncBulkWrite() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterSyncOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_syncBulkWrite() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.abortSyncOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_legacyInsert(Object context, Object collection, Object documents) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.onLegacyInsert((MongoSyncLoaderContext) context, collection, documents);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_legacyInsert() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterSyncOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_legacyInsert() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.abortSyncOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_legacyMapReduce(Object context, Object collection, Object command) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.onLegacyMapReduce((MongoSyncLoaderContext) context, collection, command);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_legacyMapReduce() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterSyncOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_legacyMapReduce() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.abortSyncOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_legacyGroup(Object context, Object collection, Object command) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.onLegacyGroup((MongoSyncLoaderContext) context, collection, command);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_legacyGroup() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterSyncOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_legacyGroup() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.abortSyncOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_legacyMessage(Object context, Object message, Object collection) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.onLegacyMessage((MongoSyncLoaderContext) context, message, collection);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_legacyMessage(Object context, Object message) throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.onLegacyMessage((MongoSyncLoaderContext) context, message, null);
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_legacyMessage() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.afterSyncOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_legacyMessage() throws Throwable {
        MongoAsyncProbe p = PM35Callee.probe;
        if (p == null) return;
        try {
            p.abortSyncOperation();
        } catch (Throwable t) {
            PM35Callee.probe.handleThrowable(t);
        }
    }
}
