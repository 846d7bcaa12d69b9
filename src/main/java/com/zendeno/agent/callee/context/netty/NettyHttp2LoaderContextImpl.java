package com.zendeno.agent.callee.context.netty;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.netty.http.ContextAccessor;
import com.zendeno.agent.probe.netty.http.ResolverAccessor.HttpRequestFactory;
import com.zendeno.agent.probe.servlet.ServletProbe;
import com.zendeno.agent.probe.wrapper.PayloadAccess;
import com.zendeno.agent.probe.wrapper.WrapperFactory;
import com.zendeno.agent.probe.wrapper.WrapperGenerator;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.ReflectionUtil;
import com.zendeno.api.agent.HttpRequest;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

public class NettyHttp2LoaderContextImpl implements ContextAccessor {
    private static final String FRAME_LISTENER_KEY_NAME = "__ejt_zendeno_frame_listener";

    public static final NettyHttp2LoaderContextImpl INSTANCE = new NettyHttp2LoaderContextImpl();

    private static Object[] cachedArgs;

    private static final WrapperFactory serverProxyFactory;
    private static final WrapperFactory clientProxyFactory;

    private static final Field listenerField;
    private static final Method getConnectionMethod;
    private static final Method newKeyMethod;
    private static final Method isServerMethod;
    private static final Method streamMethod;
    private static final Method getPropertyMethod;
    private static final Method setPropertyMethod;

    private static final Object frameListenerKey;
    private static final Object dataKey;
    private static final Method attrMethod;

    private static final Method pathHeaderMethod;
    private static final Method methodHeaderMethod;
    private static final Method statusHeaderMethod;
    private static final Method getHeaderMethod;

    private static final Constructor<?> asciiStringConstructor;

    private static String[] cachedScriptKeys;
    private static RequestResolverScript[] cachedScripts;

    static {
        WrapperFactory serverFactory = null;
        WrapperFactory clientFactory = null;
        Field listener = null;
        Method connection = null;
        Method newKey = null;
        Method isServer = null;
        Method stream = null;
        Method getProperty = null;
        Method setProperty = null;
        Object frameListenerKeyObj = null;
        Object dataKeyObj = null;
        Method attr = null;
        Method path = null;
        Method method = null;
        Method status = null;
        Method get = null;
        Constructor<?> asciiString = null;
        try {
            Class<?> defaultHttp2ConnectionDecoderClass = Class.forName("io.netty.handler.codec.http2.DefaultHttp2ConnectionDecoder");
            listener = ReflectionUtil.makeAccessible(defaultHttp2ConnectionDecoderClass.getDeclaredField("listener"));
            connection = defaultHttp2ConnectionDecoderClass.getMethod("connection");

            Class<?> http2ConnectionClass = Class.forName("io.netty.handler.codec.http2.Http2Connection");
            newKey = http2ConnectionClass.getMethod("newKey");
            isServer = http2ConnectionClass.getMethod("isServer");
            stream = http2ConnectionClass.getMethod("stream", int.class);

            Class<?> propertyKeyClass = Class.forName("io.netty.handler.codec.http2.Http2Connection$PropertyKey");

            Class<?> http2StreamClass = Class.forName("io.netty.handler.codec.http2.Http2Stream");
            getProperty = http2StreamClass.getMethod("getProperty", propertyKeyClass);
            setProperty = http2StreamClass.getMethod("setProperty", propertyKeyClass, Object.class);

            Class<?> attributeKeyClass = Class.forName("io.netty.util.AttributeKey");
            frameListenerKeyObj = NettyHelper.getAttributeKey(attributeKeyClass, FRAME_LISTENER_KEY_NAME);
            dataKeyObj = NettyHelper.getAttributeKey(attributeKeyClass, NettyHelper.ID_KEY_NAME);

            Class<?> http2HeadersClass = Class.forName("io.netty.handler.codec.http2.Http2Headers");
            path = http2HeadersClass.getMethod("path");
            method = http2HeadersClass.getMethod("method");
            status = http2HeadersClass.getMethod("status");
            get = http2HeadersClass.getMethod("get", Object.class);

            attr = ReflectionUtil.findMethod(Class.forName("io.netty.util.AttributeMap"), "attr", attributeKeyClass).value;
            if (attr == null) {
                throw new RuntimeException("attr method not found");
            }

            Class<?> http2FrameListenerClass = Class.forName("io.netty.handler.codec.http2.Http2FrameListener");
            if (http2FrameListenerClass.isInterface()) {
                serverFactory = WrapperGenerator.generate(
                        http2FrameListenerClass,
                        "com/zendeno/agent/callee/NettyHttp2FrameListener",
                        true,
                        WrapperGenerator.FieldMode.FINAL,
                        WrapperGenerator.FieldMode.MUTABLE,
                        WrapperGenerator.FieldMode.FINAL,
                        false
                );
                clientFactory = WrapperGenerator.generate(
                        http2FrameListenerClass,
                        "com/zendeno/agent/callee/NettyHttp2FrameListenerClient",
                        true,
                        WrapperGenerator.FieldMode.FINAL,
                        WrapperGenerator.FieldMode.NONE,
                        WrapperGenerator.FieldMode.NONE,
                        false
                );
            }

            Class<?> asciiStringClass = Class.forName("io.netty.util.AsciiString");
            asciiString = asciiStringClass.getConstructor(CharSequence.class);
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }
        listenerField = listener;
        getConnectionMethod = connection;
        newKeyMethod = newKey;
        isServerMethod = isServer;
        streamMethod = stream;
        getPropertyMethod = getProperty;
        setPropertyMethod = setProperty;
        frameListenerKey = frameListenerKeyObj;
        dataKey = dataKeyObj;
        attrMethod = attr;
        pathHeaderMethod = path;
        methodHeaderMethod = method;
        statusHeaderMethod = status;
        getHeaderMethod = get;
        clientProxyFactory = clientFactory;
        serverProxyFactory = serverFactory;
        asciiStringConstructor = asciiString;
    }

    @Override
    public void setFrameListener(Object o, PayloadAccess v) {
        v.__ejt_setData2(true);
        AtomicReference atomicReference = getFrameListenerProperty(o);
        if (atomicReference != null) {
            atomicReference.set(v);
        }
    }

    @Override
    public Object getData(PayloadAccess listener, Object stream) {
        try {
            if (getPropertyMethod == null) {
                return null;
            }
            Object data = getPropertyMethod.invoke(stream, listener.__ejt_getData());
            return data;
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
            return null;
        }
    }

    @Override
    public void setData(PayloadAccess listener, Object stream, Object value) {
        try {
            if (setPropertyMethod != null) {
                setPropertyMethod.invoke(stream, listener.__ejt_getData(), value);
            }
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }
    }

    @Override
    public CharSequence getPath(Object headers) {
        try {
            if (pathHeaderMethod == null) {
                return null;
            }
            return (CharSequence) pathHeaderMethod.invoke(headers, ReflectionUtil.NO_ARGS);
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
            return null;
        }
    }

    @Override
    public String getMethod(Object headers) {
        try {
            if (methodHeaderMethod == null) {
                return "GET";
            }
            Object method = methodHeaderMethod.invoke(headers, ReflectionUtil.NO_ARGS);
            if (method == null) {
                return "GET";
            }
            return method.toString();
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
            return "GET";
        }
    }

    @Override
    public String getHeader(Object headers, Object[] args) {
        // gRPC headers need AsciiString keys; the converted argument array is cached
        if (isGrpcHeaders(headers)) {
            Object[] cachedArgs = NettyHttp2LoaderContextImpl.cachedArgs;
            if (cachedArgs == null || cachedArgs.length != 1 || cachedArgs[0] == null) {
                args = new Object[]{toAsciiString(args[0])};
                NettyHttp2LoaderContextImpl.cachedArgs = args;
            } else {
                args = cachedArgs;
            }
        }
        return invokeHeaderGet(headers, args);
    }

    @Override
    public String getHeaderConverted(Object headers, Object[] args) {
        if (isGrpcHeaders(headers)) {
            args[0] = toAsciiString(args[0]);
        }
        return invokeHeaderGet(headers, args);
    }

    private Object toAsciiString(Object arg) {
        if (arg instanceof String) {
            try {
                arg = asciiStringConstructor.newInstance(arg);
            } catch (Exception e) {
                ProbeHandler.handleThrowable(e);
            }
        }
        return arg;
    }

    private boolean isGrpcHeaders(Object headers) {
        return asciiStringConstructor != null && headers != null && headers.getClass().getName().contains("GrpcHttp2HeadersUtils");
    }

    private static String invokeHeaderGet(Object headers, Object[] args) {
        try {
            if (getHeaderMethod == null) {
                return null;
            }
            CharSequence value = (CharSequence) getHeaderMethod.invoke(headers, args);
            if (value == null) {
                return null;
            }
            return value.toString();
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
            return null;
        }
    }

    @Override
    public CharSequence getStatus(Object headers) {
        try {
            if (statusHeaderMethod == null) {
                return null;
            }
            return (CharSequence) statusHeaderMethod.invoke(headers, ReflectionUtil.NO_ARGS);
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
            return null;
        }
    }

    @Override
    public Object getStream(PayloadAccess frameListener, int streamId) {
        try {
            if (streamMethod == null) {
                return null;
            }
            Object payload = frameListener.__ejt_getPayload();
            return streamMethod.invoke(payload, streamId);
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
            return null;
        }
    }

    @Override
    public AtomicReference getAttributeReference(Object stream) {
        return getProperty(stream, dataKey);
    }

    private AtomicReference getFrameListenerProperty(Object stream) {
        return getProperty(stream, frameListenerKey);
    }

    private AtomicReference getProperty(Object stream, Object key) {
        try {
            if (attrMethod == null) {
                return null;
            }
            Object attribute = attrMethod.invoke(stream, key);
            return (AtomicReference) attribute;
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
            return null;
        }
    }

    @Override
    public Object attachDelegate(Object decoder, Object listener) {
        Object result = listener;
        try {
            if (decoder != null && listenerField != null) {
                if (!(listener instanceof PayloadAccess)) {
                    Object existingListener = listenerField.get(decoder);
                    if (existingListener instanceof PayloadAccess) {
                        PayloadAccess existingPayloadAccess = (PayloadAccess) existingListener;
                        existingPayloadAccess.__ejt_setDelegate(listener);

                        result = existingListener;
                    }
                }
            }
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }
        return result;
    }

    @Override
    public void createFrameListener(Object thisObj, Object defaultHttp2ConnectionDecoder, Object delegate, boolean isServer) {
        if (serverProxyFactory != null) {
            try {
                Object http2Connection = getConnectionMethod.invoke(defaultHttp2ConnectionDecoder, ReflectionUtil.NO_ARGS);
                PayloadAccess listener;
                if (Boolean.TRUE.equals(isServerMethod.invoke(http2Connection, ReflectionUtil.NO_ARGS))) {
                    Object key = newKeyMethod.invoke(http2Connection, ReflectionUtil.NO_ARGS);
                    listener = serverProxyFactory.create(delegate, http2Connection, key, 0);
                    if (isServer) {
                        setFrameListener(thisObj, listener);
                    }
                } else {
                    listener = clientProxyFactory.create(delegate, http2Connection, null, 0);
                }
                listenerField.set(defaultHttp2ConnectionDecoder, listener);
            } catch (Throwable e) {
                ProbeHandler.handleThrowable(e);
            }
        }
    }

    @Override
    public PayloadAccess getFrameListener(Object o) {
        AtomicReference atomicReference = getFrameListenerProperty(o);
        if (atomicReference != null) {
            return (PayloadAccess) atomicReference.get();
        }
        return null;
    }

    @Override
    public Object getHeaders(Object listener) {
        return listener;
    }

    @Override
    public RequestResolverScript[] loadScripts(String[] loadScriptKeys) {
        synchronized (NettyHttp2LoaderContextImpl.class) {
            if (cachedScriptKeys != loadScriptKeys) {
                RequestResolverScript[] loadScripts = ServletProbe.loadScripts(
                        loadScriptKeys, NettyHttp2LoaderContextImpl.class.getClassLoader()
                );
                cachedScriptKeys = loadScriptKeys;
                cachedScripts = loadScripts;
                return loadScripts;
            } else {
                return cachedScripts;
            }
        }
    }

    @Override
    public HttpRequest createRequest(
            HttpRequestFactory httpRequestFactory,
            Object object,
            Object accessor,
            String id
    ) {
        return httpRequestFactory.create(this, object, id);
    }
}
