/*
 * Root of the operation hierarchy. It stores a name that is fixed at construction and declares
 * abstract accessors, each reading one aspect of a raw target object, plus a wrapper factory
 * getter. DriverContext, DocumentOperation and CollectionOperation all extend it.
 */
package com.zendeno.agent.probe.mongo.async;

import com.zendeno.agent.probe.wrapper.WrapperFactory;

public abstract class OperationBase {
    private final String name;

    public OperationBase(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract WrapperFactory getWrapperFactory();

    public abstract String getSource(Object target);

    public abstract Object getSerializer(Object target);

    public abstract String getSummary(Object target);

    public abstract String getTarget(Object target);

    public abstract String getGroupValue(Object target);

    public abstract String getLabel(Object target);

    public abstract Object getOptions(Object target);

    public abstract String getDescription(Object target);

    public abstract Object getCursor(Object target);
}
