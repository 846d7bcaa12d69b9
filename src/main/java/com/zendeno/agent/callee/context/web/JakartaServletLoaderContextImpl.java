/*
 * Reads request data from a javax.servlet.http.HttpServletRequest through reflection, so the agent
 * can handle servlet requests without linking against that API. The static initializer looks up
 * the accessor methods once and sets the available flag. Every reader checks that flag, invokes
 * the cached Method on the raw request object, and returns null (or "GET" for the method) when the
 * API is absent or the call throws. resolveScripts keeps a class-wide, lock-guarded cache of the
 * resolver scripts it loaded last.
 */
package com.zendeno.agent.callee.context.web;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.servlet.AbstractRequestAccessor;
import com.zendeno.agent.probe.servlet.ServletProbe;
import com.zendeno.agent.probe.servlet.SplitType;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.ReflectionUtil;

import java.lang.reflect.Method;

public class JakartaServletLoaderContextImpl extends AbstractRequestAccessor {

    public final static JakartaServletLoaderContextImpl INSTANCE = new JakartaServletLoaderContextImpl();

    private final static Method servletPathMethod;
    private final static Method requestUriMethod;
    private final static Method queryStringMethod;
    private final static Method headerMethod;
    private final static Method methodMethod;

    /**
     * True only if the request class and all five methods were looked up without a throw. Every
     * reader is gated on it, so Methods found before a failure are never invoked.
     */
    private final static boolean available;

    /**
     * These three fields are the cache key and value for resolveScripts. They are static, so all
     * callers share them, and they are read and written only under the class lock.
     */
    private static String[] cachedUrls;
    private static SplitType cachedSettings;
    private static RequestResolverScript[] cachedScripts;

    static {
        Method servletPathMethodLocal = null;
        Method requestUriMethodLocal = null;
        Method queryStringMethodLocal = null;
        Method headerMethodLocal = null;
        Method methodMethodLocal = null;
        boolean availableLocal = false;
        // Any Throwable leaves available false, including ClassNotFoundException when the Jakarta
        // servlet API is not on this loader's path. The failure is passed to
        // ProbeHandler.handleThrowable.
        try {
            Class requestClass = Class.forName("jakarta.servlet.http.HttpServletRequest");
            servletPathMethodLocal = ReflectionUtil.findMethod(requestClass, "getServletPath").value;
            requestUriMethodLocal = ReflectionUtil.findMethod(requestClass, "getRequestURI").value;
            queryStringMethodLocal = ReflectionUtil.findMethod(requestClass, "getQueryString").value;
            headerMethodLocal = ReflectionUtil.findMethod(requestClass, "getHeader", String.class).value;
            methodMethodLocal = ReflectionUtil.findMethod(requestClass, "getMethod").value;
            availableLocal = true;
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        // The final statics are assigned once, after the try. Each one is then definitely assigned
        // even when the lookup stopped part way.
        servletPathMethod = servletPathMethodLocal;
        requestUriMethod = requestUriMethodLocal;
        queryStringMethod = queryStringMethodLocal;
        headerMethod = headerMethodLocal;
        methodMethod = methodMethodLocal;
        available = availableLocal;
    }

    @Override
    public boolean isJakarta() {
        return true;
    }

    public String getQueryString(Object request) {
        if (available) {
            try {
                // NO_ARGS fits the zero-parameter getter. A reflective failure is reported and
                // then falls through to null.
                return (String) queryStringMethod.invoke(request, ReflectionUtil.NO_ARGS);
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
            }
        }
        return null;
    }

    /**
     * The array is used directly as the invoke argument list, so it must hold exactly one String
     * header name: new Object[]{"Host"} calls getHeader("Host"). Any failure returns null without
     * being reported.
     */
    public String getHeaderValues(Object request, Object[] header) {
        if (available) {
            try {
                return (String) headerMethod.invoke(request, header);
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    public String getHeader(Object request, String headerName) {
        if (available) {
            try {
                return (String) headerMethod.invoke(request, headerName);
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String requestKey(Object request) {
        if (available) {
            try {
                return (String) servletPathMethod.invoke(request, ReflectionUtil.NO_ARGS);
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
            }
        }
        return null;
    }


    public String getRequestURI(Object request) {
        if (available) {
            try {
                return (String) requestUriMethod.invoke(request, ReflectionUtil.NO_ARGS);
            } catch (Throwable t) {
                // ignore
            }
        }
        return null;
    }

    /**
     * Falls back to "GET" when the API is missing or the call throws.
     */
    public String getMethod(Object request) {
        if (available) {
            try {
                return (String) methodMethod.invoke(request, ReflectionUtil.NO_ARGS);
            } catch (Throwable t) {
                // ignore
            }
        }
        return "GET";
    }

    @Override
    public boolean isTrackingAllowed() {
        return available;
    }

    /**
     * Scripts are reloaded only when either argument differs by reference from the previous call.
     * Passing the same array and SplitType again returns the cached scripts, while a new array
     * with equal contents reloads. splitType only serves as part of the key; loading uses the
     * paths and this class's loader.
     */
    public RequestResolverScript[] resolveScripts(String[] scriptPaths, SplitType splitType) {
        synchronized (JakartaServletLoaderContextImpl.class) {
            if (cachedUrls != scriptPaths || cachedSettings != splitType) {
                RequestResolverScript[] scripts = ServletProbe.loadScripts(scriptPaths, JakartaServletLoaderContextImpl.class.getClassLoader());
                cachedUrls = scriptPaths;
                cachedSettings = splitType;
                cachedScripts = scripts;
                return scripts;
            } else {
                return cachedScripts;
            }
        }
    }
}
