package com.zendeno.agent.callee.context.netty;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.netty.http.HttpAccessor;
import com.zendeno.agent.probe.netty.http.ResolverAccessor.HttpRequestFactory;
import com.zendeno.agent.probe.servlet.ServletProbe;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.ReflectionUtil;
import com.zendeno.api.agent.HttpRequest;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

public class NettyHttp1LoaderContextImpl implements HttpAccessor {
    public static final NettyHttp1LoaderContextImpl INSTANCE = new NettyHttp1LoaderContextImpl();

    private static final Class<?> HTTP_REQUEST_CLASS;
    private static final Class<?> LAST_HTTP_CONTENT_CLASS;
    private static final Class<?> HTTP_RESPONSE_CLASS;

    private static final Object ATTRIBUTE_KEY;
    private static final Method uriMethod;
    private static final Method attrMethod;
    private static final Method statusMethod;
    private static final Method statusCodeMethod;
    private static final Method methodMethod;
    private static final Method headersMethod;
    private static final Method headerGetMethod;

    private static String[] cachedScriptKeys;
    private static RequestResolverScript[] cachedScripts;

    static {
        Class<?> httpRequestClass = null;
        Class<?> lastHttpContentClass = null;
        Class<?> httpResponseClass = null;
        Object attributeKey = null;
        Method uri = null;
        Method attr = null;
        Method status = null;
        Method statusCode = null;
        Method method = null;
        Method headers = null;
        Method headerGet = null;

        try {
            httpRequestClass = Class.forName("io.netty.handler.codec.http.HttpRequest");
        } catch (Throwable ignored) {
        }
        if (httpRequestClass != null) {
            try {
                lastHttpContentClass = Class.forName("io.netty.handler.codec.http.LastHttpContent");

                httpResponseClass = Class.forName("io.netty.handler.codec.http.HttpResponse");
                status = ReflectionUtil.findMethod(httpResponseClass, "status").value;
                if (status == null) {
                    status = ReflectionUtil.findMethod(httpResponseClass, "getStatus").value;
                    if (status == null) {
                        throw new RuntimeException("status method not found");
                    }
                }

                Class<?> httpResponseStatusClass = Class.forName("io.netty.handler.codec.http.HttpResponseStatus");
                statusCode = httpResponseStatusClass.getMethod("code");

                uri = ReflectionUtil.findMethod(httpRequestClass, "uri").value;
                if (uri == null) {
                    uri = ReflectionUtil.findMethod(httpRequestClass, "getUri").value;
                    if (uri == null) {
                        throw new RuntimeException("uri method not found");
                    }
                }

                method = ReflectionUtil.findMethod(httpRequestClass, "method").value;
                if (method == null) {
                    method = ReflectionUtil.findMethod(httpRequestClass, "getMethod").value;
                    if (method == null) {
                        throw new RuntimeException("method method not found");
                    }
                }

                Class<?> httpMessageClass = Class.forName("io.netty.handler.codec.http.HttpMessage");
                headers = httpMessageClass.getMethod("headers");

                Class<?> httpHeadersClass = Class.forName("io.netty.handler.codec.http.HttpHeaders");
                headerGet = httpHeadersClass.getMethod("get", String.class);

                Class<?> attributeKeyClass = Class.forName("io.netty.util.AttributeKey");
                attributeKey = NettyHelper.getAttributeKey(attributeKeyClass, NettyHelper.ID_KEY_NAME);

                attr = ReflectionUtil.findMethod(Class.forName("io.netty.util.AttributeMap"), "attr", attributeKeyClass).value;
                if (attr == null) {
                    throw new RuntimeException("attr method not found");
                }
            } catch (Throwable e) {
                ProbeHandler.handleThrowable(e);
            }
        }

        HTTP_REQUEST_CLASS = httpRequestClass;
        LAST_HTTP_CONTENT_CLASS = lastHttpContentClass;
        HTTP_RESPONSE_CLASS = httpResponseClass;
        ATTRIBUTE_KEY = attributeKey;
        uriMethod = uri;
        attrMethod = attr;
        statusMethod = status;
        statusCodeMethod = statusCode;
        methodMethod = method;
        headersMethod = headers;
        headerGetMethod = headerGet;
    }

    @Override
    public AtomicReference getAttributeReference(Object channelHandlerContext) {
        try {
            if (attrMethod == null) {
                return null;
            }
            Object attr = attrMethod.invoke(channelHandlerContext, ATTRIBUTE_KEY);
            return (AtomicReference) attr;
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
            return null;
        }
    }

    @Override
    public String getUri(Object httpRequest) {
        try {
            if (uriMethod == null) {
                return null;
            }
            Object uri = uriMethod.invoke(httpRequest, ReflectionUtil.NO_ARGS);
            if (!(uri instanceof String)) {
                return null;
            }
            String uriString = (String) uri;
            // absolute URIs are reduced to their path, skipping scheme and host
            if (uriString.startsWith("http")) {
                int startOfHost = uriString.indexOf('/', 5);
                if (startOfHost <= 0) {
                    return uriString;
                }
                int startOfPath = uriString.indexOf('/', startOfHost + 1);
                if (startOfPath <= 0) {
                    return uriString;
                }
                int startOfQuery = uriString.indexOf('/', startOfPath + 1);
                if (startOfQuery <= 0) {
                    return "/";
                }
                return uriString.substring(startOfQuery);
            } else {
                return uriString;
            }
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
            return null;
        }
    }

    @Override
    public String getMethod(Object httpRequest) {
        try {
            if (methodMethod == null) {
                return "GET";
            }
            Object httpMethod = methodMethod.invoke(httpRequest, ReflectionUtil.NO_ARGS);
            if (httpMethod == null) {
                return "GET";
            }
            return httpMethod.toString();
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
            return "GET";
        }
    }

    @Override
    public String getHeader(Object httpRequest, Object[] headerGetArgs) {
        return invokeHeaderGet(httpRequest, headerGetArgs);
    }

    @Override
    public String invokeHeaderGet(Object httpRequest, Object[] headerGetArgs) {
        try {
            if (headerGetMethod == null) {
                return null;
            }
            return (String) headerGetMethod.invoke(httpRequest, headerGetArgs);
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
            return null;
        }
    }

    @Override
    public boolean isHttpRequest(Object obj) {
        return HTTP_REQUEST_CLASS != null && HTTP_REQUEST_CLASS.isInstance(obj);
    }

    @Override
    public boolean isLastHttpContent(Object obj) {
        return LAST_HTTP_CONTENT_CLASS != null && LAST_HTTP_CONTENT_CLASS.isInstance(obj);
    }

    @Override
    public boolean isHttpResponse(Object obj) {
        return HTTP_RESPONSE_CLASS != null && HTTP_RESPONSE_CLASS.isInstance(obj);
    }

    @Override
    public int getStatusCode(Object httpResponse) {
        try {
            if (statusCodeMethod == null) {
                return 0;
            }
            Object status = statusMethod.invoke(httpResponse, ReflectionUtil.NO_ARGS);
            if (status == null) {
                return 0;
            }
            Object code = statusCodeMethod.invoke(status, ReflectionUtil.NO_ARGS);
            return (Integer) code;
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
            return 0;
        }
    }

    @Override
    public HttpRequest createRequest(
            HttpRequestFactory httpRequestFactory,
            Object httpRequest,
            Object accessor,
            String id
    ) {
        return httpRequestFactory.create(this, httpRequest, accessor, id);
    }

    @Override
    public Object getHeaders(Object httpRequest) {
        try {
            if (headersMethod == null) {
                return null;
            }
            return headersMethod.invoke(httpRequest, ReflectionUtil.NO_ARGS);
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
            return null;
        }
    }

    @Override
    public RequestResolverScript[] loadScripts(String[] loadScriptKeys) {
        synchronized (NettyHttp1LoaderContextImpl.class) {
            if (cachedScriptKeys != loadScriptKeys) {
                RequestResolverScript[] loadScripts = ServletProbe.loadScripts(
                        loadScriptKeys, NettyHttp1LoaderContextImpl.class.getClassLoader()
                );
                cachedScriptKeys = loadScriptKeys;
                cachedScripts = loadScripts;
                return loadScripts;
            } else {
                return cachedScripts;
            }
        }
    }
}
