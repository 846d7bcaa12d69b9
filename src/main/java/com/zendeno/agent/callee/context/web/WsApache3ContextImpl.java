/*
 * Sets a request header on an Apache Commons HttpClient 3 HttpMethod through reflection, resolving
 * setRequestHeader(String, String) once at class load.
 */
package com.zendeno.agent.callee.context.web;

import com.zendeno.agent.probe.servlet.WebServiceProbe;
import com.zendeno.agent.util.ReflectionUtil;

import java.lang.reflect.Method;

public class WsApache3ContextImpl implements WebServiceProbe.HeaderSetter {

    public static final WsApache3ContextImpl INSTANCE = new WsApache3ContextImpl();

    private final static Method setRequestHeaderMethod;

    static {
        Method setRequestHeader = null;
        // If the class or method is missing, the Method stays null, the failure is not reported,
        // and setHeader does nothing.
        try {
            Class httpMethodClass = Class.forName("org.apache.commons.httpclient.HttpMethod");
            setRequestHeader = ReflectionUtil.findMethod(httpMethodClass, "setRequestHeader", String.class, String.class).value;
        } catch (Throwable t) {
            // ignore
        }
        setRequestHeaderMethod = setRequestHeader;
    }

    public void setHeader(Object request, String headerName, String headerValue) {
        // Invocation failures are swallowed, so in that case the header is simply not set.
        if (setRequestHeaderMethod != null) {
            try {
                setRequestHeaderMethod.invoke(request, headerName, headerValue);
            } catch (Throwable t) {
                // ignore
            }
        }
    }
}
