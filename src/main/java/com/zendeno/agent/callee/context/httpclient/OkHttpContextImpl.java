/*
 * Gives the agent reflective access to OkHttp 3: it wraps a call's EventListener, reads a
 * request's URL and method and a response's code, and builds headers carrying the agent's remote
 * tag string. The static block resolves the public EventListener class, a wrapper factory
 * generated for it, and the Request, Response, Headers and HTTP/2 Header handles, each left null
 * when missing. Listener installation is done by the nested Pre44 class, whose field handles
 * resolve only on first use and which picks between a Transmitter field and RealCall's own field.
 * Most methods fall back to null or to their input on a missing handle or a throw, while
 * detachEvent lets factory exceptions propagate.
 */
package com.zendeno.agent.callee.context.httpclient;

import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.apache.http.HttpRequestProbe;
import com.zendeno.agent.probe.apache.http.OkHttp3ListenerHook;
import com.zendeno.agent.probe.wrapper.WrapperFactory;
import com.zendeno.agent.probe.wrapper.WrapperGenerator;
import com.zendeno.agent.util.ReflectionUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class OkHttpContextImpl implements OkHttp3ListenerHook {
    /**
     * Null when okhttp3.EventListener is absent or not public; a null here also disables the
     * wrapper factory and listener installation.
     */
    private static final Class<?> eventListenerClass;

    private static final WrapperFactory eventListenerCreator;

    private static final Method requestUrlMethod;
    private static final Method requestMethodMethod;
    private static final Method responseCodeMethod;
    private static final Method headersNewBuilderMethod;
    private static final Method headerBuilderAddMethod;
    private static final Method headerBuilderBuildMethod;
    private static final Constructor<?> http2HeaderConstructor;

    public static final OkHttpContextImpl INSTANCE = new OkHttpContextImpl();

    static {
        Class<?> eventListenerClassRef = null;
        try {
            eventListenerClassRef = Class.forName("okhttp3.EventListener");
            if (!Modifier.isPublic(eventListenerClassRef.getModifiers())) {
                eventListenerClassRef = null;
            }
        } catch (Throwable ignored) {
        }
        eventListenerClass = eventListenerClassRef;

        WrapperFactory eventListenerCreatorRef = null;
        // Generation is tried only for a usable EventListener class, and the factory stays null
        // otherwise.
        if (eventListenerClass != null) {
            try {
                eventListenerCreatorRef = WrapperGenerator.generate(
                    eventListenerClass, "com/zendeno/agent/callee/OkHttp3EventListener", false, WrapperGenerator.FieldMode.MUTABLE, WrapperGenerator.FieldMode.NONE,
                    WrapperGenerator.FieldMode.MUTABLE, true);
            } catch (Throwable ignored) {
            }
        }
        eventListenerCreator = eventListenerCreatorRef;

        Method requestUrlMethodRef = null;
        Method requestMethodMethodRef = null;
        try {
            final Class<?> callClass = Class.forName("okhttp3.Request");
            requestUrlMethodRef = ReflectionUtil.findMethod(callClass, "url").value;
            requestMethodMethodRef = ReflectionUtil.findMethod(callClass, "method").value;
        } catch (Throwable ignored) {
        }
        requestUrlMethod = requestUrlMethodRef;
        requestMethodMethod = requestMethodMethodRef;

        Method responseCodeMethodRef = null;
        try {
            final Class<?> callClass = Class.forName("okhttp3.Response");
            responseCodeMethodRef = ReflectionUtil.findMethod(callClass, "code").value;
        } catch (Throwable ignored) {
        }
        responseCodeMethod = responseCodeMethodRef;

        Constructor<?> http2HeaderConstructorRef = null;
        try {
            // HTTP/2 Header constructor taking a name and a value, used by createListenerFor.
            http2HeaderConstructorRef = ReflectionUtil
                .findConstructor(Class.forName("okhttp3.internal.http2.Header"), String.class, String.class)
                .value;
        } catch (Throwable ignored) {
        }
        http2HeaderConstructor = http2HeaderConstructorRef;

        Method headersNewBuilderMethodRef = null;
        try {
            headersNewBuilderMethodRef = ReflectionUtil
                .findMethod(Class.forName("okhttp3.Headers"), "newBuilder")
                .value;
        } catch (Throwable ignored) {
        }
        headersNewBuilderMethod = headersNewBuilderMethodRef;

        Method headersBuilderAddMethodRef = null;
        Method headersBuilderBuildMethodRef = null;
        try {
            final Class<?> builderClass = Class.forName("okhttp3.Headers$Builder");
            headersBuilderAddMethodRef = ReflectionUtil.findMethod(builderClass, "add", String.class, String.class).value;
            headersBuilderBuildMethodRef = ReflectionUtil.findMethod(builderClass, "build").value;
        } catch (Throwable ignored) {
        }
        headerBuilderAddMethod = headersBuilderAddMethodRef;
        headerBuilderBuildMethod = headersBuilderBuildMethodRef;
    }

    @Override
    public void attachEvent(Object call, HttpRequestProbe.RequestInfo requestInfo, String tag) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        // The first call initializes Pre44, so its RealCall and Transmitter lookups happen then
        // and not when this class loads.
        Pre44.installListener(call, requestInfo, tag);
    }

    @Override
    public Object detachEvent(Object client, HttpRequestProbe.RequestInfo requestInfo, String tag) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        // Without a factory the client comes back unchanged; otherwise it is wrapped together with
        // requestInfo and tag.
        if (eventListenerCreator == null) return client;
        return eventListenerCreator.create(client, requestInfo, tag, 0);
    }

    @Override
    public Object getListener(Object request) {
        // Invokes Request.url() on the argument and returns the resulting HttpUrl as an Object.
        if (requestUrlMethod == null) return null;
        try {
            return requestUrlMethod.invoke(request, ReflectionUtil.NO_ARGS);
        } catch (Throwable ignore) {
            return null;
        }
    }

    @Override
    public Object getCall(Object request) {
        // Invokes Request.method(), the HTTP verb such as GET.
        if (requestMethodMethod == null) return null;
        try {
            return requestMethodMethod.invoke(request, ReflectionUtil.NO_ARGS);
        } catch (Throwable ignore) {
            return null;
        }
    }

    @Override
    public Object getOriginalCall(Object response) {
        // Invokes Response.code() and returns it boxed, e.g. 200, or null when it cannot.
        if (responseCodeMethod == null) return null;
        try {
            return responseCodeMethod.invoke(response, ReflectionUtil.NO_ARGS);
        } catch (Throwable ignore) {
            return null;
        }
    }

    @Override
    public Object createListener(Object oldListener, String tag, CallSite remoteTag) {
        // Treats oldListener as an okhttp3.Headers: opens a builder from it, appends tag with the
        // agent's remote string and builds a new Headers; the input is returned when a handle is
        // missing, a step yields null, or anything throws, including a null remoteTag.
        if (headersNewBuilderMethod == null || headerBuilderAddMethod == null || headerBuilderBuildMethod == null) return oldListener;
        try {
            final Object builder = headersNewBuilderMethod.invoke(oldListener, ReflectionUtil.NO_ARGS);
            if (builder == null) return oldListener;
            headerBuilderAddMethod.invoke(builder, tag, remoteTag.getRemoteStringInAgent());
            final Object newListener = headerBuilderBuildMethod.invoke(builder, ReflectionUtil.NO_ARGS);
            if (newListener == null) return oldListener;
            return newListener;
        } catch (Throwable ignore) {
        }
        return oldListener;
    }

    @Override
    public Object createListenerFor(String tag, CallSite remoteTag) {
        if (http2HeaderConstructor == null) return null;
        try {
            // Builds one HTTP/2 header from tag and the remote string; a null remoteTag or a
            // constructor failure returns null.
            return http2HeaderConstructor.newInstance(tag, remoteTag.getRemoteStringInAgent());
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * When RealCall has a transmitter field, the listener is read from and written back to the
     * Transmitter; otherwise RealCall's own eventListener field is used.
     */
    static class Pre44 {
        private static final Field transmitterListenerField;

        private static final Field transmitterField;

        private static final Field callListenerField;

        static {
            Field transmitterFieldRef = null;
            Field callEventListenerFieldRef = null;
            // Both RealCall fields share one try, so an exception while looking up transmitter
            // leaves eventListener unresolved too.
            try {
                final Class<?> realCallClass = Class.forName("okhttp3.RealCall");
                transmitterFieldRef = ReflectionUtil.findField(realCallClass, "transmitter").value;
                callEventListenerFieldRef = ReflectionUtil.findField(realCallClass, "eventListener").value;
            } catch (Throwable ignored) {
            }
            transmitterField = transmitterFieldRef;
            callListenerField = callEventListenerFieldRef;

            Field transmitterEventListenerFieldRef = null;
            try {
                final Class<?> transmitterClass = Class.forName("okhttp3.internal.connection.Transmitter");
                transmitterEventListenerFieldRef = ReflectionUtil.findField(transmitterClass, "eventListener").value;
            } catch (Throwable ignored) {
            }
            transmitterListenerField = transmitterEventListenerFieldRef;
        }

        public static void installListener(
            Object call, HttpRequestProbe.RequestInfo requestInfo, String tag) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
            if (eventListenerClass == null || eventListenerCreator == null) return;
            // Everything below sits in a catch-all, so a failed read, set or wrapper creation
            // leaves the call's listener as it was, and the declared checked exceptions never
            // escape.
            try {
                // The presence of the transmitter field decides the path; if it exists but
                // Transmitter.eventListener wasn't found, nothing is installed and the RealCall
                // field isn't tried.
                if (transmitterField != null) {
                    if (transmitterListenerField == null) return;
                    final Object transmitter = transmitterField.get(call);
                    if (transmitter == null) return;
                    final Object eventListener = transmitterListenerField.get(transmitter);
                    if (eventListener == null) return;
                    // The existing listener is handed to the factory with requestInfo and tag, and
                    // the wrapper it returns replaces it on the transmitter.
                    transmitterListenerField.set(
                        transmitter, eventListenerCreator.create(eventListener, requestInfo, tag, 0));
                } else {
                    if (callListenerField == null) return;
                    final Object eventListener = callListenerField.get(call);
                    if (eventListener == null) return;
                    // Same replacement as above, done on RealCall's own field; a call with no
                    // listener is left untouched.
                    callListenerField.set(call, eventListenerCreator.create(eventListener, requestInfo, tag, 0));
                }
            } catch (Throwable ignore) {
            }
        }
    }
}
