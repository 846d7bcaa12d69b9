/*
 * Probe for outgoing HTTP client calls. It builds request names through an optional hotspot
 * script, filters tracked requests through an optional tracking script, and records an event plus
 * telemetry counters for each submitted request. setConfiguration copies settings from an
 * HttpClientConfig into static fields shared by every instance, and the naming and tracking
 * callbacks read those fields. Each request is counted by outcome as completed, pending or
 * unknown, and fillTelemetryData drains these counters into an array together with the mean
 * completed time.
 */
package com.zendeno.agent.probe.apache.http;

import com.zendeno.agent.Agent;
import com.zendeno.agent.GlobalScriptContext;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.TelemetryFiller;
import com.zendeno.agent.probe.apache.http.ApacheHttpProbe.TaggedSpan;
import com.zendeno.agent.probe.classloading.ProbeState;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.scripts.HttpClientHotspotScript;
import com.zendeno.agent.scripts.HttpClientTrackingScript;
import com.zendeno.api.agent.probe.PayloadInfo;
import com.zendeno.api.agent.probe.ProbeContext;

import java.net.URI;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

public class HttpClientProbe extends HttpRequestProbe implements TelemetryFiller {
   /**
    * Static, so the last configuration applied by any instance governs all of them; fullQuery
    * starts true here even though the configuration default is false.
    */
   private static boolean fullQuery = true;
   private static HttpClientHotspotScript hotspotScript;
   private static HttpClientTrackingScript trackingScript;
   /**
    * Starts from the configuration default, bodyConsumed, so deferred completion is on until a
    * configuration or setBodyTiming changes it.
    */
   private static boolean bodyTiming = ResponseTiming.isBodyConsumed(HttpClientConfig.DEFAULT_TIMING);
   /**
    * Per-instance counters updated from request threads and reset when recording stops or
    * telemetry is read.
    */
   private final AtomicLong completedCount;
   private final AtomicLong totalTime;
   private final AtomicLong pendingCount;
   private final AtomicLong unknownCount;

   public HttpClientProbe() {
      super(true, "x-ejt-ws-cs");
      this.completedCount = new AtomicLong();
      this.totalTime = new AtomicLong();
      this.pendingCount = new AtomicLong();
      this.unknownCount = new AtomicLong();
   }

   @Override
   public boolean isRemoteUrlTracking() {
      return trackingScript != null;
   }

   @Override
   public boolean isUrlRecording() {
      return hotspotScript != null;
   }

   @Override
   public boolean checkRemoteTracking(HttpRequestState r, boolean start, String uri) {
      try {
         // Without a tracking script every request is tracked. A script that throws also leads to
         // tracking, and its stack trace is printed only when user-script debugging is on.
         return trackingScript == null ? true : trackingScript.shouldTrack(GlobalScriptContext.getInstance(), uri);
      } catch (Throwable e) {
         if (isDebugUserScripts()) {
            e.printStackTrace();
         }

         return true;
      }
   }

   @Override
   public String buildUrlName(HttpRequestState r, boolean start, String path, URL url) {
      // The four naming methods delegate to UrlNames with the hotspot script, which is null when
      // none is configured.
      return UrlNames.scriptedStringUrlName(path, url, hotspotScript);
   }

   @Override
   public String buildUriName(HttpRequestState r, boolean start, String path, URI uri) {
      return UrlNames.scriptedStringUriName(path, uri, hotspotScript);
   }

   @Override
   public String resolveRequestKey(HttpRequestState r, boolean start, String path) {
      return UrlNames.scriptedName(path, hotspotScript);
   }

   @Override
   public String buildRequestName(HttpRequestState r, boolean start, URI uri) {
      return UrlNames.scriptedUriName(uri, hotspotScript);
   }

   @Override
   public boolean isDeferredCompletion() {
      return bodyTiming;
   }

   @Override
   public boolean isUrlInName() {
      return fullQuery;
   }

   /**
    * The four-argument form creates a TaggedSpan carrying the extra start value; the
    * three-argument form below creates a plain RequestInfo.
    */
   @Override
   public RequestInfo createRequestInfo(String destination, String url, String remoteName, String start) {
      return new TaggedSpan(this.contextImpl, destination, url, remoteName, start);
   }

   @Override
   public RequestInfo createRequestInfo(String destination, String url, String remoteName) {
      return new RequestInfo(this.contextImpl, destination, url, remoteName);
   }

   @Override
   protected void submitRequestEvent(ProbeThreadManager sessionManager, RequestInfo context) {
      // Async time is calculated before the outcome and timing are read from the context; the
      // outcome code then drives both the counters and the event type.
      ZendeNoThreadManager.calculateAsyncTime(context);
      int type = context.getOutcome();
      this.recordTiming(context, type);
      this.fireRequestEvent(context, type);
      this.contextImpl.addPayloadInfo(context);
   }

   @Override
   protected void fireRequestEvent(RequestInfo context, int type) {
      // Events are built only while event recording is on. The descriptor is attached only when
      // the context has a method, and the context's values go along as additional data.
      if (this.eventRecording) {
         BaseProbeEvent event = (BaseProbeEvent)this.contextImpl.customEvent((ProbeThreadManager)null, (PayloadInfo)context, type, (Object)null);
         String identifier = context.getMethod();
         if (identifier != null) {
            event.withDescriptor(this.contextImpl, identifier);
         }

         event.additionalData(context.getValues());
         this.contextImpl.addEvent(event);
      }
   }

   @Override
   protected void finishRequest(RequestInfo context) {
      // A request finished through this path has no known outcome, so it is counted as unknown.
      this.unknownCount.incrementAndGet();
   }

   private void recordTiming(RequestInfo session, int type) {
      // Outcome 0 adds the request's time and counts as completed, 1 counts as pending, and any
      // other code counts as unknown; for example, outcomes 0, 0, 1 and 2 give completed 2,
      // pending 1 and unknown 1.
      if (type == 0) {
         this.totalTime.addAndGet(session.getTime(4));
         this.completedCount.incrementAndGet();
      } else if (type == 1) {
         this.pendingCount.incrementAndGet();
      } else {
         this.unknownCount.incrementAndGet();
      }
   }

   @Override
   public void setRecording(boolean recording, boolean nativeCode, boolean sync) {
      super.setRecording(recording, nativeCode, sync);
      // Stopping recording clears every counter, so the next session starts from zero.
      if (!recording) {
         this.completedCount.set(0L);
         this.totalTime.set(0L);
         this.pendingCount.set(0L);
         this.unknownCount.set(0L);
      }
   }

   public void fillTelemetryData(ProbeContext manager, long[] data) {
      // Each counter is read and zeroed in one step, so each call reports the interval since the
      // previous one. data[3] is the mean completed time: 3 completed requests totalling 900 give
      // 300, and with none, Long.MIN_VALUE is reported instead of dividing by zero.
      long completed = this.completedCount.getAndSet(0L);
      long total = this.totalTime.getAndSet(0L);
      data[0] = completed;
      data[1] = this.pendingCount.getAndSet(0L);
      data[2] = this.unknownCount.getAndSet(0L);
      if (completed > 0L) {
         data[3] = total / completed;
      } else {
         data[3] = Long.MIN_VALUE;
      }
   }

   @Override
   public void setConfiguration(ProbeConfiguration conf, ProbeState state, boolean enabled) {
      super.setConfiguration(conf, state, enabled);
      // Other configuration types leave the shared settings unchanged; a script is non-null only
      // when its mode is SCRIPT, as HttpClientConfig returns it.
      if (conf instanceof HttpClientConfig) {
         HttpClientConfig config = (HttpClientConfig)conf;
         fullQuery = config.isFullQuery();
         hotspotScript = config.getHotspotScript();
         trackingScript = config.getTrackingScript();
         bodyTiming = ResponseTiming.isBodyConsumed(config.getTiming());
      }
   }

   public static void setBodyTiming(boolean bodyTiming) {
      // Updates the shared flag directly and records the change as an agent configuration
      // modification under a fixed key.
      HttpClientProbe.bodyTiming = bodyTiming;
      Agent.setConfigModification("probe.httpClient.bodyTiming", String.valueOf(bodyTiming));
   }
}
