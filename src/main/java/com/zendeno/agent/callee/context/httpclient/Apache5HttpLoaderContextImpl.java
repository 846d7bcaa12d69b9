/*
 * Gives the agent reflective access to Apache HttpClient 5 and HttpCore 5 objects. The static
 * block loads the agent's request-wrapper class through the agent path, generates four wrapper
 * factories for the async consumer, producer, request channel and exchange handler interfaces, and
 * resolves request, response and execRuntime handles; each step is independent, and a failure
 * leaves only its own result null. The holderOf methods pass an object to the matching factory,
 * and the getters invoke one handle each, returning null or 0 when the handle is missing or the
 * call throws. getInvoker never returns null, since a pass-through mapper replaces a wrapper that
 * cannot be loaded.
 */
package com.zendeno.agent.callee.context.httpclient;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.apache.http.ApacheAccessor;
import com.zendeno.agent.probe.apache.http.ValueMapper;
import com.zendeno.agent.probe.classloading.ClassLoading;
import com.zendeno.agent.probe.wrapper.PayloadAccess;
import com.zendeno.agent.probe.wrapper.WrapperFactory;
import com.zendeno.agent.probe.wrapper.WrapperGenerator;
import com.zendeno.agent.util.ReflectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Apache5HttpLoaderContextImpl implements ApacheAccessor {
    private static final Method getPathMethod;
    private static final Method getUriMethod;
    private static final Method getMethodMethod;
    private static final Method getCodeMethod;
    private static final Field execRuntimeField;

    /**
     * Never null after initialization, because the fallback below takes over whenever loading or
     * construction fails.
     */
    private static final ValueMapper requestWrapper;

    private static final WrapperFactory responseConsumerFactory;
    private static final WrapperFactory requestProducerFactory;
    private static final WrapperFactory requestChannelFactory;
    private static final WrapperFactory exchangeHandlerFactory;

    /**
     * Declared after the field declarations but before the static block, so it is constructed
     * while every handle is still null; construction reads none of them.
     */
    public static final Apache5HttpLoaderContextImpl INSTANCE = new Apache5HttpLoaderContextImpl();

    static {
        ValueMapper wrapper = null;
        try {
            final ClassLoader cl = Apache5HttpLoaderContextImpl.class.getClassLoader();
            final String agentPath = Agent.getAgentPath();
            // The two other wrapper classes are loaded first, from the agent path into this
            // class's loader; only ApacheRequestWrapper is instantiated, through its public
            // no-argument constructor.
            ClassLoading.loadClass("com.zendeno.agent.callee.context.impl.httpclient.ConfigurableRequestWrapper", agentPath, cl);
            ClassLoading.loadClass("com.zendeno.agent.callee.context.impl.httpclient.CancellableRequestWrapper", agentPath, cl);
            final Class<?> requestWrapperClass = ClassLoading.loadClass("com.zendeno.agent.callee.context.impl.httpclient.ApacheRequestWrapper", agentPath, cl);
            // loadClass returning null, a constructor failure, or a class that isn't a ValueMapper
            // (a ClassCastException) all leave wrapper null for the fallback.
            if (requestWrapperClass != null) {
                wrapper = (ValueMapper) requestWrapperClass.getConstructor().newInstance();
            }
        } catch (Throwable ignored) {
        }
        if (wrapper == null) {
            wrapper = new UnsuccessfulRequestWrapper();
        }
        requestWrapper = wrapper;

        WrapperFactory wrapperFactory = null;
        try {
            wrapperFactory = WrapperGenerator.generate(Class.forName("org.apache.hc.core5.http.nio.AsyncResponseConsumer"),
                "com/zendeno/agent/callee/Apache5HttpAsyncResponseConsumer", false, WrapperGenerator.FieldMode.MUTABLE, WrapperGenerator.FieldMode.NONE,
                WrapperGenerator.FieldMode.MUTABLE, true);
        } catch (Throwable ignored) {
        }
        responseConsumerFactory = wrapperFactory;

        // Reset before each attempt; without it a failed generate would keep the previous factory,
        // which would then be stored in the next field, e.g. the consumer factory ending up as
        // requestProducerFactory.
        wrapperFactory = null;
        try {
            // This factory and the request-channel one pass NONE as the third field mode, where
            // the consumer and exchange-handler factories pass MUTABLE.
            wrapperFactory = WrapperGenerator.generate(Class.forName("org.apache.hc.core5.http.nio.AsyncRequestProducer"),
                "com/zendeno/agent/callee/Apache5HttpAsyncRequestProducer", false, WrapperGenerator.FieldMode.MUTABLE, WrapperGenerator.FieldMode.NONE,
                WrapperGenerator.FieldMode.NONE, true);
        } catch (Throwable ignored) {
        }
        requestProducerFactory = wrapperFactory;

        wrapperFactory = null;
        try {
            wrapperFactory = WrapperGenerator.generate(Class.forName("org.apache.hc.core5.http.nio.RequestChannel"),
                "com/zendeno/agent/callee/Apache5RequestChannel", false, WrapperGenerator.FieldMode.MUTABLE, WrapperGenerator.FieldMode.NONE,
                WrapperGenerator.FieldMode.NONE, true);
        } catch (Throwable ignored) {
        }
        requestChannelFactory = wrapperFactory;

        wrapperFactory = null;
        try {
            wrapperFactory = WrapperGenerator.generate(Class.forName("org.apache.hc.core5.http.nio.AsyncClientExchangeHandler"),
                "com/zendeno/agent/callee/Apache5Exchange", false, WrapperGenerator.FieldMode.MUTABLE, WrapperGenerator.FieldMode.NONE,
                WrapperGenerator.FieldMode.MUTABLE, true);
        } catch (Throwable ignored) {
        }
        exchangeHandlerFactory = wrapperFactory;

        Field execRuntimeFieldRef = null;
        try {
            // Read by getResponseKey from a CloseableHttpResponse.
            execRuntimeFieldRef = ReflectionUtil
                .findField(Class.forName("org.apache.hc.client5.http.impl.classic.CloseableHttpResponse"), "execRuntime").value;
        } catch (Throwable ignored) {
        }
        execRuntimeField = execRuntimeFieldRef;

        Method getPathMethodRef = null;
        Method getUriMethodRef = null;
        Method getMethodMethodRef = null;
        // All three request handles share one try, so an exception at getPath or getUri leaves the
        // later handles null as well.
        try {
            final Class<?> httpRequestClass = Class.forName("org.apache.hc.core5.http.HttpRequest");
            getPathMethodRef = ReflectionUtil.findMethod(httpRequestClass, "getPath").value;
            getUriMethodRef = ReflectionUtil.findMethod(httpRequestClass, "getUri").value;
            getMethodMethodRef = ReflectionUtil.findMethod(httpRequestClass, "getMethod").value;
        } catch (Throwable ignored) {
        }
        getPathMethod = getPathMethodRef;
        getUriMethod = getUriMethodRef;
        getMethodMethod = getMethodMethodRef;

        Method getCodeMethodRef = null;
        try {
            getCodeMethodRef = ReflectionUtil.findMethod(Class.forName("org.apache.hc.core5.http.HttpResponse"), "getCode").value;
        } catch (Throwable ignored) {
        }
        getCodeMethod = getCodeMethodRef;
    }

    /**
     * Fallback used when the agent's wrapper cannot be loaded or built: it ignores the tag and tag
     * value and returns the value unchanged.
     */
    private static class UnsuccessfulRequestWrapper implements ValueMapper {
        @Override
        public Object mapValue(Object value, String tag, String tagValue) {
            return value;
        }
    }

    @Override
    public ValueMapper getInvoker() {
        return requestWrapper;
    }

    @Override
    public PayloadAccess holderOfClient(
        Object client) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        // Each holderOf method follows this pattern: null without a factory, otherwise create with
        // null, null and 0 for the extra parameters, with exceptions from create thrown to the
        // caller.
        if (responseConsumerFactory == null) {
            return null;
        }
        return responseConsumerFactory.create(client, null, null, 0);
    }

    @Override
    public PayloadAccess holderOfSource(Object producer) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        if (requestProducerFactory == null) {
            return null;
        }
        return requestProducerFactory.create(producer, null, null, 0);
    }

    @Override
    public PayloadAccess holderOfResult(Object channel) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        if (requestChannelFactory == null) {
            return null;
        }
        return requestChannelFactory.create(channel, null, null, 0);
    }

    @Override
    public PayloadAccess holderOfRequest(Object handler) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        if (exchangeHandlerFactory == null) {
            return null;
        }
        return exchangeHandlerFactory.create(handler, null, null, 0);
    }

    @Override
    public Object getResponseKey(Object response) {
        if (execRuntimeField == null) return null;
        try {
            // Any response type without the execRuntime field makes get throw, which yields null.
            return execRuntimeField.get(response);
        } catch (Throwable ignore) {
            return null;
        }
    }

    @Override
    public Object getRequestUri(Object request) {
        if (getPathMethod == null) return null;
        try {
            // Returns HttpRequest.getPath, the request path, whereas getRequestTarget below
            // returns the result of getUri.
            return getPathMethod.invoke(request, ReflectionUtil.NO_ARGS);
        } catch (Throwable ignore) {
            return null;
        }
    }

    @Override
    public Object getRequestTarget(Object request) {
        if (getUriMethod == null) return null;
        try {
            return getUriMethod.invoke(request, ReflectionUtil.NO_ARGS);
        } catch (Throwable ignore) {
            return null;
        }
    }

    @Override
    public String getEventName(Object request) {
        if (getMethodMethod == null) return null;
        try {
            // The HTTP method name from HttpRequest.getMethod; a non-String result fails the cast
            // and gives null.
            return (String) getMethodMethod.invoke(request, ReflectionUtil.NO_ARGS);
        } catch (Throwable ignore) {
            return null;
        }
    }

    @Override
    public int getStatusCode(Object response) {
        if (getCodeMethod == null) return 0;
        try {
            // HttpResponse.getCode, so a 200 response returns 200; a non-Integer result, a missing
            // handle or any throw gives 0.
            final Object code = getCodeMethod.invoke(response, ReflectionUtil.NO_ARGS);
            if (!(code instanceof Integer)) {
                return 0;
            }
            return (Integer) code;
        } catch (Throwable ignore) {
            return 0;
        }
    }
}
