/*
 * Adds driver-level accessors, such as connection, database, session, command and URI, to the
 * operation base. It fixes getWrapperFactory to null.
 */
package com.zendeno.agent.probe.mongo.async;

import com.zendeno.agent.probe.wrapper.WrapperFactory;

public abstract class DriverContext extends OperationBase {
    public DriverContext(String name) {
        super(name);
    }

    public abstract String getDriverName(Object target);

    public abstract Integer getVersion(Object target);

    public abstract Object getConnection(Object target);

    public abstract Object getDatabase(Object target);

    public abstract Object getSession(Object target);

    public abstract Object getCommand(Object target);

    public abstract String getUri(Object target);

    /**
     * Subclasses inherit this null unless they override it, so callers must handle a missing
     * factory.
     */
    @Override
    public WrapperFactory getWrapperFactory() {
        return null;
    }
}
