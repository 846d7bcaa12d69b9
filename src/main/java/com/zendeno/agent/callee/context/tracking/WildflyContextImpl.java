/*
 * Reads the context data maps of JBoss EJB client invocation contexts and interceptor contexts by
 * reflection. Three no-argument accessors are resolved once, each in its own try. toHeaderMap goes
 * from a receiver context to its client invocation context and then through readHeaders, so it
 * needs both getClientInvocationContext and getContextData. unwrapPayload reads an interceptor
 * context directly. Every path returns null when a handle is missing or a call throws.
 */
package com.zendeno.agent.callee.context.tracking;

import com.zendeno.agent.probe.controller.RemoteProbe;
import com.zendeno.agent.util.ReflectionUtil;

import java.lang.reflect.Method;
import java.util.Map;

public class WildflyContextImpl implements RemoteProbe.RemoteCodec {

    public static final WildflyContextImpl INSTANCE = new WildflyContextImpl();
    private static final Method contextDataMethod;
    private static final Method clientInvocationContextMethod;
    private static final Method interceptorContextDataMethod;

    static {
        Method cdm = null;
        try {
            Class<?> ejbClientInvocationContextClass = Class.forName("org.jboss.ejb.client.EJBClientInvocationContext");
            cdm = ReflectionUtil.findMethod(ejbClientInvocationContextClass, "getContextData", new Class[0]).value;
        }
        catch (Throwable e) {}
        contextDataMethod = cdm;

        Method cicm = null;
        try {
            Class<?> ejbReceiverInvocationContextClass = Class.forName("org.jboss.ejb.client.EJBReceiverInvocationContext");
            cicm = ReflectionUtil.findMethod(ejbReceiverInvocationContextClass, "getClientInvocationContext", new Class[0]).value;
        }
        catch (Throwable e) {}
        clientInvocationContextMethod = cicm;

        Method icdm = null;
        try {
            Class<?> interceptorContextClass = Class.forName("org.jboss.invocation.InterceptorContext");
            icdm = ReflectionUtil.findMethod(interceptorContextClass, "getContextData", new Class[0]).value;
        }
        catch (Throwable e) {}
        interceptorContextDataMethod = icdm;
    }

    /**
     * Returns null, without calling readHeaders, when the receiver context has no client
     * invocation context.
     */
    public Map toHeaderMap(Object receiverContext) {
        if (clientInvocationContextMethod != null) {
            try {
                Object clientInvocationContext = clientInvocationContextMethod.invoke(receiverContext, ReflectionUtil.NO_ARGS);
                if (clientInvocationContext == null)
                    return null;

                return readHeaders(clientInvocationContext);
            }
            catch (Throwable e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Returns the interceptor's context data as a plain Object, without the Map cast that
     * readHeaders applies.
     */
    public Object unwrapPayload(Object interceptorContext) {
        if (interceptorContextDataMethod != null) {
            try {
                return interceptorContextDataMethod.invoke(interceptorContext, ReflectionUtil.NO_ARGS);
            }
            catch (Throwable e) {
                return null;
            }
        }

        return null;
    }

    /**
     * A result that is not a Map fails the cast and gives null. A null contextObject makes invoke
     * throw, which also gives null.
     */
    public Map readHeaders(Object contextObject) {
        if (contextDataMethod != null) {
            try {
                return (Map) contextDataMethod.invoke(contextObject, ReflectionUtil.NO_ARGS);
            }
            catch (Throwable e) {
                return null;
            }
        }

        return null;
    }
}
