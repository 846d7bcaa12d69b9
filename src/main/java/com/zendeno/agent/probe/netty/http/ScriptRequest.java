/*
 * Adapts a request object to BaseHttpRequest through an HttpAccessor and resolves the header
 * source lazily. init must run before getHeader or getMethod. When init gets no header source, a
 * sentinel marks the source as unresolved.
 */
package com.zendeno.agent.probe.netty.http;

class ScriptRequest extends BaseHttpRequest {
    // Marks a header source that has not been resolved yet
    private static final Object EMPTY_VALUE = new Object();

    private HttpAccessor resolver;
    private Object value;

    public void init(HttpAccessor accessor, Object request, Object headerSource, String name) {
        setRequest(request, name);

        resolver = accessor;

        if (headerSource == null) {
            value = EMPTY_VALUE;
        } else {
            value = headerSource;
        }
    }

    public String getHeader(String headerName) {
        // Resolution happens at most once. A null result replaces the sentinel, so it is returned
        // as null and never retried.
        if (value == EMPTY_VALUE) {
            value = resolver.getHeaders(requestObject);
        }

        if (value == null) {
            return null;
        } else {
            // invokeHeaderGet receives the header name through the shared holder array.
            holder[0] = headerName;return resolver.invokeHeaderGet(value, holder);
        }

    }

    public String getMethod() {
        // Without a resolved name, the method falls back to the accessor's getMethod.
        if (resolvedName == null) {
            return resolver.getMethod(requestObject);
        }
        return resolvedName;
    }
}
