package com.zendeno.agent.probe.mongo.async;

/**
 * Accessor for the 3.x async driver (com.mongodb.async.client): besides the common getters it reads the
 * iterables that MongoAsyncProbe.onAggregate and onFindRequest receive.
 */
public abstract class Mongo3AsyncLoaderContext extends AbstractMongoProbe.OperationAccessor {

    protected Mongo3AsyncLoaderContext(String collectionClassName) {
        super(collectionClassName);
    }

    public abstract String getFindNamespace(Object findIterable);

    public abstract Object getFindFilter(Object findIterable);

    public abstract String getAggregateNamespace(Object aggregateIterable);

    public abstract Object getAggregatePipeline(Object aggregateIterable);
}
