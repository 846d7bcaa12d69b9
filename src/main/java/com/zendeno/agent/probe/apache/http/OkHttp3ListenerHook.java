/*
 * Operations, all on untyped objects, for attaching and detaching request info on OkHttp event
 * listeners by event name, moving between a call, its listener and the original call, and creating
 * listeners for a call site.
 */
package com.zendeno.agent.probe.apache.http;

import com.zendeno.agent.probe.CallSite;

public interface OkHttp3ListenerHook {
   /**
    * Slash-separated internal class name.
    */
   String LISTENER_CLASS_PATH = "com/zendeno/agent/callee/OkHttp3EventListener";

   Object detachEvent(Object eventListenerObj, HttpRequestProbe.RequestInfo requestInfo, String eventName) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException;

   void attachEvent(Object eventListenerObj, HttpRequestProbe.RequestInfo requestInfo, String eventName) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException;

   Object getCall(Object eventListenerObj);

   Object getListener(Object callObj);

   Object getOriginalCall(Object callObj);

   Object createListener(Object originalCallObj, String ownerPath, CallSite callSite);

   Object createListenerFor(String ownerPath, CallSite callSite);
}
