/*
 * Reads the HTTP method, path, query and headers from a Jetty org.eclipse.jetty.server.Request
 * through reflection. There is no single availability flag: each reader checks the Method it
 * needs, so lookups that succeeded before a failure stay usable. Path and query are read from the
 * request's HttpURI, and headers from its HttpFields. Every reader swallows failures and returns
 * null, or an empty string for the method. Scripts are reported as unsupported, but resolveScripts
 * still keeps a class-wide cache.
 */
package com.zendeno.agent.callee.context.web;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.servlet.RequestAccessor;
import com.zendeno.agent.probe.servlet.ServletProbe;
import com.zendeno.agent.probe.servlet.SplitType;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.ReflectionUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JettyLoaderContextImpl implements RequestAccessor {

    public final static JettyLoaderContextImpl INSTANCE = new JettyLoaderContextImpl();

    private final static Method requestMethodMethod;
    private final static Method requestHeadersMethod;

    private final static Method getHttpUriMethod;
    private final static Method uriQueryMethod;
    private final static Method uriPathMethod;
    private final static Method headerGetMethod;

    /**
     * Cache key and value for resolveScripts, shared across all callers and touched only under the
     * class lock.
     */
    private static String[] cachedUrls;
    private static SplitType cachedSettings;
    private static RequestResolverScript[] cachedScripts;

    static {
        Method requestMethodMethodLocal = null;
        Method requestHeadersMethodLocal = null;

        Method getHttpUriMethodLocal = null;
        Method uriQueryMethodLocal = null;
        Method uriPathMethodLocal = null;
        Method headerGetMethodLocal = null;
        // The lookups run in order, so a throw leaves that Method and every later one null. For
        // example, if HttpFields cannot be loaded, the method, path and query readers still work
        // but header reads return null.
        try {
            Class requestClass = Class.forName("org.eclipse.jetty.server.Request");
            requestMethodMethodLocal = ReflectionUtil.findMethod(requestClass, "getMethod").value;
            requestHeadersMethodLocal = ReflectionUtil.findMethod(requestClass, "getHeaders").value;

            getHttpUriMethodLocal = ReflectionUtil.findMethod(requestClass, "getHttpURI").value;

            Class httpUriClass = Class.forName("org.eclipse.jetty.http.HttpURI");
            uriQueryMethodLocal = ReflectionUtil.findMethod(httpUriClass, "getQuery").value;
            uriPathMethodLocal = ReflectionUtil.findMethod(httpUriClass, "getPath").value;

            Class httpFieldsClass = Class.forName("org.eclipse.jetty.http.HttpFields");
            headerGetMethodLocal = ReflectionUtil.findMethod(httpFieldsClass, "get", String.class).value;
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        requestMethodMethod = requestMethodMethodLocal;
        requestHeadersMethod = requestHeadersMethodLocal;
        getHttpUriMethod = getHttpUriMethodLocal;
        uriQueryMethod = uriQueryMethodLocal;
        uriPathMethod = uriPathMethodLocal;
        headerGetMethod = headerGetMethodLocal;
    }

    public String getMethod(Object request) {
        if (requestMethodMethod != null) {
            try {
                // A null verb is mapped to "", so this method returns a non-null string on every
                // path.
                String method = (String) requestMethodMethod.invoke(request);
                return method == null ? "" : method;
            } catch (Throwable t) {
                // ignore
            }
        }
        return "";
    }

    /**
     * Tells callers that this accessor offers no script support.
     */
    public boolean supportsScripts() {
        return false;
    }

    public boolean isJakarta() {
        return false;
    }

    /**
     * Shared by the path and query readers. Invocation exceptions propagate to them, where they
     * are caught.
     */
    private Object getHttpUri(Object request) throws InvocationTargetException, IllegalAccessException {
        if (getHttpUriMethod != null) {
            return getHttpUriMethod.invoke(request);
        }
        return null;
    }

    public String getQueryString(Object request) {
        if (uriQueryMethod != null) {
            try {
                Object httpUri = getHttpUri(request);
                // A request without an HttpURI yields null instead of a failed invoke.
                if (httpUri == null) {
                    return null;
                }
                return (String) uriQueryMethod.invoke(httpUri);
            } catch (Throwable t) {
                // ignore
            }
        }
        return null;
    }

    public String getRequestURI(Object request) {
        if (uriPathMethod != null) {
            try {
                Object httpUri = getHttpUri(request);
                if (httpUri == null) {
                    return null;
                }
                return (String) uriPathMethod.invoke(httpUri);
            } catch (Throwable t) {
                // ignore
            }
        }
        return null;
    }

    /**
     * Only getHeaders is checked here. If HttpFields.get was not resolved, the invoke throws and
     * the catch returns null. The array becomes the argument list of get, so it must hold one
     * String name.
     */
    public String getHeaderValues(Object request, Object[] header) {
        if (requestHeadersMethod != null) {
            try {
                Object httpFields = requestHeadersMethod.invoke(request);
                if (httpFields == null) {
                    return null;
                }
                return (String) headerGetMethod.invoke(httpFields, header);
            } catch (Throwable t) {
                // ignore
            }
        }
        return null;
    }

    /**
     * The header is read in two steps, getHeaders and then HttpFields.get(name). A null HttpFields
     * or any failure yields null.
     */
    public String getHeader(Object request, String headerName) {
        if (requestHeadersMethod != null) {
            try {
                Object httpFields = requestHeadersMethod.invoke(request);
                if (httpFields == null) {
                    return null;
                }
                return (String) headerGetMethod.invoke(httpFields, headerName);
            } catch (Throwable t) {
                // ignore
            }
        }
        return null;
    }

    /**
     * Uses a reference-identity cache keyed by the last paths array and SplitType, and loads with
     * this class's loader. A new but equal array triggers a reload. The class lock guards the
     * cache because its fields are static.
     */
    public RequestResolverScript[] resolveScripts(String[] scriptPaths, SplitType splitType) {
        synchronized (JettyLoaderContextImpl.class) {
            if (cachedUrls != scriptPaths || cachedSettings != splitType) {
                RequestResolverScript[] scripts = ServletProbe.loadScripts(scriptPaths, JettyLoaderContextImpl.class.getClassLoader());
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
