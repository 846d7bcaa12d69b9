/*
 * Maps an HttpCore 5 request to a wrapper that carries one extra header. mapValue never throws: it
 * returns the input unchanged when wrapping fails, and null when the input is not an HttpRequest.
 */
package com.zendeno.agent.callee.context.impl.httpclient;

import com.zendeno.agent.probe.apache.http.ValueMapper;

import org.apache.hc.core5.concurrent.CancellableDependency;
import org.apache.hc.core5.http.HttpRequest;

public class ApacheRequestWrapper implements ValueMapper {

    @Override
    public Object mapValue(Object key, String value, String id) {
        try {
            return createWrapper(key, value, id);
        } catch (Throwable t) {
            return key;
        }
    }

    private static Object createWrapper(Object key, String value, String id) {
        if (key instanceof HttpRequest) {
            ConfigurableRequestWrapper result;
            // Cancellable requests get the subclass so the result still implements
            // CancellableDependency and cancellation reaches the original.
            if (key instanceof CancellableDependency) {
                result = new CancellableRequestWrapper((HttpRequest) key);
            } else {
                result = new ConfigurableRequestWrapper((HttpRequest) key);
            }
            // value becomes the header name and id its value; this replaces same-name headers in
            // the wrapper's copy only.
            result.setHeader(value, id);
            return result;
        }
        return null;
    }
}
