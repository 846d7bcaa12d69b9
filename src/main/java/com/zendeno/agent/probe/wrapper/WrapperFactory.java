/*
 * Base class for generated factories. Each subclass builds wrapper instances, and the generator
 * sets the wrapper's class name and the wrapped class right after defining the factory.
 */
package com.zendeno.agent.probe.wrapper;

public abstract class WrapperFactory {
    private String className;
    private Class wrappedClass;

    public void setClassName(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public Class getWrappedClass() {
        return wrappedClass;
    }

    public void setWrappedClass(Class wrappedClass) {
        this.wrappedClass = wrappedClass;
    }

    /**
     * Arguments reach the wrapper constructor in the same order: delegate, payload, data, type.
     */
    public abstract PayloadAccess create(Object delegate, Object payload, Object data, int type);
}
