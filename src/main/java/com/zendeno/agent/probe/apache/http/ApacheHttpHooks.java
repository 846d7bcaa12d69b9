package com.zendeno.agent.probe.apache.http;

public interface ApacheHttpHooks {
   String CONSUMER_CLASS = "com/zendeno/agent/callee/ApacheHttpAsyncResponseConsumer";

   Object getRequest(Object var1);

   String getRequestUri(Object var1);

   void setHeader(Object var1, String var2, String var3);

   String getMethod(Object var1);

   Object getTarget(Object var1);

   Object getStateTarget(Object var1);

   int getStatusCode(Object var1);

   Object getProxyConnection(Object var1);

   Object getResponseConsumer(Object var1);

   Object getHandlerResponseConsumer(Object var1);

   Object getResponseConnection(Object var1);

   Object unwrapArgument(Object var1) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException;

   Object getCurrentRequest(Object var1);
}
