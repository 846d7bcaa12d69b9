/*
 * Extends the named operation base with abstract accessors that read collection-level details,
 * such as filter, update, sort, projection, pipeline and namespace values, from a raw target
 * object. Every accessor except joinNames takes that target. The four public string constants are
 * fixed names that a subclass can pass to the constructor or compare against getName.
 */
package com.zendeno.agent.probe.mongo.async;

import java.util.List;

public abstract class CollectionOperation extends OperationBase {
    public static final String FIND_ONE_AND_UPDATE = "findOneAndUpdate";
    public static final String FIND_ONE_AND_REPLACE = "findOneAndReplace";
    public static final String FIND_ONE_AND_DELETE = "findOneAndDelete";
    /**
     * Unlike the three camel-case constants above, this value is spelled in upper case with an
     * underscore, so any comparison against it must use that exact spelling.
     */
    public static final String BULK_WRITE = "BULK_WRITE";

    public CollectionOperation(String name) {
        super(name);
    }

    public abstract String getCollectionName(Object target);

    public abstract List<?> getDocuments(Object target);

    /**
     * This is the only method here that takes a list instead of a target object, so it can be
     * called without any target at hand.
     */
    public abstract String joinNames(List<?> names);

    public abstract String getNamespace(Object target);

    public abstract Object getFilterValue(Object target);

    public abstract Object getUpdateValue(Object target);

    public abstract Object getOptionsValue(Object target);

    public abstract Object getSortValue(Object target);

    public abstract Object getProjectionValue(Object target);

    public abstract String getIndexName(Object target);

    public abstract String getPrefix(Object target);

    public abstract String getMapFunction(Object target);

    public abstract Object getReduceFunction(Object target);

    public abstract String getFinalizeFunction(Object target);

    public abstract Object getOutputTarget(Object target);

    public abstract String getKeyField(Object target);

    public abstract Object getQueryValue(Object target);

    public abstract String getDatabaseName(Object target);

    public abstract String getCommandName(Object target);

    public abstract Object getLimitValue(Object target);

    /**
     * This returns a String while getLimitValue returns Object, so callers cannot handle the skip
     * and limit values through one code path.
     */
    public abstract String getSkipValue(Object target);

    public abstract Object getBatchSize(Object target);

    public abstract Object getHintValue(Object target);

    public abstract String getCommentValue(Object target);

    public abstract Object getMaxTime(Object target);

    public abstract String getWriteConcern(Object target);

    public abstract Object getReadPreference(Object target);

    public abstract String getIndexSpec(Object target);

    public abstract String getNewName(Object target);

    public abstract Object getReplacement(Object target);

    public abstract Object getDropTarget(Object target);

    public abstract String getPipeline(Object target);

    public abstract String getResultName(Object target);

    public abstract String getCountValue(Object target);
}
