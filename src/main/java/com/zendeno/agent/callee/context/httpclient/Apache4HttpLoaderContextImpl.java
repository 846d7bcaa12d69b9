/*
 * Reaches into Apache HttpClient 4 and HttpAsyncClient objects purely through reflection. The
 * static block resolves each needed method and field once, in separate try blocks, so a class
 * missing from the running library version leaves only the handles that depend on it null. Each
 * hook method checks its handles before invoking them and turns a missing handle or a thrown error
 * into null, 0 or a no-op; unwrapArgument is the exception and lets factory errors propagate. All
 * state lives in the static handles, and the shared INSTANCE holds none of its own.
 */
package com.zendeno.agent.callee.context.httpclient;

import com.zendeno.agent.probe.apache.http.ApacheHttpHooks;
import com.zendeno.agent.probe.wrapper.WrapperFactory;
import com.zendeno.agent.probe.wrapper.WrapperGenerator;
import com.zendeno.agent.util.ReflectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Apache4HttpLoaderContextImpl implements ApacheHttpHooks {
    /**
     * Created before the static block below runs, which does no harm because construction reads
     * none of the handles and every method reads them at call time.
     */
    public static final Apache4HttpLoaderContextImpl INSTANCE = new Apache4HttpLoaderContextImpl();

    /**
     * Method handles resolved once in the static block; each stays null when its class or member
     * cannot be found, and the methods using it then fall back.
     */
    private static final Method setHeaderMethod;
    private static final Method getRequestLineMethod;
    private static final Method getMethodMethod;
    private static final Method getUriMethod;
    private static final Method getCurrentRequestMethod;
    private static final Method getStatusLineMethod;
    private static final Method getStatusCodeMethod;
    private static final Method getRouteMethod;
    private static final Method getInternalRouteMethod;
    private static final Method getTargetHostMethod;
    private static final Method getEntityMethod;
    private static final Method getResponseConsumerMethod;

    /**
     * Field handles for reading connHolder of the response proxy, managedConn of the connection
     * holder and of BasicManagedEntity, and responseConsumer of the exchange handler.
     */
    private static final Field connHolderField;
    private static final Field managedConnField;
    private static final Field entityManagedConnField;
    private static final Field responseConsumerField;

    /**
     * Null when HttpAsyncResponseConsumer is absent or wrapper generation fails, in which case
     * unwrapArgument returns null.
     */
    private static final WrapperFactory consumerProxyFactory;

    static {
        WrapperFactory wrapperFactory = null;
        try {
            // Throwable rather than Exception is caught, so linkage and class-loading errors from
            // an absent library also leave the handle null instead of failing this class's
            // initialization.
            wrapperFactory = WrapperGenerator.generate(Class.forName("org.apache.http.nio.protocol.HttpAsyncResponseConsumer"),
                "com/zendeno/agent/callee/ApacheHttpAsyncResponseConsumer", false, WrapperGenerator.FieldMode.MUTABLE, WrapperGenerator.FieldMode.NONE,
                WrapperGenerator.FieldMode.MUTABLE, true);
        } catch (Throwable ignored) {
        }
        consumerProxyFactory = wrapperFactory;

        Method setHeaderMethodRef = null;
        try {
            setHeaderMethodRef = ReflectionUtil
                .findMethod(Class.forName("org.apache.http.HttpMessage"),
                    "setHeader", String.class, String.class)
                .value;
        } catch (Throwable ignored) {
        }
        setHeaderMethod = setHeaderMethodRef;

        Field responseConnHolderField = null;
        try {
            // connHolder is looked up on HttpResponseProxy, and on ResponseProxyHandler only when
            // the first class cannot be loaded; if neither loads, the outer catch leaves
            // connHolderField null.
            Class<?> responseProxyClass;
            try {
                responseProxyClass = Class.forName("org.apache.http.impl.execchain.HttpResponseProxy");
            } catch (Throwable ignore) {
                responseProxyClass = Class.forName("org.apache.http.impl.execchain.ResponseProxyHandler");
            }
            responseConnHolderField = ReflectionUtil.findField(responseProxyClass, "connHolder").value;
        } catch (Throwable ignored) {
        }
        connHolderField = responseConnHolderField;

        Field connHolderConnField = null;
        try {
            connHolderConnField = ReflectionUtil
                .findField(Class.forName("org.apache.http.impl.execchain.ConnectionHolder"), "managedConn").value;
        } catch (Throwable ignored) {
        }
        managedConnField = connHolderConnField;

        Field entityConnField = null;
        try {
            entityConnField = ReflectionUtil
                .findField(Class.forName("org.apache.http.conn.BasicManagedEntity"), "managedConn").value;
        } catch (Throwable ignored) {
        }
        entityManagedConnField = entityConnField;

        Method getEntityMethodRef = null;
        Method getStatusLineMethodRef = null;
        // Both HttpResponse handles share one try, so an exception while looking up getEntity also
        // leaves getStatusLine unresolved.
        try {
            final Class<?> httpResponseClass = Class.forName("org.apache.http.HttpResponse");
            getEntityMethodRef = ReflectionUtil.findMethod(httpResponseClass, "getEntity").value;
            getStatusLineMethodRef = ReflectionUtil.findMethod(httpResponseClass, "getStatusLine").value;
        } catch (Throwable ignored) {
        }
        getEntityMethod = getEntityMethodRef;
        getStatusLineMethod = getStatusLineMethodRef;

        Method getStatusCodeMethNef = null;
        try {
            getStatusCodeMethNef = ReflectionUtil
                .findMethod(Class.forName("org.apache.http.StatusLine"), "getStatusCode")
                .value;
        } catch (Throwable ignored) {
        }
        getStatusCodeMethod = getStatusCodeMethNef;

        Method getRequestLineMethodRef = null;
        try {
            getRequestLineMethodRef = ReflectionUtil
                .findMethod(Class.forName("org.apache.http.HttpRequest"), "getRequestLine")
                .value;
        } catch (Throwable ignored) {
        }
        getRequestLineMethod = getRequestLineMethodRef;

        Method getUriMethodRef = null;
        Method getMethodMethodRef = null;
        try {
            final Class<?> requestLineClass = Class.forName("org.apache.http.RequestLine");
            getUriMethodRef = ReflectionUtil.findMethod(requestLineClass, "getUri").value;
            getMethodMethodRef = ReflectionUtil.findMethod(requestLineClass, "getMethod").value;
        } catch (Throwable ignored) {
        }
        getUriMethod = getUriMethodRef;
        getMethodMethod = getMethodMethodRef;

        Method getCurrentRequestMethodRef = null;
        Method getRouteMethodRef = null;
        // These two come from AbstractClientExchangeHandler and use findDeclaredMethod, as do the
        // two InternalState lookups further down.
        try {
            final Class<?> exchangeClass = Class.forName("org.apache.http.impl.nio.client.AbstractClientExchangeHandler");
            getCurrentRequestMethodRef = ReflectionUtil.findDeclaredMethod(exchangeClass, "getCurrentRequest").value;
            getRouteMethodRef = ReflectionUtil.findDeclaredMethod(exchangeClass, "getRoute").value;
        } catch (Throwable ignored) {
        }
        getCurrentRequestMethod = getCurrentRequestMethodRef;
        getRouteMethod = getRouteMethodRef;

        Method getTargetHostMethodRef = null;
        try {
            getTargetHostMethodRef = ReflectionUtil
                .findMethod(Class.forName("org.apache.http.conn.routing.RouteInfo"), "getTargetHost")
                .value;
        } catch (Throwable ignored) {
        }
        getTargetHostMethod = getTargetHostMethodRef;

        Method getInternalRouteMethodRef = null;
        Method getResponseConsumerMethodRef = null;
        try {
            final Class<?> internalStateClass = Class.forName("org.apache.http.impl.nio.client.InternalState");
            getInternalRouteMethodRef = ReflectionUtil.findDeclaredMethod(internalStateClass, "getRoute").value;
            getResponseConsumerMethodRef = ReflectionUtil.findDeclaredMethod(internalStateClass, "getResponseConsumer").value;
        } catch (Throwable ignored) {
        }
        getInternalRouteMethod = getInternalRouteMethodRef;
        getResponseConsumerMethod = getResponseConsumerMethodRef;

        Field responseConsumerFieldRef = null;
        try {
            responseConsumerFieldRef =
                ReflectionUtil.findField(Class.forName("org.apache.http.impl.nio.client.DefaultClientExchangeHandlerImpl"), "responseConsumer").value;
        } catch (Throwable ignored) {
        }
        responseConsumerField = responseConsumerFieldRef;
    }

    @Override
    public Object unwrapArgument(Object o) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        // Hands the argument to the consumer factory's create with null, null and 0 for the
        // remaining parameters; exceptions from create reach the caller.
        if (consumerProxyFactory == null) {
            return null;
        }
        return consumerProxyFactory.create(o, null, null, 0);
    }

    @Override
    public void setHeader(Object headers, String tag, String value) {
        if (setHeaderMethod == null) return;
        try {
            setHeaderMethod.invoke(headers, tag, value);
        } catch (Throwable ignore) {
        }
    }

    @Override
    public Object getRequest(Object statusLine) {
        // The argument is the target of getRequestLine, so an HttpRequest is expected; the
        // RequestLine returned is what getMethod and getRequestUri take as input.
        if (getRequestLineMethod == null) return null;
        try {
            return getRequestLineMethod.invoke(statusLine);
        } catch (Throwable ignore) {
            return null;
        }
    }

    @Override
    public String getMethod(Object request) {
        if (getMethodMethod == null) return null;
        try {
            // A non-String result would fail the cast, and the catch turns that into null like any
            // other failure.
            return (String) getMethodMethod.invoke(request);
        } catch (Throwable ignore) {
            return null;
        }
    }

    @Override
    public String getRequestUri(Object request) {
        if (getUriMethod == null) return null;
        try {
            return (String) getUriMethod.invoke(request);
        } catch (Throwable ignore) {
            return null;
        }
    }

    @Override
    public int getStatusCode(Object response) {
        // Two reflective steps, HttpResponse.getStatusLine then StatusLine.getStatusCode; 0 comes
        // back for a missing handle, a null status line, a non-Integer code or any throw, so a 404
        // response yields 404 and a response without a status line yields 0.
        if (getStatusLineMethod == null || getStatusCodeMethod == null) return 0;
        try {
            final Object statusLine = getStatusLineMethod.invoke(response, ReflectionUtil.NO_ARGS);
            if (statusLine == null) return 0;
            final Object statusCode = getStatusCodeMethod.invoke(statusLine);
            if (!(statusCode instanceof Integer)) {
                return 0;
            }
            return (Integer) statusCode;
        } catch (Throwable t) {
            return 0;
        }
    }

    @Override
    public Object getCurrentRequest(Object pipeline) {
        // The argument is an AbstractClientExchangeHandler; an access or argument failure is
        // reported as null.
        if (getCurrentRequestMethod == null) return null;
        try {
            return getCurrentRequestMethod.invoke(pipeline);
        } catch (Throwable ignore) {
            return null;
        }
    }

    @Override
    public Object getTarget(Object pipeline) {
        if (getRouteMethod == null) return null;
        try {
            // Gets the route from the exchange handler and passes it to toTargetHost, whose
            // reflective exceptions are caught here.
            return toTargetHost(getRouteMethod.invoke(pipeline));
        } catch (Throwable ignore) {
            return null;
        }
    }

    @Override
    public Object getStateTarget(Object internalState) {
        if (getInternalRouteMethod == null) return null;
        try {
            // Same as getTarget, but starts from an InternalState and uses its own getRoute
            // handle.
            return toTargetHost(getInternalRouteMethod.invoke(internalState));
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Shared by getTarget and getStateTarget: maps a RouteInfo to its target host, returns null
     * for a null route or a missing handle, and leaves exceptions to the caller's catch.
     */
    private Object toTargetHost(Object route) throws InvocationTargetException, IllegalAccessException {
        if (route == null || getTargetHostMethod == null) return null;
        return getTargetHostMethod.invoke(route, ReflectionUtil.NO_ARGS);
    }

    @Override
    public Object getResponseConsumer(Object connectionHandle) {
        // Reads the consumer through InternalState.getResponseConsumer, whereas
        // getHandlerResponseConsumer reads DefaultClientExchangeHandlerImpl's field directly.
        if (getResponseConsumerMethod == null) return null;
        try {
            return getResponseConsumerMethod.invoke(connectionHandle);
        } catch (Throwable ignore) {
            return null;
        }
    }

    @Override
    public Object getHandlerResponseConsumer(Object clientExchange) {
        if (responseConsumerField == null) return null;
        try {
            // Field.get on an object of an unrelated class throws IllegalArgumentException, which
            // the catch maps to null.
            return responseConsumerField.get(clientExchange);
        } catch (Throwable ignore) {
            return null;
        }
    }

    @Override
    public Object getProxyConnection(Object response) {
        // Follows response.connHolder.managedConn in two field reads; a response that isn't one of
        // the proxy classes makes the first read throw, and a null holder stops before the second
        // read.
        if (connHolderField == null || managedConnField == null) return null;
        try {
            final Object connHolder = connHolderField.get(response);
            if (connHolder == null) return null;
            return managedConnField.get(connHolder);
        } catch (Throwable ignore) {
            return null;
        }
    }

    @Override
    public Object getResponseConnection(Object connectionHandle) {
        // The argument is the target of HttpResponse.getEntity, after which the entity's
        // managedConn field is read.
        if (getEntityMethod == null || entityManagedConnField == null) return null;
        try {
            final Object entity = getEntityMethod.invoke(connectionHandle, ReflectionUtil.NO_ARGS);
            if (entity == null) return null;
            // The name comparison is exact, so any other entity class, including a subclass of
            // BasicManagedEntity, returns null here.
            if (!entity.getClass().getName().equals("org.apache.http.conn.BasicManagedEntity")) {
                return null;
            }
            return entityManagedConnField.get(entity);
        } catch (Throwable ignore) {
            return null;
        }
    }
}
