/*
 * Reads the service name from a javax.xml.ws.Service through reflection, resolving the class and
 * getServiceName once at class load. A failed lookup is reported and leaves both fields null.
 */
package com.zendeno.agent.callee.context.web;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.servlet.WebServiceProbe;
import com.zendeno.agent.util.ReflectionUtil;

import java.lang.reflect.Method;

public class WsLoaderContextImpl implements WebServiceProbe.Extractor {

    public static final WsLoaderContextImpl INSTANCE = new WsLoaderContextImpl();

    private final static Class serviceClass;
    private final static Method getServiceNameMethod;

    static {
        Method getServiceNameMethodLocal = null;
        Class serviceClassLocal = null;
        try {
            serviceClassLocal = Class.forName("javax.xml.ws.Service");
            getServiceNameMethodLocal = ReflectionUtil.findMethod(serviceClassLocal, "getServiceName").value;
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        serviceClass = serviceClassLocal;
        getServiceNameMethod = getServiceNameMethodLocal;
    }

    public Object extract(Object service) {
        // The isInstance test sends null and non-Service arguments straight to the null return
        // without invoking. Invocation failures are also swallowed into null.
        if (serviceClass != null && getServiceNameMethod != null && serviceClass.isInstance(service)) {
            try {
                return getServiceNameMethod.invoke(service, ReflectionUtil.NO_ARGS);
            } catch (Throwable t) {
                // ignore
            }
        }
        return null;
    }
}
