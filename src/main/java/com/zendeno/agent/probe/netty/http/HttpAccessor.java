/*
 * Extends ResolverAccessor with the HTTP/1 queries: request URI, header lookup, message kind and
 * response status. ScriptRequest reads headers through invokeHeaderGet.
 */
package com.zendeno.agent.probe.netty.http;

public abstract interface HttpAccessor extends ResolverAccessor {
    public abstract String getUri(Object target);

    public abstract String invokeHeaderGet(Object headers, Object[] args);

    public abstract boolean isLastHttpContent(Object target);

    public abstract boolean isHttpResponse(Object target);

    public abstract boolean isHttpRequest(Object target);

    public abstract int getStatusCode(Object target);
}
