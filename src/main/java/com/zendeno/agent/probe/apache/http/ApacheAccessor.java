/*
 * Declares what the probe needs to reach Apache HttpClient 5 objects. It wraps client, source,
 * result and request objects in PayloadAccess holders, reads a request's target, URI and event
 * name, reads a response's status code and key, and supplies the ValueMapper used to rewrite
 * requests. The constants are slash-form internal names of agent callee classes.
 */
package com.zendeno.agent.probe.apache.http;

import com.zendeno.agent.probe.wrapper.PayloadAccess;

public interface ApacheAccessor {
   String asyncResponseConsumerClass = "com/zendeno/agent/callee/Apache5HttpAsyncResponseConsumer";
   String asyncRequestProducerClass = "com/zendeno/agent/callee/Apache5HttpAsyncRequestProducer";
   String requestChannelClass = "com/zendeno/agent/callee/Apache5RequestChannel";
   String exchangeClass = "com/zendeno/agent/callee/Apache5Exchange";

   ValueMapper getInvoker();

   /**
    * The holderOf methods may return null; the probe then keeps using the unwrapped object.
    */
   PayloadAccess holderOfClient(Object client) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException;

   PayloadAccess holderOfSource(Object source) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException;

   PayloadAccess holderOfResult(Object result) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException;

   PayloadAccess holderOfRequest(Object request) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException;

   /**
    * A null key makes the probe submit the request at once instead of deferring it.
    */
   Object getResponseKey(Object response);

   Object getRequestUri(Object request);

   Object getRequestTarget(Object request);

   String getEventName(Object request);

   int getStatusCode(Object response);
}
