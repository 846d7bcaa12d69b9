/*
 * Connects the agent to gRPC by reflection. It wraps client call listeners and server streams so
 * they carry a start key, and writes and reads that key as the ASCII metadata header "x-ejt-grpc".
 * It also builds request and response labels from the call's method descriptor, the channel
 * authority and Status. The static initializer resolves all classes, members and the header key
 * once for the shared INSTANCE. Each public method checks the handles it needs and otherwise
 * returns its input unchanged or null.
 */
package com.zendeno.agent.callee.context.rpc;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.grpc.GrpcAccessor;
import com.zendeno.agent.probe.wrapper.PayloadAccess;
import com.zendeno.agent.probe.wrapper.WrapperFactory;
import com.zendeno.agent.probe.wrapper.WrapperGenerator;
import com.zendeno.agent.util.ReflectionUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class GrpcContextImpl implements GrpcAccessor {

    public static final GrpcContextImpl INSTANCE = new GrpcContextImpl();
    private static final WrapperFactory clientListenerProbe;
    private static final WrapperFactory serverStreamProbe;
    private static final Constructor<?> metadataConstructor;
    private static final Method mergeMethod;
    private static final Method putMethod;
    private static final Method getMethod;
    private static final Method isOkMethod;
    private static final Method getDescriptionMethod;
    private static final Method getCodeMethod;
    private static final Object asciiKey;
    private static final Method getFullMethodNameMethod;
    private static final Field clientCallMethodField;
    private static final Field clientStreamProviderField;
    private static final Class<?> channelProviderClass;
    private static final Field providerOuterField;
    private static final Method authorityMethod;

    static {
        WrapperFactory clientListenerP = null;
        WrapperFactory serverStreamP = null;
        Constructor<?> mc = null;
        Method mm = null;
        Method pm = null;
        Method gm = null;
        Method iom = null;
        Method gdm = null;
        Method gcm = null;
        Object ak = null;
        Method fm = null;
        Field cmm = null;
        Field cspf = null;
        Class<?> cpc = null;
        Field posf = null;
        Method am = null;

        try {
            Class<?> clientCallListenerClass = Class.forName("io.grpc.ClientCall$Listener");
            clientListenerP = WrapperGenerator.generate(clientCallListenerClass,
                    "com/zendeno/agent/callee/GrpcClientCallListener",
                    true, WrapperGenerator.FieldMode.NONE, WrapperGenerator.FieldMode.NONE, WrapperGenerator.FieldMode.FINAL, true);

            Class<?> serverStreamClass = Class.forName("io.grpc.internal.ServerStream");
            serverStreamP = WrapperGenerator.generate(serverStreamClass,
                    "com/zendeno/agent/callee/GrpcServerStream",
                    true, WrapperGenerator.FieldMode.NONE, WrapperGenerator.FieldMode.NONE, WrapperGenerator.FieldMode.FINAL, true);

            Class<?> clientCallClass = Class.forName("io.grpc.internal.ClientCallImpl");

            cmm = ReflectionUtil.findDeclaredField(clientCallClass, "method").value;

            Class<?> channelClass = Class.forName("io.grpc.Channel");

            am = channelClass.getMethod("authority");

            // The call's provider field is looked up under two names: the stream-provider variant
            // first, then the transport-provider variant. This inner catch does not rethrow, so if
            // both fail the two throwables are reported and the outer lookups continue. The
            // provider handles may then be only partly set, which is why getRequestKey requires
            // all of them.
            try {
                cpc = Class.forName("io.grpc.internal.ManagedChannelImpl$ChannelStreamProvider");
                cspf = ReflectionUtil.findDeclaredField(clientCallClass, "clientStreamProvider").value;
                // this$0 is the synthetic field through which an inner class holds its enclosing
                // instance; here that instance is the channel whose authority becomes the request
                // key prefix.
                posf = ReflectionUtil.findDeclaredField(cpc, "this$0").value;
            }
            catch (Throwable e) {
                // fall back to the transport provider
                try {
                    cpc = Class.forName("io.grpc.internal.ManagedChannelImpl$ChannelTransportProvider");
                    cspf = ReflectionUtil.findDeclaredField(clientCallClass, "clientTransportProvider").value;
                    posf = ReflectionUtil.findDeclaredField(cpc, "this$0").value;
                }
                catch (Throwable e1) {
                    ProbeHandler.handleThrowable(e1);
                    ProbeHandler.handleThrowable(e);
                }
            }

            Class<?> methodDescriptorClass = Class.forName("io.grpc.MethodDescriptor");
            fm = methodDescriptorClass.getMethod("getFullMethodName");

            Class<?> metadataClass = Class.forName("io.grpc.Metadata");

            mc = metadataClass.getConstructor();
            mm = metadataClass.getMethod("merge", metadataClass);

            Class<?> metadataKeyClass = Class.forName("io.grpc.Metadata$Key");
            pm = metadataClass.getMethod("put", metadataKeyClass, Object.class);
            gm = metadataClass.getMethod("get", metadataKeyClass);

            Class<?> asciiMarshallerClass = Class.forName("io.grpc.Metadata$AsciiMarshaller");
            Method oem = metadataKeyClass.getMethod("of", String.class, asciiMarshallerClass);

            Object asciiMarshaller = metadataClass.getField("ASCII_STRING_MARSHALLER").get(null);

            // Builds the one Metadata.Key that getStartKey and attachRemoteString both use, so
            // reads and writes go through the same header.
            ak = oem.invoke(null, "x-ejt-grpc", asciiMarshaller);

            Class<?> statusClass = Class.forName("io.grpc.Status");
            iom = statusClass.getMethod("isOk");
            gdm = statusClass.getMethod("getDescription");
            gcm = statusClass.getMethod("getCode");
        }
        catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }

        clientListenerProbe = clientListenerP;
        serverStreamProbe = serverStreamP;
        metadataConstructor = mc;
        mergeMethod = mm;
        putMethod = pm;
        getMethod = gm;
        asciiKey = ak;
        isOkMethod = iom;
        getDescriptionMethod = gdm;
        getCodeMethod = gcm;
        getFullMethodNameMethod = fm;
        clientCallMethodField = cmm;
        clientStreamProviderField = cspf;
        channelProviderClass = cpc;
        providerOuterField = posf;
        authorityMethod = am;
    }

    /**
     * Wraps a ClientCall.Listener in the generated wrapper carrying startKey. The original
     * listener is returned when the factory was not built or create returns null.
     */
    public Object attachAsyncPayload(Object clientCallListener, Object startKey) {
        if (clientListenerProbe != null) {
            PayloadAccess payloadAccess = clientListenerProbe.create(clientCallListener, startKey, null, 1);
            if (payloadAccess != null)
                return payloadAccess;

        }

        return clientCallListener;
    }

    /**
     * Same as attachAsyncPayload, but for a server-side ServerStream.
     */
    public Object attachPayload(Object serverStream, Object startKey) {
        if (serverStreamProbe != null) {
            PayloadAccess payloadAccess = serverStreamProbe.create(serverStream, startKey, null, 1);
            if (payloadAccess != null)
                return payloadAccess;

        }

        return serverStream;
    }

    @Override
    public String getStartKey(Object metadata) {
        // An absent header gives null; any other value is turned into a String. A failed call
        // prints its stack trace instead of going through ProbeHandler, then returns null.
        if (getMethod != null && asciiKey != null) {
            try {
                Object o = getMethod.invoke(metadata, asciiKey);
                if (o == null)
                    return null;

                return String.valueOf(o);
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public Object attachRemoteString(Object metadata, String startKey) {
        // Builds a new Metadata, merges the incoming entries into it, then adds the start key, so
        // put is never called on the caller's object. A null metadata gives a Metadata holding
        // only the key. On failure the original metadata is returned, and the call proceeds
        // without the key.
        if (metadataConstructor != null && mergeMethod != null && putMethod != null && asciiKey != null) {
            try {
                Object newMetadata = metadataConstructor.newInstance();
                if (metadata != null)
                    mergeMethod.invoke(newMetadata, metadata);

                putMethod.invoke(newMetadata, asciiKey, startKey);
                return newMetadata;
            }
            catch (Throwable e) {
                ProbeHandler.handleThrowable(e);
                return metadata;
            }
        }

        return metadata;
    }

    @Override
    public String getRequestKey(Object clientCall) {
        // The authority is used only when the provider's class is exactly the resolved provider
        // class, not a subclass. Example: authority "orders:50051" and method "shop.Orders/Get"
        // give "orders:50051/shop.Orders/Get". An authority ending in "/" gets no second slash. A
        // null or empty authority gives just "shop.Orders/Get".
        if (clientCall == null || clientCallMethodField == null || getFullMethodNameMethod == null)
            return null;

        try {
            Object methodDescriptor = clientCallMethodField.get(clientCall);
            if (methodDescriptor == null)
                return null;

            String methodName = (String) getFullMethodNameMethod.invoke(methodDescriptor);
            String prefix = null;
            if (clientStreamProviderField != null && channelProviderClass != null && providerOuterField != null && authorityMethod != null) {
                Object wrapperProvider = clientStreamProviderField.get(clientCall);
                if (wrapperProvider != null && wrapperProvider.getClass() == channelProviderClass) {
                    Object channel = providerOuterField.get(wrapperProvider);
                    if (channel != null)
                        prefix = (String) authorityMethod.invoke(channel);
                }
            }
            if (prefix == null || prefix.length() == 0)
                return methodName;

            if (prefix.endsWith("/"))
                return prefix + methodName;

            return prefix + "/" + methodName;
        }
        catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
            return null;
        }
    }

    @Override
    public String getResponseKey(Object status) {
        // An OK status yields null, so successful calls get no response key. Example: NOT_FOUND
        // with description "no such id" gives "NOT_FOUND: no such id"; NOT_FOUND alone gives
        // "NOT_FOUND"; with neither code nor description the result is "UNKNOWN". A throwing
        // accessor is reported and also ends in null.
        if (isOkMethod != null && getDescriptionMethod != null && getCodeMethod != null) {
            try {
                if (Boolean.TRUE.equals(isOkMethod.invoke(status)))
                    return null;

                Object code = getCodeMethod.invoke(status);
                Object description = getDescriptionMethod.invoke(status);

                if (code == null && description == null)
                    return "UNKNOWN";

                if (description == null)
                    return String.valueOf(code);

                if (code == null)
                    return String.valueOf(description);

                return code + ": " + description;
            }
            catch (Throwable e) {
                ProbeHandler.handleThrowable(e);
            }
        }

        return null;
    }
}
