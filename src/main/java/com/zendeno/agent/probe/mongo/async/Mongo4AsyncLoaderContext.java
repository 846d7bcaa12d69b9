package com.zendeno.agent.probe.mongo.async;

import java.util.List;

/**
 * Accessor for the 4.x drivers, whose collections hand com.mongodb.internal.operation objects to executeAsync:
 * besides the common getters it reads those operations and their write requests.
 */
public abstract class Mongo4AsyncLoaderContext extends AbstractMongoProbe.OperationAccessor {

    protected Mongo4AsyncLoaderContext(String collectionClassName) {
        super(collectionClassName);
    }

    public abstract String getBulkNamespace(Object operations);

    public abstract List<?> getWriteRequests(Object operations);

    public abstract String getBulkWriteType(List<?> writeRequests);

    public abstract String getCreateIndexesNamespace(Object operations);

    public abstract Object getUpdateFilter(Object updateRequest);

    public abstract Object getDeleteFilter(Object deleteRequest);

    public abstract Object getFindAndReplaceFilter(Object operations);

    public abstract Object getFindAndDeleteFilter(Object operations);

    public abstract Object getFindAndUpdateFilter(Object operations);

    public abstract String getFindAndModifyNamespace(Object operations);

    public abstract String getFindNamespace(Object operations);

    public abstract Object getFindFilter(Object operations);

    public abstract String getCountNamespace(Object operations);

    public abstract Object getCountFilter(Object operations);

    public abstract String getCountDocumentsNamespace(Object operations);

    public abstract Object getCountDocumentsFilter(Object operations);

    public abstract String getEstimatedCountNamespace(Object operations);

    public abstract String getMapReduceInlineNamespace(Object operations);

    public abstract Object getMapReduceInlineFilter(Object operations);

    public abstract String getMapReduceToCollectionNamespace(Object operations);

    public abstract Object getMapReduceToCollectionFilter(Object operations);

    public abstract Object getAggregatePipeline(Object operations);

    public abstract String getAggregateNamespace(Object operations);

    public abstract Object getAggregateToCollectionPipeline(Object operations);

    public abstract String getAggregateToCollectionNamespace(Object operations);

    public abstract Object getDistinctFilterFromOperation(Object operations);

    public abstract String getDistinctNamespace(Object operations);

    public abstract String getDistinctFieldNameFromOperation(Object operations);

    public abstract Object getCommandRead(Object operations);

    public abstract Object getCommandWrite(Object operations);

    public abstract String getDropIndexNamespace(Object operations);

    public abstract String getRenameCollectionNamespace(Object operations);

    public abstract String getDropCollectionNamespace(Object operations);

    public abstract String getOperationName(Object operations);
}
