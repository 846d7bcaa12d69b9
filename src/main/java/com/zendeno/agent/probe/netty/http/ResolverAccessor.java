/*
 * Shared base of HttpAccessor and ContextAccessor, declaring request creation, header resolution,
 * method and tracking-header lookup, and script resolution. The nested factory offers one creation method
 * per accessor kind, and each signature matches the init of ScriptRequest or DelegatingRequest.
 */
package com.zendeno.agent.probe.netty.http;

import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.api.agent.HttpRequest;

import java.util.concurrent.atomic.AtomicReference;

public interface ResolverAccessor {

    interface HttpRequestFactory {
        HttpRequest create(HttpAccessor accessor, Object request, Object headerSource, String name);

        HttpRequest create(ContextAccessor accessor, Object request, String name);
    }

    HttpRequest createRequest(HttpRequestFactory factory, Object request, Object headerSource, String name);

    Object getHeaders(Object request);

    /**
     * The header name is passed at index 0 of args.
     */
    String getHeader(Object headers, Object[] args);

    String getMethod(Object request);

    AtomicReference getAttributeReference(Object target);

    RequestResolverScript[] loadScripts(String[] names);
}
