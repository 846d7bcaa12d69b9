/*
 * The probe's view of HttpClient objects, which it holds only as Object: it reads requests, URIs,
 * methods, status codes, targets and connection handles, writes the tracking header, and unwraps
 * consumers. CONSUMER_CLASS names the agent's async consumer class in slash form.
 */
package com.zendeno.agent.probe.apache.http;

public interface ApacheHttpHooks {
   String CONSUMER_CLASS = "com/zendeno/agent/callee/ApacheHttpAsyncResponseConsumer";

   Object getRequest(Object request);

   String getRequestUri(Object request);

   void setHeader(Object headers, String tag, String value);

   String getMethod(Object request);

   Object getTarget(Object pipeline);

   Object getStateTarget(Object internalState);

   int getStatusCode(Object response);

   Object getProxyConnection(Object response);

   Object getResponseConsumer(Object connectionHandle);

   Object getHandlerResponseConsumer(Object clientExchange);

   Object getResponseConnection(Object connectionHandle);

   /**
    * May throw reflection exceptions; resolveResponse in the probe catches them and falls back to
    * the original consumer.
    */
   Object unwrapArgument(Object consumer) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException;

   Object getCurrentRequest(Object pipeline);
}
