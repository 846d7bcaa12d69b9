/*
 * Untyped access to a response object: its context, completion flag, URI parts, status and query,
 * plus get and set pairs for its response, error, complete, body and close callbacks.
 */
package com.zendeno.agent.probe.apache.http;

import java.net.URI;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public interface ResponseAccessor {
   Object getContext(Object response);

   boolean isCompleted(Object response);

   URI getUri(Object response);

   String getHost(Object response);

   String getScheme(Object response);

   String getPath(Object response);

   /**
    * ResponseCallbacks reads these consumers in its constructor so it can keep the originals and
    * call them later.
    */
   BiConsumer getBodyConsumer(Object response);

   void setBodyConsumer(Object response, BiConsumer consumer);

   BiConsumer getErrorConsumer(Object response);

   void setErrorConsumer(Object response, BiConsumer consumer);

   BiConsumer getResponseConsumer(Object response);

   void setResponseConsumer(Object response, BiConsumer consumer);

   BiConsumer getCompleteConsumer(Object response);

   void setCompleteConsumer(Object response, BiConsumer consumer);

   Consumer getCloseConsumer(Object response);

   void setCloseConsumer(Object response, Consumer consumer);

   int getStatusCode(Object response);

   void setHeader(Object response, String name, String value);

   String getQuery(Object response);
}
