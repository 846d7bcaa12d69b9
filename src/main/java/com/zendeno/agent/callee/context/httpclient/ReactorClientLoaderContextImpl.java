/*
 * Resolves reflective handles on Reactor Netty's HTTP client configuration and response types and
 * on Netty's status and header types once, when the class loads. It exposes them through
 * ResponseAccessor, so the probe can read request details, swap lifecycle callbacks and add a
 * header without compiling against those libraries. getContext turns a connector into its
 * configuration object, which most other methods then receive as their argument. Every accessor
 * falls back to a fixed value (null, false, 0, "GET" or "/") when a handle is missing or a call
 * throws. When a call throws, it first passes the throwable to ProbeHandler.handleThrowable.
 */
package com.zendeno.agent.callee.context.httpclient;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.apache.http.ResponseAccessor;
import com.zendeno.agent.util.ReflectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class ReactorClientLoaderContextImpl implements ResponseAccessor {

    /**
     * Shared instance; the class keeps only static handles, so one instance serves every caller.
     */
    public static final ReactorClientLoaderContextImpl INSTANCE = new ReactorClientLoaderContextImpl();

    /**
     * Handle on HttpClientConnect.configuration(), used by getContext to reach the configuration
     * object.
     */
    private static final Method configMethod;

    /**
     * Handles on HttpClientConfig fields; each accessor below reads or writes exactly one of
     * these.
     */
    private static final Field deferredConfField;
    private static final Field uriField;
    private static final Field uriStringField;
    private static final Field baseUrlField;
    private static final Field methodField;
    private static final Field headersField;
    private static final Field onResponseField;
    private static final Field onResponseErrorField;
    private static final Field onRequestErrorField;
    private static final Field onRequestField;
    private static final Field onDisconnectedField;
    private static final Method resourceUrlMethod;
    private static final Method statusMethod;
    private static final Method statusCodeMethod;
    private static final Method copyHeadersMethod;
    private static final Method setHeaderMethod;

    // Members are looked up reflectively; any that cannot be resolved stay null.
    static {
        // Temporaries let each static final be assigned exactly once after the try, even when a
        // lookup fails partway through.
        Method configMethodTmp = null;
        Field deferredConfTmp = null;
        Field uriTmp = null;
        Field uriStringTmp = null;
        Field baseUrlTmp = null;
        Field methodTmp = null;
        Field headersTmp = null;
        Field onResponseTmp = null;
        Field onResponseErrorTmp = null;
        Field onRequestErrorTmp = null;
        Field onRequestTmp = null;
        Field onDisconnectedTmp = null;
        Method resourceUrlTmp = null;
        Method statusTmp = null;
        Method statusCodeTmp = null;
        Method copyHeadersTmp = null;
        Method setHeaderTmp = null;
        // Lookups run in order inside one try, so the first failure skips every later lookup. For
        // example, if HttpClientConfig cannot be loaded, configMethod may still be set while all
        // the field and method handles after it stay null.
        try {
            configMethodTmp = ReflectionUtil.findMethod(Class.forName("reactor.netty.http.client.HttpClientConnect"), "configuration", new Class[0]).value;
            Class httpConfigClass = Class.forName("reactor.netty.http.client.HttpClientConfig");
            deferredConfTmp = ReflectionUtil.findField(httpConfigClass, "deferredConf").value;
            uriTmp = ReflectionUtil.findField(httpConfigClass, "uri").value;
            uriStringTmp = ReflectionUtil.findField(httpConfigClass, "uriStr").value;
            baseUrlTmp = ReflectionUtil.findField(httpConfigClass, "baseUrl").value;
            methodTmp = ReflectionUtil.findField(httpConfigClass, "method").value;
            headersTmp = ReflectionUtil.findField(httpConfigClass, "headers").value;
            onResponseTmp = ReflectionUtil.findField(httpConfigClass, "doOnResponse").value;
            onResponseErrorTmp = ReflectionUtil.findField(httpConfigClass, "doOnResponseError").value;
            onRequestErrorTmp = ReflectionUtil.findField(httpConfigClass, "doOnRequestError").value;
            onRequestTmp = ReflectionUtil.findField(httpConfigClass, "doOnRequest").value;
            // doOnDisconnected is declared on the transport-level ClientTransportConfig, not on
            // HttpClientConfig.
            onDisconnectedTmp = ReflectionUtil.findField(Class.forName("reactor.netty.transport.ClientTransportConfig"), "doOnDisconnected").value;
            resourceUrlTmp = ReflectionUtil.findMethod(Class.forName("reactor.netty.http.client.HttpClientInfos"), "resourceUrl", new Class[0]).value;
            statusTmp = ReflectionUtil.findMethod(Class.forName("reactor.netty.http.client.HttpClientResponse"), "status", new Class[0]).value;
            statusCodeTmp = ReflectionUtil.findMethod(Class.forName("io.netty.handler.codec.http.HttpResponseStatus"), "code", new Class[0]).value;
            Class headersClass = Class.forName("io.netty.handler.codec.http.HttpHeaders");
            copyHeadersTmp = ReflectionUtil.findMethod(headersClass, "copy", new Class[0]).value;
            // The parameter types must match set(String, Object) exactly or the lookup finds
            // nothing.
            setHeaderTmp = ReflectionUtil.findMethod(headersClass, "set", String.class, Object.class).value;
        } catch (Throwable t) {
            // The failure is reported and swallowed so the static initializer completes; an
            // exception escaping it would make the class unusable through
            // ExceptionInInitializerError.
            ProbeHandler.handleThrowable(t);
        }
        configMethod = configMethodTmp;
        deferredConfField = deferredConfTmp;
        uriField = uriTmp;
        uriStringField = uriStringTmp;
        baseUrlField = baseUrlTmp;
        methodField = methodTmp;
        headersField = headersTmp;
        onResponseField = onResponseTmp;
        onResponseErrorField = onResponseErrorTmp;
        onRequestErrorField = onRequestErrorTmp;
        onRequestField = onRequestTmp;
        onDisconnectedField = onDisconnectedTmp;
        resourceUrlMethod = resourceUrlTmp;
        statusMethod = statusTmp;
        statusCodeMethod = statusCodeTmp;
        copyHeadersMethod = copyHeadersTmp;
        setHeaderMethod = setHeaderTmp;
    }

    @Override
    public Object getContext(Object connector) {
        try {
            if (configMethod == null) {
                return null;
            }
            // The connector must be an HttpClientConnect; the returned configuration is the
            // context that the other accessors take.
            return configMethod.invoke(connector, ReflectionUtil.NO_ARGS);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return null;
        }
    }

    @Override
    public boolean isCompleted(Object context) {
        try {
            if (deferredConfField == null) {
                return false;
            }
            // True once deferredConf holds a value; a null context makes Field.get throw, which is
            // caught and yields false.
            return deferredConfField.get(context) != null;
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return false;
        }
    }

    @Override
    public URI getUri(Object context) {
        try {
            if (uriField == null) {
                return null;
            }
            return (URI) uriField.get(context);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return null;
        }
    }

    @Override
    public String getHost(Object context) {
        try {
            if (uriStringField == null) {
                return null;
            }
            // Returns the raw uriStr field as stored, with no parsing.
            return (String) uriStringField.get(context);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return null;
        }
    }

    @Override
    public String getScheme(Object context) {
        try {
            if (baseUrlField == null) {
                return null;
            }
            // Returns the baseUrl field as stored, which may be null.
            return (String) baseUrlField.get(context);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return null;
        }
    }

    @Override
    public String getPath(Object context) {
        try {
            if (methodField == null) {
                // Returns the request method as text, defaulting to "GET" when the handle is
                // missing, the field is null or the read fails; a Netty POST method, for example,
                // becomes its toString text.
                return "GET";
            }
            Object result = methodField.get(context);
            if (result == null) {
                return "GET";
            }
            return String.valueOf(result);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return "GET";
        }
    }

    @Override
    public BiConsumer getBodyConsumer(Object context) {
        try {
            if (onResponseField == null) {
                return null;
            }
            return (BiConsumer) onResponseField.get(context);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return null;
        }
    }

    @Override
    public void setBodyConsumer(Object context, BiConsumer consumer) {
        try {
            if (onResponseField != null) {
                // Overwrites the stored callback, so a caller that wants to keep the old behaviour
                // must read it first with getBodyConsumer and chain it.
                onResponseField.set(context, consumer);
            }
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    @Override
    public BiConsumer getErrorConsumer(Object connector) {
        try {
            if (onResponseErrorField == null) {
                return null;
            }
            // The error consumer is the doOnResponseError callback of the configuration.
            return (BiConsumer) onResponseErrorField.get(connector);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return null;
        }
    }

    @Override
    public void setErrorConsumer(Object connector, BiConsumer consumer) {
        try {
            if (onResponseErrorField != null) {
                onResponseErrorField.set(connector, consumer);
            }
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    @Override
    public BiConsumer getResponseConsumer(Object connector) {
        try {
            if (onRequestErrorField == null) {
                return null;
            }
            // The response consumer here is the doOnRequestError callback, and setResponseConsumer
            // writes the same field.
            return (BiConsumer) onRequestErrorField.get(connector);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return null;
        }
    }

    @Override
    public void setResponseConsumer(Object connector, BiConsumer consumer) {
        try {
            if (onRequestErrorField != null) {
                onRequestErrorField.set(connector, consumer);
            }
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    @Override
    public BiConsumer getCompleteConsumer(Object connector) {
        try {
            if (onRequestField == null) {
                return null;
            }
            // The complete consumer is the doOnRequest callback, and setCompleteConsumer writes
            // the same field.
            return (BiConsumer) onRequestField.get(connector);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return null;
        }
    }

    @Override
    public void setCompleteConsumer(Object connector, BiConsumer consumer) {
        try {
            if (onRequestField != null) {
                onRequestField.set(connector, consumer);
            }
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    @Override
    public Consumer getCloseConsumer(Object connector) {
        try {
            if (onDisconnectedField == null) {
                return null;
            }
            // Unlike the others this is a single-argument Consumer, taken from the transport-level
            // config.
            return (Consumer) onDisconnectedField.get(connector);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return null;
        }
    }

    @Override
    public void setCloseConsumer(Object connector, Consumer consumer) {
        try {
            if (onDisconnectedField != null) {
                onDisconnectedField.set(connector, consumer);
            }
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    @Override
    public int getStatusCode(Object context) {
        try {
            // This context is a response, not a configuration: status() yields a Netty status
            // object, and code() on that gives the number. Either handle missing yields 0.
            if (statusMethod == null || statusCodeMethod == null) {
                return 0;
            }
            Object response = statusMethod.invoke(context, ReflectionUtil.NO_ARGS);
            if (response == null) {
                return 0;
            }
            // code() returns a primitive int boxed by invoke, so the cast unboxes a value such as
            // 404 and never sees null.
            return (Integer) statusCodeMethod.invoke(response, ReflectionUtil.NO_ARGS);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return 0;
        }
    }

    @Override
    public void setHeader(Object context, String key, String value) {
        try {
            // Headers are copied, changed and written back instead of mutated in place, so the
            // original headers object is left untouched. For example, {Accept} plus setHeader(ctx,
            // "k", "v") stores a new object {Accept, k}, and set replaces any existing k.
            if (headersField == null || copyHeadersMethod == null || setHeaderMethod == null) {
                return;
            }
            Object headers = headersField.get(context);
            if (headers == null) {
                return;
            }
            headers = copyHeadersMethod.invoke(headers, ReflectionUtil.NO_ARGS);
            if (headers == null) {
                return;
            }
            headers = setHeaderMethod.invoke(headers, key, value);
            if (headers == null) {
                return;
            }
            headersField.set(context, headers);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    @Override
    public String getQuery(Object context) {
        try {
            if (resourceUrlMethod == null) {
                return "/";
            }
            // The resource URL comes from HttpClientInfos.resourceUrl() on the context, with "/"
            // as the fallback.
            return (String) resourceUrlMethod.invoke(context, ReflectionUtil.NO_ARGS);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            return "/";
        }
    }

}
