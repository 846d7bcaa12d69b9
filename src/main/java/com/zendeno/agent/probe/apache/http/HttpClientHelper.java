/*
 * Operations on an HTTP request object held as Object: reading its URI and method, wrapping it to
 * report completion, and getting its id.
 */
package com.zendeno.agent.probe.apache.http;

import com.zendeno.agent.util.ResultHandler;

import java.net.URI;

public interface HttpClientHelper<T> {
   URI getUri(Object httpRequest);

   String getMethod(Object httpRequest);

   Object wrapRequest(Object httpRequest, ResultHandler<T> errorHandler, T requestInfo, boolean hasBodySubscriber);

   int getRequestId(Object wrappedRequest);
}
