/*
 * Extends ResolverAccessor with per-target queries for host, path, port, body, header and secure
 * flag. ScriptRequest uses getPath as its method fallback.
 */
package com.zendeno.agent.probe.netty.http;

public abstract interface HttpAccessor extends ResolverAccessor {
    public abstract String getHost(Object target);

    public abstract String getPath(Object target);

    public abstract boolean hasBody(Object target);

    public abstract boolean isSecure(Object target);

    public abstract boolean hasHeader(Object target);

    public abstract int getPort(Object target);
}
