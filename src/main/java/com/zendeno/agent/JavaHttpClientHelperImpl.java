/*
 * Wraps a java.net.http response body handler so that a ResultHandler receives each response's
 * status code together with a caller-supplied payload. wrapRequest picks one of two wrappers.
 * InitialTimeBodyHandler reports the code as soon as the response info arrives and leaves the body
 * untouched. BodyHandler also wraps the body subscriber in a ZendeNoBodySubscriber. On Java 17 or
 * later a static initializer prepares an adapter for the JDK's internal trusted subscriber type,
 * and BodyHandler uses it instead of the plain wrapper when the delegate returns such a
 * subscriber.
 */
package com.zendeno.agent;

import com.zendeno.agent.callee.ZendeNoBodySubscriber;
import com.zendeno.agent.probe.apache.http.HttpClientHelper;
import com.zendeno.agent.probe.context.ProbeErrorLogger;
import com.zendeno.agent.util.ResultHandler;
import com.zendeno.agent.util.JavaVersion;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class JavaHttpClientHelperImpl<T> implements HttpClientHelper<T> {

    /**
     * Both stay null below Java 17, or when loading the class or building the adapter throws; the
     * adapter is assigned only after the class lookup has succeeded.
     */
    private static final Class<?> trustedSubscriberClass;
    private static final AsyncChainer trustedSubscriberAdapter;

    static {
        Class<?> ts = null;
        AsyncChainer tsa = null;
        if (JavaVersion.JAVA_MAJOR_VERSION >= 17) {
            try {
                ts = Class.forName("jdk.internal.net.http.ResponseSubscribers$TrustedSubscriber");
                tsa = ReflectionHelper.newTrustedSubscriber(ts, ZendeNoBodySubscriber.class);
            } catch (Throwable e) {
                ProbeErrorLogger.log(e);
            }
        }
        trustedSubscriberClass = ts;
        trustedSubscriberAdapter = tsa;
    }

    /**
     * allowDecorators true yields the body-wrapping BodyHandler; false yields
     * InitialTimeBodyHandler, which only reports the code.
     */
    private static <T, P> HttpResponse.BodyHandler<T> wrapHandler(HttpResponse.BodyHandler<T> bodyHandler, ResultHandler<P> resultHandler, P payload, boolean allowDecorators) {
        return allowDecorators
                ? new BodyHandler<>(bodyHandler, resultHandler, payload)
                : new InitialTimeBodyHandler<>(bodyHandler, resultHandler, payload);
    }

    @SuppressWarnings("unchecked")
    public Object wrapRequest(Object bodyHandler, ResultHandler<T> handler, T payload, boolean allowDecorators) {
        return wrapHandler((HttpResponse.BodyHandler<T>) bodyHandler, handler, payload, allowDecorators);
    }

    public int getRequestId(Object response) {
        // Returns the HTTP status code of the response, for example 404.
        return ((HttpResponse)response).statusCode();
    }

    public URI getUri(Object request) {
        return ((HttpRequest) request).uri();
    }

    public String getMethod(Object request) {
        return ((HttpRequest) request).method();
    }

    static class InitialTimeBodyHandler<T, P> implements HttpResponse.BodyHandler<T> {

        private final HttpResponse.BodyHandler<T> bodyHandler;
        private final ResultHandler<P> resultHandler;
        private final P payload;

        public InitialTimeBodyHandler(HttpResponse.BodyHandler<T> bodyHandler, ResultHandler<P> resultHandler, P payload) {
            this.bodyHandler = bodyHandler;
            this.resultHandler = resultHandler;
            this.payload = payload;
        }

        /**
         * The code is reported before the delegate runs, so it is recorded even if the delegate
         * throws.
         */
        public HttpResponse.BodySubscriber<T> apply(HttpResponse.ResponseInfo rInfo) {
            resultHandler.handleCode(payload, rInfo.statusCode());
            return bodyHandler.apply(rInfo);
        }

    }

    static class BodyHandler<T, P> implements HttpResponse.BodyHandler<T> {

        private final HttpResponse.BodyHandler<T> bodyHandler;
        private final ResultHandler<P> resultHandler;
        private final P payload;

        public BodyHandler(HttpResponse.BodyHandler<T> bodyHandler, ResultHandler<P> resultHandler, P payload) {
            this.bodyHandler = bodyHandler;
            this.resultHandler = resultHandler;
            this.payload = payload;
        }

        @SuppressWarnings("unchecked")
        public HttpResponse.BodySubscriber<T> apply(HttpResponse.ResponseInfo rInfo) {
            HttpResponse.BodySubscriber<T> bodySubscriber = bodyHandler.apply(rInfo);
            // A null subscriber from the delegate is returned unchanged, and no code is reported.
            if (bodySubscriber == null) {
                return null;
            }
            // Checking the adapter first also ensures the class is non-null, because the static
            // initializer sets the adapter only after the class was found.
            if (trustedSubscriberAdapter != null && trustedSubscriberClass.isInstance(bodySubscriber)) {
                // adapt the trusted subscriber
                return (ZendeNoBodySubscriber) trustedSubscriberAdapter.chain(bodySubscriber, resultHandler, payload, rInfo.statusCode());
            }
            // Any other subscriber is wrapped directly, and the status code travels with it for
            // later reporting.
            return new ZendeNoBodySubscriber<>(bodySubscriber, resultHandler, payload, rInfo.statusCode());
        }
    }
}
