/*
 * Shared base of HttpAccessor and ContextAccessor, declaring request creation, header resolution,
 * path and URL formatting, and script resolution. The nested factory offers one creation method
 * per accessor kind, and each signature matches the init of ScriptRequest or DelegatingRequest.
 */
package com.zendeno.agent.probe.netty.http;

import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.api.agent.HttpRequest;

import java.util.concurrent.atomic.AtomicReference;

public interface ResolverAccessor {

    interface HttpRequestFactory {
        HttpRequest createFromInspector(HttpAccessor accessor, Object request, Object headerSource, String name);

        HttpRequest createFromAccessor(ContextAccessor accessor, Object request, String name);
    }

    HttpRequest createRequest(HttpRequestFactory factory, Object request, Object headerSource, String name);

    Object resolveHeader(Object request);

    /**
     * Both request adapters pass the header name at index 0 of args.
     */
    String formatPath(Object target, Object[] args);

    String formatUrl(Object target, Object[] args);

    AtomicReference getReference(Object target);

    RequestResolverScript[] resolveScripts(String[] names);
}
