/*
 * Lets the agent's Netty HTTP/2 probe work with the copy of Netty that is shaded inside gRPC,
 * reaching every shaded type through reflection handles resolved once in the static initializer.
 * createFrameListener replaces a decoder's frame listener with a generated PayloadAccess wrapper
 * and, for server streams, stores that wrapper in a stream attribute that getFrameListener reads
 * back. attachDelegate routes a later listener through a wrapper that is already installed. The
 * header accessors read path, method, status and named headers, converting String names to
 * AsciiString for gRPC header maps. Accessors return null or a default when a handle is missing,
 * and report reflective failures to ProbeHandler.
 */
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

public class NettyHttp2LoaderContextImplGrpc implements ContextAccessor {
    public static final NettyHttp2LoaderContextImplGrpc INSTANCE = new NettyHttp2LoaderContextImplGrpc();

    /**
     * Name of the stream attribute that holds the server-side frame listener wrapper written by
     * setFrameListener.
     */
    private static final String FRAME_LISTENER_NAME = "__ejt_zendeno_frame_listener";

    private static final WrapperFactory wrapperFactory;
    private static final WrapperFactory clientWrapperFactory;
    private static final Field listenerField;
    private static final Method connectionMethod;
    private static final Method newKeyMethod;
    private static final Method isServerMethod;
    private static final Method streamMethod;
    private static final Method getPropertyMethod;
    private static final Method setPropertyMethod;
    private static final Object frameListenerKey;
    private static final Object idKey;
    private static final Method attrMethod;
    private static final Method pathMethod;
    private static final Method methodMethod;
    private static final Method statusMethod;
    private static final Method getHeaderMethod;
    private static final Constructor<?> asciiStringConstructor;
    /**
     * Cache used by loadScripts and guarded by the class lock; lastScriptNames is compared by
     * reference, not by content.
     */
    private static String[] lastScriptNames;
    private static RequestResolverScript[] cachedScripts;
    private static Object[] cachedArgs;

    static {
        // Lookups go into locals and are copied to the final fields only after the try, so each
        // final is assigned exactly once even when a lookup throws.
        WrapperFactory wrapperFactoryTemp = null;
        WrapperFactory clientWrapperFactoryTemp = null;
        Field listenerFieldTemp = null;
        Method connectionMethodTemp = null;
        Method newKeyMethodTemp = null;
        Method isServerMethodTemp = null;
        Method streamMethodTemp = null;
        Method getPropertyMethodTemp = null;
        Method setPropertyMethodTemp = null;
        Object frameListenerKeyTemp = null;
        Object idKeyTemp = null;
        Method attrMethodTemp = null;
        Method pathMethodTemp = null;
        Method methodMethodTemp = null;
        Method statusMethodTemp = null;
        Method getHeaderMethodTemp = null;
        Constructor asciiStringConstructorTemp = null;
        // All lookups share one try, so a failure stops at that step: handles resolved before it
        // keep their values and every later one stays null. As a result, wrapperFactory is
        // non-null only if every Method, Field and key above it resolved, and createFrameListener
        // depends on that.
        try {
            Class defaultHttp2ConnectionDecoderClass = Class.forName("io.grpc.netty.shaded.io.netty.handler.codec.http2.DefaultHttp2ConnectionDecoder");
            listenerFieldTemp = ReflectionUtil.makeAccessible(defaultHttp2ConnectionDecoderClass.getDeclaredField("listener"));
            connectionMethodTemp = defaultHttp2ConnectionDecoderClass.getMethod("connection");

            Class http2ConnectionClass = Class.forName("io.grpc.netty.shaded.io.netty.handler.codec.http2.Http2Connection");
            newKeyMethodTemp = http2ConnectionClass.getMethod("newKey");
            isServerMethodTemp = http2ConnectionClass.getMethod("isServer");
            streamMethodTemp = http2ConnectionClass.getMethod("stream", int.class);

            Class propertyKeyClass = Class.forName("io.grpc.netty.shaded.io.netty.handler.codec.http2.Http2Connection$PropertyKey");
            Class http2StreamClass = Class.forName("io.grpc.netty.shaded.io.netty.handler.codec.http2.Http2Stream");
            getPropertyMethodTemp = http2StreamClass.getMethod("getProperty", propertyKeyClass);
            setPropertyMethodTemp = http2StreamClass.getMethod("setProperty", propertyKeyClass, Object.class);

            Class attributeKeyClass = Class.forName("io.grpc.netty.shaded.io.netty.util.AttributeKey");
            // One attribute key holds the frame listener wrapper; the other is the key that
            // getAttributeReference(Object) uses for the id reference.
            frameListenerKeyTemp = NettyHelper.getAttributeKey(attributeKeyClass, FRAME_LISTENER_NAME);
            idKeyTemp = NettyHelper.getAttributeKey(attributeKeyClass, "__ejt_zendeno_id");

            Class http2HeadersClass = Class.forName("io.grpc.netty.shaded.io.netty.handler.codec.http2.Http2Headers");
            pathMethodTemp = http2HeadersClass.getMethod("path");
            methodMethodTemp = http2HeadersClass.getMethod("method");
            statusMethodTemp = http2HeadersClass.getMethod("status");
            getHeaderMethodTemp = http2HeadersClass.getMethod("get", Object.class);

            Class attributeMapClass = Class.forName("io.grpc.netty.shaded.io.netty.util.AttributeMap");
            // findMethod hands back a holder whose value may be null. Throwing here makes a
            // missing attr fail like the lookups above, which also skips the wrapper and
            // AsciiString steps after it.
            attrMethodTemp = ReflectionUtil.findMethod(attributeMapClass, "attr", attributeKeyClass).value;
            if (attrMethodTemp == null) {
                throw new RuntimeException("attr method not found");
            }

            Class listenerClass = Class.forName("io.grpc.netty.shaded.io.netty.handler.codec.http2.Http2FrameListener");
            // Wrappers are generated only when Http2FrameListener is an interface; otherwise both
            // factories stay null and createFrameListener does nothing.
            if (listenerClass.isInterface()) {
                // The server and client wrappers differ in the generated class name and the last
                // two field modes; the client wrapper is later created without a property key.
                wrapperFactoryTemp = WrapperGenerator.generate(listenerClass, "com/zendeno/agent/callee/NettyHttp2FrameListenerGrpc",
                        true, WrapperGenerator.FieldMode.FINAL, WrapperGenerator.FieldMode.MUTABLE, WrapperGenerator.FieldMode.FINAL, false);
                clientWrapperFactoryTemp = WrapperGenerator.generate(listenerClass, "com/zendeno/agent/callee/NettyHttp2FrameListenerClientGrpc",
                        true, WrapperGenerator.FieldMode.FINAL, WrapperGenerator.FieldMode.NONE, WrapperGenerator.FieldMode.NONE, false);
            }
            // Used to turn String header names into AsciiString keys for gRPC header maps.
            Class asciiStringClass = Class.forName("io.grpc.netty.shaded.io.netty.util.AsciiString");
            asciiStringConstructorTemp = asciiStringClass.getConstructor(CharSequence.class);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        listenerField = listenerFieldTemp;
        connectionMethod = connectionMethodTemp;
        newKeyMethod = newKeyMethodTemp;
        isServerMethod = isServerMethodTemp;
        streamMethod = streamMethodTemp;
        getPropertyMethod = getPropertyMethodTemp;
        setPropertyMethod = setPropertyMethodTemp;
        frameListenerKey = frameListenerKeyTemp;
        idKey = idKeyTemp;
        attrMethod = attrMethodTemp;
        pathMethod = pathMethodTemp;
        methodMethod = methodMethodTemp;
        statusMethod = statusMethodTemp;
        getHeaderMethod = getHeaderMethodTemp;
        clientWrapperFactory = clientWrapperFactoryTemp;
        wrapperFactory = wrapperFactoryTemp;
        asciiStringConstructor = asciiStringConstructorTemp;
    }

    @Override
    public void setData(PayloadAccess self, Object key, Object value) {
        try {
            if (setPropertyMethod != null) {
                // Calls Http2Stream.setProperty with the object passed as key as the receiver and
                // the wrapper's data as the property key; a missing handle makes this a no-op.
                setPropertyMethod.invoke(key, self.__ejt_getData(), value);
            }
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    @Override
    public Object getData(PayloadAccess self, Object key) {
        try {
            if (getPropertyMethod == null) {
                return null;
            }
            // Uses the same receiver and argument order as setData, so a value stored there is
            // read back with the same stream and wrapper.
            return getPropertyMethod.invoke(key, self.__ejt_getData());
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return null;
        }
    }

    @Override
    public CharSequence getPath(Object headers) {
        try {
            if (pathMethod == null) {
                return null;
            }
            // Returns the :path pseudo-header as the header map's own CharSequence; null when the
            // handle is missing or the call fails.
            return (CharSequence) pathMethod.invoke(headers, ReflectionUtil.NO_ARGS);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        return null;
    }

    @Override
    public String getMethod(Object headers) {
        try {
            if (methodMethod == null) {
                return "GET";
            }
            // Falls back to GET when the handle is missing, the :method value is null or the call
            // fails; otherwise the CharSequence becomes a String.
            Object method = methodMethod.invoke(headers, ReflectionUtil.NO_ARGS);
            return method == null ? "GET" : method.toString();
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        return "GET";
    }

    @Override
    public String getHeader(Object headers, Object[] args) {
        // Only gRPC header maps get an AsciiString name; other header maps receive the args as
        // passed.
        if (isGrpcHeaders(headers)) {
            Object[] cachedArgs = NettyHttp2LoaderContextImplGrpc.cachedArgs;
            if (cachedArgs != null && cachedArgs.length == 1 && cachedArgs[0] != null) {
                args = cachedArgs;
            } else {
                args = new Object[] {toAsciiString(args[0])};
                NettyHttp2LoaderContextImplGrpc.cachedArgs = args;
            }
        }
        return invokeGetHeader(headers, args);
    }

    @Override
    public String getHeaderConverted(Object headers, Object[] args) {
        if (isGrpcHeaders(headers)) {
            // The conversion is done in place, so the caller's array holds the AsciiString
            // afterwards.
            args[0] = toAsciiString(args[0]);
        }
        return invokeGetHeader(headers, args);
    }

    private Object toAsciiString(Object keyObject) {
        // Only String keys are converted; other CharSequences pass through, and if construction
        // fails the original String is returned. This is reached only after isGrpcHeaders has
        // confirmed the constructor is non-null.
        if (keyObject instanceof String) {
            try {
                keyObject = asciiStringConstructor.newInstance(keyObject);
            } catch (Exception e) {
                ProbeHandler.handleThrowable(e);
            }
        }
        return keyObject;
    }

    // gRPC header maps get their String keys converted to AsciiString
    private boolean isGrpcHeaders(Object headers) {
        return asciiStringConstructor != null && headers != null && headers.getClass().getName().contains("GrpcHttp2HeadersUtils");
    }

    private static String invokeGetHeader(Object headers, Object[] args) {
        try {
            if (getHeaderMethod == null) {
                return null;
            }
            // Http2Headers.get returns a CharSequence; toString gives callers a plain String, and
            // an absent header stays null.
            CharSequence headerValue = (CharSequence) getHeaderMethod.invoke(headers, args);
            return headerValue == null ? null : headerValue.toString();
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        return null;
    }

    @Override
    public CharSequence getStatus(Object headers) {
        try {
            if (statusMethod == null) {
                return null;
            }
            // Returns the :status pseudo-header; null when unresolved or on failure.
            return (CharSequence) statusMethod.invoke(headers, ReflectionUtil.NO_ARGS);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return null;
        }
    }

    @Override
    public Object getStream(PayloadAccess self, int streamId) {
        try {
            if (streamMethod == null) {
                return null;
            }
            // The wrapper's payload is the receiver for Http2Connection.stream(int); streamId is
            // boxed for the reflective call.
            return streamMethod.invoke(self.__ejt_getPayload(), streamId);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return null;
        }
    }

    @Override
    public AtomicReference getAttributeReference(Object stream) {
        // Reads the id attribute, while getFrameListenerReference reads the frame listener
        // attribute on the same stream.
        return getAttributeReference(stream, idKey);
    }

    private AtomicReference getFrameListenerReference(Object stream) {
        return getAttributeReference(stream, frameListenerKey);
    }

    private AtomicReference getAttributeReference(Object stream, Object key) {
        try {
            if (attrMethod == null) {
                return null;
            }
            // The Attribute returned by AttributeMap.attr is cast to AtomicReference so callers
            // can get and set it directly; null when attr is unresolved or the call fails.
            return (AtomicReference) attrMethod.invoke(stream, key);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return null;
        }
    }

    @Override
    public Object attachDelegate(Object decoder, Object fl) {
        // If the decoder's listener is already one of our wrappers, route the given listener through it
        try {
            // A listener that is already a wrapper skips this branch and is returned as is, so a
            // wrapper is never set as another wrapper's delegate here.
            if (decoder != null && listenerField != null && !(fl instanceof PayloadAccess)) {
                Object decoderListener = listenerField.get(decoder);
                if (decoderListener instanceof PayloadAccess) {
                    PayloadAccess wrapper = (PayloadAccess) decoderListener;
                    wrapper.__ejt_setDelegate(fl);
                    return wrapper;
                }
            }
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        // fl comes back unchanged when the decoder is null, the field is unresolved, the current
        // listener is not a wrapper, or reading fails.
        return fl;
    }

    @Override
    public void createFrameListener(Object stream, Object decoder, Object fl, boolean isServerStream) {
        if (wrapperFactory != null) {
            try {
                // connectionMethod, isServerMethod, newKeyMethod and listenerField are all
                // non-null whenever wrapperFactory is, because the static initializer resolves
                // them before it.
                Object connection = connectionMethod.invoke(decoder, ReflectionUtil.NO_ARGS);
                PayloadAccess wrapper;
                // Each server wrapper gets a fresh property key from newKey; client connections
                // get a wrapper with a null key.
                if (Boolean.TRUE.equals(isServerMethod.invoke(connection, ReflectionUtil.NO_ARGS))) {
                    Object key = newKeyMethod.invoke(connection, ReflectionUtil.NO_ARGS);
                    wrapper = wrapperFactory.create(fl, connection, key, 0);
                    // Only server streams record the wrapper in their frame listener attribute,
                    // which getFrameListener later reads.
                    if (isServerStream) {
                        setFrameListener(stream, wrapper);
                    }
                } else {
                    wrapper = clientWrapperFactory.create(fl, connection, null, 0);
                }
                // Writing the decoder's private listener field sends its later frames through the
                // wrapper. This is the last step, so if any earlier step fails the decoder keeps
                // its old listener.
                listenerField.set(decoder, wrapper);
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
            }
        }
    }

    @Override
    public void setFrameListener(Object stream, PayloadAccess wrapper) {
        // The flag is set on the wrapper even when the attribute cannot be reached, so it marks
        // every wrapper passed here, not only the ones stored.
        wrapper.__ejt_setData2(Boolean.TRUE);
        AtomicReference ref = getFrameListenerReference(stream);
        if (ref != null) {
            ref.set(wrapper);
        }
    }

    @Override
    public PayloadAccess getFrameListener(Object stream) {
        AtomicReference ref = getFrameListenerReference(stream);
        if (ref != null) {
            // Null when the attribute is unavailable or nothing has been stored for this stream
            // yet.
            return (PayloadAccess) ref.get();
        }
        return null;
    }

    @Override
    public HttpRequest createRequest(HttpRequestFactory factory, Object originalHandler, Object headers, String baseUri) {
        // The headers argument is not used; the factory receives this accessor, the original
        // handler and the base URI.
        return factory.create(this, originalHandler, baseUri);
    }

    @Override
    public Object getHeaders(Object value) {
        // Headers objects pass through unchanged for this transport.
        return value;
    }

    @Override
    public RequestResolverScript[] loadScripts(String[] requestResolverScripts) {
        // The class lock keeps lastScriptNames and cachedScripts updated together.
        synchronized (NettyHttp2LoaderContextImplGrpc.class) {
            // Arrays are compared by reference: an equal but distinct array triggers a reload,
            // while passing the same array again returns the cached scripts. A null array before
            // any load matches the initial null and returns the still-null cache.
            if (lastScriptNames != requestResolverScripts) {
                RequestResolverScript[] scripts = ServletProbe.loadScripts(requestResolverScripts, NettyHttp2LoaderContextImplGrpc.class.getClassLoader());
                lastScriptNames = requestResolverScripts;
                cachedScripts = scripts;
                return scripts;
            } else {
                return cachedScripts;
            }
        }
    }
}
