/*
 * Per-thread state for the Netty interceptor: a bounded stack of values that enter callbacks push
 * and exit callbacks pop, the request state currently active, and one cached request object of
 * each kind that is re-initialised on every create call.
 */
package com.zendeno.agent.probe.netty.http;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.util.collections.BoundedList;
import com.zendeno.api.agent.HttpRequest;

class TrackingState implements ResolverAccessor.HttpRequestFactory {
    BoundedList<Object> stack = new BoundedList<Object>(5);
    final ZendeNoThreadManager threadManager;
    /**
     * A non-null value makes the interceptor's nested enter callbacks restore nothing and push
     * null.
     */
    Object activeState;

    private ScriptRequest cachedRequest;
    private DelegatingRequest cachedFrameRequest;

    void push(Object map) {
        stack.push(map);
    }

    Object pop() {
        return stack.pop(null);
    }

    public TrackingState(ZendeNoThreadManager threadManager) {
        this.threadManager = threadManager;
    }

    public HttpRequest create(HttpAccessor accessor, Object arg2, Object arg3, String requestString) {
        // Both create methods return the same cached object each time, so a request obtained
        // earlier changes once create is called again on this thread.
        ScriptRequest request = cachedRequest;
        if (request == null) {
            request = new ScriptRequest();
            cachedRequest = request;
        }
        request.init(accessor, arg2, arg3, requestString);
        return request;
    }

    public HttpRequest create(ContextAccessor listenerRef, Object headers, String requestString) {
        DelegatingRequest request = cachedFrameRequest;
        if (request == null) {
            request = new DelegatingRequest();
            cachedFrameRequest = request;
        }
        request.init(listenerRef, headers, requestString);
        return request;
    }
}
