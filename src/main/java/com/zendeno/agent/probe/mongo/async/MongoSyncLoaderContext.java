package com.zendeno.agent.probe.mongo.async;

/**
 * Accessor for the sync drivers: cursors of the 3.x and later driver, the legacy DBCollection commands and
 * the wire messages of the 2.x driver.
 */
public abstract class MongoSyncLoaderContext extends AbstractMongoProbe.OperationAccessor {

    protected MongoSyncLoaderContext(String collectionClassName) {
        super(collectionClassName);
    }

    public abstract String getCursorNamespace(Object batchCursor);

    public abstract Object getGroupKeys(Object groupCommand);

    public abstract String getCollectionName(Object dbCollection);

    public abstract Integer getOpCodeValue(Object opCode);

    public abstract Object getOpCode(Object outMessage);

    public abstract Object getQuery(Object outMessage);

    public abstract Object getMapReduceQuery(Object mapReduceCommand);
}
