/*
 * Callbacks for one intercepted method: enter with the receiver and arguments, then exit with the
 * return value or the thrown throwable, and cleanup when listeners are replaced.
 */
package com.zendeno.agent.probe.scripting;

/**
 * Callbacks for intercepted method calls.
 */
public interface ProbeListener {
    public void methodEnter(Class stubbedClass, MethodContext methodContext, Object object, Object[] params, int methodDescriptor) throws Exception;

    public void methodExit(Object retVal, Class stubbedClass, MethodContext methodContext, int methodDescriptor) throws Exception;

    public void methodException(Throwable t, Class stubbedClass, MethodContext methodContext, int methodDescriptor) throws Exception;

    public void cleanup();
}
