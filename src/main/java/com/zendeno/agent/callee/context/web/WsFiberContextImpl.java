/*
 * Returns the packet held by a JAX-WS runtime com.sun.xml.ws.api.pipe.Fiber, calling getPacket
 * through reflection that is resolved once at class load.
 */
package com.zendeno.agent.callee.context.web;

import com.zendeno.agent.probe.servlet.WebServiceProbe;
import com.zendeno.agent.util.ReflectionUtil;

import java.lang.reflect.Method;

public class WsFiberContextImpl implements WebServiceProbe.ValueExtractor {

    public static final WsFiberContextImpl INSTANCE = new WsFiberContextImpl();

    private final static Method getPacketMethod;

    static {
        Method getPacket = null;
        try {
            Class fiberClass = Class.forName("com.sun.xml.ws.api.pipe.Fiber");
            getPacket = ReflectionUtil.findMethod(fiberClass, "getPacket").value;
        } catch (Throwable t) {
            // ignore
        }
        getPacketMethod = getPacket;
    }

    public Object extractValue(Object fiber) {
        // Yields null when the class or method could not be resolved or when invocation fails. For
        // example, an argument that is not a Fiber makes invoke throw.
        if (getPacketMethod != null) {
            try {
                return getPacketMethod.invoke(fiber, ReflectionUtil.NO_ARGS);
            } catch (Throwable t) {
                // ignore
            }
        }
        return null;
    }
}
