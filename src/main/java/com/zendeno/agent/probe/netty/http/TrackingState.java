package com.zendeno.agent.probe.netty.http;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.util.collections.BoundedList;
import com.zendeno.api.agent.HttpRequest;

class TrackingState implements ResolverAccessor.HttpRequestFactory {
    BoundedList<Object> stack = new BoundedList<Object>(5);
    final ZendeNoThreadManager threadManager;
    Object activeState;

    private HttpRequestImpl cachedRequest;
    private FrameRequestImpl cachedFrameRequest;

    void push(Object map) {
        stack.push(map);
    }

    Object pop() {
        return stack.pop(null);
    }

    public TrackingState(ZendeNoThreadManager threadManager) {
        this.threadManager = threadManager;
    }

    public HttpRequest createRequest(HttpAccessor accessor, Object arg2, Object arg3, String requestString) {
        HttpRequestImpl request = cachedRequest;
        if (request == null) {
            request = new HttpRequestImpl();
            cachedRequest = request;
        }
        request.reset(accessor, arg2, arg3, requestString);
        return request;
    }

    public HttpRequest createFrameRequest(ContextAccessor listenerRef, Object headers, String requestString) {
        FrameRequestImpl request = cachedFrameRequest;
        if (request == null) {
            request = new FrameRequestImpl();
            cachedFrameRequest = request;
        }
        request.reset(listenerRef, headers, requestString);
        return request;
    }
}
