/*
 * Mutable state fetched through HttpRequestProbe.getThreadState, as ContextRunnable does. It holds
 * the current request context, URL parts, call-site data, connection and status flags in public
 * fields that probe code writes directly.
 */
package com.zendeno.agent.probe.apache.http;

import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.CallSiteInfo;
import com.zendeno.agent.probe.InterceptorProbeBase;
import com.zendeno.agent.probe.wrapper.PayloadAccess;
import com.zendeno.agent.util.collections.BoundedList;

import java.net.HttpURLConnection;

public class HttpRequestState extends InterceptorProbeBase.ManagerHolder {
   public static final int DEFAULT_PRIORITY = -10;
   public HttpRequestProbe.RequestInfo context;
   public String url;
   public String host;
   public String path;
   public PayloadAccess binding;
   public CallSite callSite;
   public CallSiteInfo payloadInfo;
   public HttpRequestProbe.ConnectionEntry responseData;
   public int priority;
   public int state;
   public HttpURLConnection connection;
   public boolean sampled;
   public boolean finished;
   public boolean failed;
   /**
    * Created with a bound of 4 entries and exposed through getAttributes.
    */
   final BoundedList<Object> attributes = new BoundedList<>(4);

   public HttpRequestState() {
      this.priority = -10;
   }

   public BoundedList<Object> getAttributes() {
      return this.attributes;
   }
}
