/*
 * Traces outgoing Apache HttpClient 5 calls, both classic and async. getInterceptionMethods lists
 * the library and agent callee methods to hook, and each one routes to a named target method with
 * chosen arguments. On the classic path, traceExecute records the call into the thread's
 * HttpRequestState through recordCall and may replace the request via the accessor's ValueMapper;
 * finishResponse or finishError then completes it on the same thread. On the async path, call-site
 * data travels inside PayloadAccess holders: attachSite or attachAsyncSite seed a CallSiteInfo,
 * copyData, transferData and adoptData pass it along, traceProduce records the request, and
 * finishPayload, releasePayload or failPayload complete it. With deferred completion, results are
 * submitted on release rather than on response.
 */
package com.zendeno.agent.probe.apache.http;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.CallSiteInfo;
import com.zendeno.agent.probe.CallSiteInfo.FirstHitCallSite;
import com.zendeno.agent.probe.InterceptorProbeBase;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.apache.http.HttpRequestProbe.RequestInfo;
import com.zendeno.agent.probe.apache.http.HttpRequestProbe.RequestState;
import com.zendeno.agent.probe.classloading.HookSpec;
import com.zendeno.agent.probe.classloading.HookSpecs;
import com.zendeno.agent.probe.classloading.ValueType;
import com.zendeno.agent.probe.wrapper.PayloadAccess;
import com.zendeno.agent.util.InterceptionCategory;
import com.zendeno.agent.util.InterceptionDefinition;

import java.util.concurrent.ConcurrentMap;

@HookSpecs(
   hooks = @HookSpec(
   methodName = "fluent",
   argumentTypes = ValueType.RUNNABLE,
   index = 0
)
)
public class ApacheClientProbe extends InterceptorProbeBase {
   /**
    * Per-thread state: traceExecute sets its context and host, and finishResponse or finishError
    * on the same thread read and clear them.
    */
   private final ThreadLocal<HttpRequestState> threadState;
   private final String agentName;
   /**
    * Shared across threads: finishResponse parks a RequestInfo here under the response key when
    * completion is deferred, and onRelease removes and submits it.
    */
   private final ConcurrentMap<Object, Object> payloads;
   /**
    * Supplies the URL-tracking, URL-in-name and deferred-completion settings, and creates, submits
    * and records errors for RequestInfo objects.
    */
   private final HttpRequestProbe errorHandler;
   private static final String execRuntimeClassName = "org.apache.hc.client5.http.impl.classic.InternalExecRuntime";

   public ApacheClientProbe(boolean enabled, String agentName, ThreadLocal<HttpRequestState> threadState, ConcurrentMap<Object, Object> payloads, HttpRequestProbe errorHandler) {
      super(enabled);
      this.threadState = threadState;
      this.agentName = agentName;
      this.payloads = payloads;
      this.errorHandler = errorHandler;
   }

   /**
    * Callers use the result directly with no null check, so the thread's state must already exist.
    */
   protected HttpRequestState currentState() {
      return this.threadState.get();
   }

   @Override
   public InterceptionDefinition[] getInterceptionMethods() {
      // Each definition gives the class, method and JVM descriptor to hook plus a numeric
      // argument. setTargetMethodName picks the handler, setEnterParameterIndices picks which
      // arguments it receives, and setFilterIndex with setFilter limits the hook by the
      // APACHE_5_HTTP category on that argument. The async doExecute is hooked twice, once passing
      // producer and consumer and once the consumer alone. releaseEndpoint, discardEndpoint and
      // cancel all share the release target.
      return new InterceptionDefinition[]{(new InterceptionDefinition("org.apache.hc.client5.http.impl.classic.InternalHttpClient", "doExecute", "(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/ClassicHttpRequest;Lorg/apache/hc/core5/http/protocol/HttpContext;)Lorg/apache/hc/client5/http/impl/classic/CloseableHttpResponse;", 206158430208L)).setTargetMethodName("execute").setEnterParameterIndices(new int[]{0, 1}).setFilterIndex(1).setFilter(InterceptionCategory.APACHE_5_HTTP), (new InterceptionDefinition("org.apache.hc.client5.http.impl.classic.MinimalHttpClient", "doExecute", "(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/ClassicHttpRequest;Lorg/apache/hc/core5/http/protocol/HttpContext;)Lorg/apache/hc/client5/http/impl/classic/CloseableHttpResponse;", 206158430208L)).setTargetMethodName("executeMinimal").setEnterParameterIndices(new int[]{0, 1}).setFilterIndex(1).setFilter(InterceptionCategory.APACHE_5_HTTP), (new InterceptionDefinition("org.apache.hc.client5.http.impl.classic.InternalExecRuntime", "releaseEndpoint", "()V", 34359744512L)).setTargetMethodName("release"), (new InterceptionDefinition("org.apache.hc.client5.http.impl.classic.InternalExecRuntime", "discardEndpoint", "()V", 34359744512L)).setTargetMethodName("release"), (new InterceptionDefinition("org.apache.hc.client5.http.impl.classic.InternalExecRuntime", "cancel", "()Z", 34359744512L)).setTargetMethodName("release"), (new InterceptionDefinition("org.apache.hc.client5.http.impl.async.InternalAbstractHttpAsyncClient", "doExecute", "(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/nio/AsyncRequestProducer;Lorg/apache/hc/core5/http/nio/AsyncResponseConsumer;Lorg/apache/hc/core5/http/nio/HandlerFactory;Lorg/apache/hc/core5/http/protocol/HttpContext;Lorg/apache/hc/core5/concurrent/FutureCallback;)Ljava/util/concurrent/Future;", 6144L)).setTargetMethodName("asyncExecuteProducer").setEnterParameterIndices(new int[]{1, 2}).setFilterIndex(1).setFilter(InterceptionCategory.APACHE_5_HTTP), (new InterceptionDefinition("org.apache.hc.client5.http.impl.async.InternalAbstractHttpAsyncClient", "doExecute", "(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/nio/AsyncRequestProducer;Lorg/apache/hc/core5/http/nio/AsyncResponseConsumer;Lorg/apache/hc/core5/http/nio/HandlerFactory;Lorg/apache/hc/core5/http/protocol/HttpContext;Lorg/apache/hc/core5/concurrent/FutureCallback;)Ljava/util/concurrent/Future;", 6144L)).setTargetMethodName("asyncExecuteConsumer").setEnterParameterIndices(new int[]{2}).setFilterIndex(2).setFilter(InterceptionCategory.APACHE_5_HTTP), (new InterceptionDefinition("org.apache.hc.client5.http.impl.async.MinimalHttpAsyncClient", "execute", "(Lorg/apache/hc/core5/http/nio/AsyncClientExchangeHandler;Lorg/apache/hc/core5/http/nio/HandlerFactory;Lorg/apache/hc/core5/http/protocol/HttpContext;)Lorg/apache/hc/core5/concurrent/Cancellable;", 6144L)).setTargetMethodName("asyncExecuteExchange").setEnterParameterIndices(new int[]{0}).setFilterIndex(0).setFilter(InterceptionCategory.APACHE_5_HTTP), (new InterceptionDefinition("org.apache.hc.client5.http.impl.async.MinimalH2AsyncClient", "execute", "(Lorg/apache/hc/core5/http/nio/AsyncClientExchangeHandler;Lorg/apache/hc/core5/http/nio/HandlerFactory;Lorg/apache/hc/core5/http/protocol/HttpContext;)Lorg/apache/hc/core5/concurrent/Cancellable;", 6144L)).setTargetMethodName("asyncExecuteExchange").setEnterParameterIndices(new int[]{0}).setFilterIndex(0).setFilter(InterceptionCategory.APACHE_5_HTTP), (new InterceptionDefinition("org/apache/hc/client5/http/impl/async/MinimalHttpAsyncClient$InternalAsyncClientEndpoint", "execute", "(Lorg/apache/hc/core5/http/nio/AsyncClientExchangeHandler;Lorg/apache/hc/core5/http/nio/HandlerFactory;Lorg/apache/hc/core5/http/protocol/HttpContext;)V", 6144L)).setTargetMethodName("internalExecuteExchange").setEnterParameterIndices(new int[]{0}).setFilterIndex(0).setFilter(InterceptionCategory.APACHE_5_HTTP), (new InterceptionDefinition("com/zendeno/agent/callee/Apache5Exchange", "produceRequest", "(Lorg/apache/hc/core5/http/nio/RequestChannel;Lorg/apache/hc/core5/http/protocol/HttpContext;)V", 34359744512L)).setTargetMethodName("exchangeProduceRequest").setEnterParameterIndices(new int[]{0}).setFilterIndex(0).setFilter(InterceptionCategory.APACHE_5_HTTP), (new InterceptionDefinition("com/zendeno/agent/callee/Apache5Exchange", "consumeResponse", "(Lorg/apache/hc/core5/http/HttpResponse;Lorg/apache/hc/core5/http/EntityDetails;Lorg/apache/hc/core5/http/protocol/HttpContext;)V", 34359744512L)).setTargetMethodName("consumeResponse").setEnterParameterIndices(new int[]{0}).setFilter(InterceptionCategory.APACHE_5_HTTP), (new InterceptionDefinition("com/zendeno/agent/callee/Apache5Exchange", "releaseResources", "()V", 34359744512L)).setTargetMethodName("releaseResources"), (new InterceptionDefinition("com/zendeno/agent/callee/Apache5Exchange", "failed", "(Ljava/lang/Exception;)V", 34359744512L)).setTargetMethodName("failed").setEnterParameterIndices(new int[]{0}), (new InterceptionDefinition("com/zendeno/agent/callee/Apache5HttpAsyncRequestProducer", "sendRequest", "(Lorg/apache/hc/core5/http/nio/RequestChannel;Lorg/apache/hc/core5/http/protocol/HttpContext;)V", 34359744512L)).setTargetMethodName("producerSendRequest").setEnterParameterIndices(new int[]{0}).setFilterIndex(0).setFilter(InterceptionCategory.APACHE_5_HTTP), (new InterceptionDefinition("com/zendeno/agent/callee/Apache5RequestChannel", "sendRequest", "(Lorg/apache/hc/core5/http/HttpRequest;Lorg/apache/hc/core5/http/EntityDetails;Lorg/apache/hc/core5/http/protocol/HttpContext;)V", 34359744512L)).setTargetMethodName("channelSendRequest").setEnterParameterIndices(new int[]{0}).setFilterIndex(0).setFilter(InterceptionCategory.APACHE_5_HTTP), (new InterceptionDefinition("com/zendeno/agent/callee/Apache5HttpAsyncResponseConsumer", "releaseResources", "()V", 34359744512L)).setTargetMethodName("releaseResources"), (new InterceptionDefinition("com/zendeno/agent/callee/Apache5HttpAsyncResponseConsumer", "consumeResponse", "(Lorg/apache/hc/core5/http/HttpResponse;Lorg/apache/hc/core5/http/EntityDetails;Lorg/apache/hc/core5/http/protocol/HttpContext;Lorg/apache/hc/core5/concurrent/FutureCallback;)V", 34359744512L)).setTargetMethodName("consumeResponse").setEnterParameterIndices(new int[]{0}).setFilter(InterceptionCategory.APACHE_5_HTTP), (new InterceptionDefinition("com/zendeno/agent/callee/Apache5HttpAsyncResponseConsumer", "failed", "(Ljava/lang/Exception;)V", 34359744512L)).setTargetMethodName("failed").setEnterParameterIndices(new int[]{0})};
   }

   // Updates remote tracking and records the request; returns the remote string to pass on, if any.
   private String recordCall(PayloadAccess urlHolder, CallSiteInfo trackingInfo, String className, String methodName, Object requestTarget, Object request, HttpRequestState state, ApacheAccessor accessor) {
      // Reads both flags once, so the branches below act on one value even if the fields change
      // during the call.
      boolean remoteTrackingUpdatePossible = this.isRemoteTrackingUpdatePossible();
      boolean recording = this.recording;
      String remoteString = null;
      if (recording || remoteTrackingUpdatePossible) {
         String host = null;
         if (remoteTrackingUpdatePossible) {
            // Starts true, so without URL tracking the call site is always looked up; with URL
            // tracking, checkRemoteTracking decides from the resolved host.
            boolean remoteTrackingUpdated = true;
            if (this.errorHandler.isRemoteUrlTracking()) {
               host = this.resolveUrl(accessor, request, requestTarget);
               remoteTrackingUpdated = this.errorHandler.checkRemoteTracking(state, false, host);
            }

            if (remoteTrackingUpdated) {
               // Picks the call site. A given trackingInfo counts only if its id is non-zero. With
               // no trackingInfo, a RequestState on top of the thread's attribute stack lends its
               // callSite; otherwise a new site is entered under className and methodName.
               CallSite site = null;
               if (trackingInfo != null) {
                  if (trackingInfo.getId() != 0) {
                     site = trackingInfo;
                  }
               } else {
                  Object payload = state.attributes.peek();
                  if (payload instanceof RequestState) {
                     site = ((RequestState)payload).callSite;
                  } else {
                     site = state.threadManager.enterCallSite(className, methodName, true);
                  }
               }

               // The site's remote string becomes the return value; first-hit sites are also
               // registered with ProbeHandler.
               if (site != null) {
                  remoteString = site.getRemoteStringInAgent();
                  if (site instanceof FirstHitCallSite) {
                     ProbeHandler.registerCallSite((FirstHitCallSite)site);
                  }
               }
            }
         }

         if (recording) {
            // Reuses the host resolved for URL tracking, so the URL is built at most once per
            // call.
            if (host == null) {
               host = this.resolveUrl(accessor, request, requestTarget);
            }

            String eventName = "<unknown>";
            if (this.eventRecording) {
               eventName = accessor.getEventName(request);
            }

            // A null request key means this request is not recorded, though any remote string
            // found above is still returned.
            String requestKey = this.errorHandler.resolveRequestKey(state, true, host);
            if (requestKey != null) {
               boolean urlInName = this.errorHandler.isUrlInName();
               RequestInfo requestInfo = this.errorHandler.createRequestInfo(requestKey, urlInName ? host : null, eventName);
               if (trackingInfo instanceof FirstHitCallSite) {
                  ProbeHandler.registerPayload((FirstHitCallSite)trackingInfo, 32768);
               }

               state.threadManager.fillAsync(trackingInfo, requestInfo, 32768);
               // The async path stores the RequestInfo in the holder's payload for finishPayload
               // and its peers; the classic path stores it in the thread state for finishResponse
               // or finishError.
               if (urlHolder != null) {
                  urlHolder.__ejt_setPayload(requestInfo);
               } else {
                  state.context = requestInfo;
               }
            }
         }
      }

      return remoteString;
   }

   private String resolveUrl(ApacheAccessor accessor, Object request, Object requestTarget) {
      Object uri = accessor.getRequestTarget(request);
      if (uri == null) {
         uri = accessor.getRequestUri(request);
      }

      String host = String.valueOf(uri);
      if (requestTarget != null && !host.startsWith("http")) {
         if (host.length() > 0 && !host.startsWith("/")) {
            host = requestTarget + "/" + host;
         } else {
            host = requestTarget + host;
         }
      }

      return host;
   }

   /**
    * Classic completion hooks: the plain and minimal variants both end in finishResponse or
    * finishError.
    */
   public void onResponse(Object response, ApacheAccessor accessor) {
      this.finishResponse(response, accessor);
   }

   public void onError(Throwable throwable) {
      this.finishError(throwable);
   }

   /**
    * The class name is used only when recordCall must enter a new call site.
    */
   public Object traceSyncExecute(ApacheAccessor accessor, Object request, Object requestTarget) {
      return this.traceExecute(accessor, "org.apache.hc.client5.http.impl.classic.InternalHttpClient", request, requestTarget);
   }

   public void onMinimalResponse(Object response, ApacheAccessor accessor) {
      this.finishResponse(response, accessor);
   }

   public void onMinimalError(Throwable throwable) {
      this.finishError(throwable);
   }

   public Object traceMinimalExecute(ApacheAccessor accessor, Object request, Object requestTarget) {
      return this.traceExecute(accessor, "org.apache.hc.client5.http.impl.classic.MinimalHttpClient", request, requestTarget);
   }

   /**
    * Takes the RequestInfo left in the thread state by traceExecute and clears it, so a second
    * response on this thread cannot submit it again.
    */
   private void finishResponse(Object response, ApacheAccessor accessor) {
      HttpRequestState state = this.currentState();
      // The host is cleared on every outcome, even when nothing was recorded.
      state.host = null;
      RequestInfo info = state.context;
      if (info != null) {
         state.context = null;
         // With a null response, the cleared info is dropped without being submitted.
         if (response != null) {
            info.setStatusCode(accessor.getStatusCode(response));
            // Deferral applies only when the response class has exactly this name; any other
            // response class is submitted at once, even with deferred completion on.
            if (this.errorHandler.isDeferredCompletion() && response.getClass().getName().equals("org.apache.hc.client5.http.impl.classic.CloseableHttpResponse")) {
               Object responseKey = accessor.getResponseKey(response);
               if (responseKey != null) {
                  this.payloads.put(responseKey, info);
               } else {
                  this.errorHandler.submitRequestEvent(state.threadManager, info);
               }
            } else {
               this.errorHandler.submitRequestEvent(state.threadManager, info);
            }
         }
      }

   }

   /**
    * Clears the thread's context and records the throwable against its RequestInfo; with no
    * context it does nothing.
    */
   private void finishError(Throwable throwable) {
      HttpRequestState state = this.currentState();
      state.host = null;
      RequestInfo info = state.context;
      if (info != null) {
         state.context = null;
         this.errorHandler.recordError(throwable, info);
      }

   }

   /**
    * Acts only when requestTarget is non-null. recordCall runs with the thread's payloadInfo and
    * no holder, so any RequestInfo goes to state.context for finishResponse or finishError.
    */
   public Object traceExecute(ApacheAccessor accessor, String className, Object request, Object requestTarget) {
      if (requestTarget != null) {
         HttpRequestState state = this.currentState();
         String host = this.recordCall(null, state.payloadInfo, className, "doExecute", request, requestTarget, state, accessor);
         // A non-null remote string is kept in state.host and handed to the ValueMapper; its
         // result replaces requestTarget for the caller.
         if (host != null) {
            state.host = host;

            try {
               ValueMapper invoker = accessor.getInvoker();
               Object mappedRequest = invoker.mapValue(requestTarget, this.agentName, host);
               return mappedRequest;
            } catch (Throwable throwable) {
               ProbeHandler.handleThrowable(throwable);
            }
         }
      }

      return requestTarget;
   }

   /**
    * Pairs with finishResponse's deferred branch. remove makes sure a given entry is submitted at
    * most once, even if release runs again.
    */
   public void onRelease(Object responseEntity) {
      if (this.recording && this.errorHandler.isDeferredCompletion()) {
         RequestInfo info = (RequestInfo)this.payloads.remove(responseEntity);
         if (info != null) {
            this.errorHandler.submitRequestEvent((ProbeThreadManager)null, info);
         }
      }

   }

   /**
    * Wraps only when recording or remote tracking is on. MinimalHttpAsyncClient inner classes and
    * classes under com.zendeno.agent are returned unchanged, and any failure also returns the
    * original client.
    */
   public Object wrapAsyncClient(ApacheAccessor accessor, Object asyncClient) throws Throwable {
      if (asyncClient != null && (this.recording || this.isRemoteTracking())) {
         try {
            String asyncClientClassName = asyncClient.getClass().getName();
            if (!asyncClientClassName.startsWith("org.apache.hc.client5.http.impl.async.MinimalHttpAsyncClient$") && !asyncClientClassName.startsWith("com.zendeno.agent")) {
               return this.attachAsyncSite(accessor, asyncClient);
            }

            return asyncClient;
         } catch (Throwable throwable) {
            handleThrowable(throwable);
            return asyncClient;
         }
      } else {
         return asyncClient;
      }
   }

   public Object wrapAsyncExecute(ApacheAccessor accessor, Object exchangeHandler) throws Throwable {
      return exchangeHandler != null && (this.recording || this.isRemoteTracking()) ? this.attachAsyncSite(accessor, exchangeHandler) : exchangeHandler;
   }

   /**
    * Uses the thread's payloadInfo or else creates an async site. With neither, or with no request
    * holder, the handler is returned unwrapped. Otherwise the holder carries the CallSiteInfo as
    * its data and takes the handler's place.
    */
   private Object attachAsyncSite(ApacheAccessor accessor, Object exchangeHandler) throws Throwable {
      try {
         HttpRequestState state = this.currentState();
         CallSiteInfo orCreatePayloadId = state.payloadInfo;
         if (orCreatePayloadId == null) {
            orCreatePayloadId = state.threadManager.createAsyncSite(this.tracking, this.recording, 32768);
         }

         if (orCreatePayloadId == null) {
            return exchangeHandler;
         } else {
            PayloadAccess holder = accessor.holderOfRequest(exchangeHandler);
            if (holder == null) {
               return exchangeHandler;
            } else {
               holder.__ejt_setData(orCreatePayloadId);
               return holder;
            }
         }
      } catch (Throwable throwable) {
         handleThrowable(throwable);
         return exchangeHandler;
      }
   }

   /**
    * Same seeding as attachAsyncSite, but wraps the request producer with holderOfClient, and the
    * flag and null checks are made here.
    */
   public Object attachSite(ApacheAccessor accessor, Object requestProducer) throws Throwable {
      if (requestProducer != null && (this.recording || this.isRemoteTracking())) {
         try {
            HttpRequestState state = this.currentState();
            CallSiteInfo orCreatePayloadId = state.payloadInfo;
            if (orCreatePayloadId == null) {
               orCreatePayloadId = state.threadManager.createAsyncSite(this.tracking, this.recording, 32768);
            }

            if (orCreatePayloadId == null) {
               return requestProducer;
            } else {
               PayloadAccess holder = accessor.holderOfClient(requestProducer);
               if (holder == null) {
                  return requestProducer;
               } else {
                  holder.__ejt_setData(orCreatePayloadId);
                  return holder;
               }
            }
         } catch (Throwable throwable) {
            handleThrowable(throwable);
            return requestProducer;
         }
      } else {
         return requestProducer;
      }
   }

   /**
    * Works only when producer is already a holder, such as one returned by attachSite. The new
    * holder stores that producer holder itself, not its data, so the CallSiteInfo sits two levels
    * down: holder, then producer holder, then CallSiteInfo.
    */
   public Object copyData(ApacheAccessor accessor, Object inData, Object producer) throws Throwable {
      if (inData != null && producer instanceof PayloadAccess) {
         PayloadAccess sourceHolder = (PayloadAccess)producer;
         PayloadAccess holder = accessor.holderOfSource(inData);
         if (holder != null) {
            holder.__ejt_setData(sourceHolder);
            return holder;
         }
      }

      return inData;
   }

   /**
    * Copies only the producer holder's data, one level, into a new holder for requestTarget. The
    * cast throws ClassCastException if producer is not a PayloadAccess.
    */
   public Object transferData(ApacheAccessor accessor, Object producer, Object requestTarget) throws Throwable {
      if (producer != null && requestTarget != null) {
         PayloadAccess sourceHolder = (PayloadAccess)producer;
         PayloadAccess holder = accessor.holderOfResult(requestTarget);
         if (holder != null) {
            holder.__ejt_setData(sourceHolder.__ejt_getData());
            return holder;
         }
      }

      return requestTarget;
   }

   /**
    * Like copyData but reversed: the holder made for producer stores the inData holder itself, so
    * inData must be a PayloadAccess.
    */
   public Object adoptData(ApacheAccessor accessor, Object inData, Object producer) throws Throwable {
      if (inData != null && producer != null) {
         PayloadAccess sourceHolder = (PayloadAccess)inData;
         PayloadAccess holder = accessor.holderOfResult(producer);
         if (holder != null) {
            holder.__ejt_setData(sourceHolder);
            return holder;
         }
      }

      return producer;
   }

   /**
    * Expects the two-level chain built by attachSite and copyData or adoptData: producer's data is
    * a holder whose data is the CallSiteInfo. That inner holder receives the RequestInfo payload,
    * and a returned remote string causes requestTarget to be mapped.
    */
   public Object traceProduce(ApacheAccessor accessor, Object producer, Object requestTarget) throws Throwable {
      if (producer != null && requestTarget != null) {
         PayloadAccess urlHolder = (PayloadAccess)producer;
         PayloadAccess sourceHolder = (PayloadAccess)urlHolder.__ejt_getData();
         CallSiteInfo trackingInfo = (CallSiteInfo)sourceHolder.__ejt_getData();
         HttpRequestState state = this.currentState();
         // Empty class and method names are used only if the chain holds no CallSiteInfo and a new
         // site has to be entered.
         String host = this.recordCall(sourceHolder, trackingInfo, "", "", null, requestTarget, state, accessor);
         if (host != null) {
            ValueMapper invoker = accessor.getInvoker();
            return invoker.mapValue(requestTarget, this.agentName, host);
         }
      }

      return requestTarget;
   }

   /**
    * Sets the status from the response requestTarget. Without deferred completion, the payload is
    * cleared and submitted here; with it, the payload stays for releasePayload.
    */
   public void finishPayload(ApacheAccessor accessor, Object inData, Object requestTarget) {
      if (this.recording && requestTarget != null) {
         PayloadAccess holder = (PayloadAccess)inData;
         RequestInfo info = (RequestInfo)holder.__ejt_getPayload();
         if (info != null) {
            info.setStatusCode(accessor.getStatusCode(requestTarget));
            if (!this.errorHandler.isDeferredCompletion()) {
               holder.__ejt_setPayload(null);
               this.errorHandler.submitRequestEvent((ProbeThreadManager)null, info);
            }
         }

      }
   }

   /**
    * Clears the payload before submitting, so a repeated release finds null and submits nothing
    * more.
    */
   public void releasePayload(Object holderObject) {
      if (this.recording && this.errorHandler.isDeferredCompletion()) {
         PayloadAccess holder = (PayloadAccess)holderObject;
         RequestInfo info = (RequestInfo)holder.__ejt_getPayload();
         if (info != null) {
            holder.__ejt_setPayload(null);
            this.errorHandler.submitRequestEvent((ProbeThreadManager)null, info);
         }

      }
   }

   /**
    * A null exception leaves the payload in place; otherwise it is cleared and recorded as an
    * error, so a later release does not also submit it.
    */
   public void failPayload(Object inData, Exception requestTarget) {
      if (this.recording && requestTarget != null) {
         PayloadAccess holder = (PayloadAccess)inData;
         RequestInfo info = (RequestInfo)holder.__ejt_getPayload();
         if (info != null) {
            holder.__ejt_setPayload(null);
            this.errorHandler.recordError(requestTarget, info);
         }

      }
   }

   /**
    * Wraps the runnable in a ContextRunnable with a fresh async site from the current thread; if
    * either flag is off or no site is created, the runnable is returned as it is.
    */
   public Runnable wrapRunnable(Runnable runnable) {
      if (runnable != null) {
         boolean recording = this.recording;
         boolean remoteTracking = this.isRemoteTracking();
         if (recording || remoteTracking) {
            HttpRequestState state = this.currentState();
            CallSiteInfo trackingInfo = state.threadManager.createAsyncSite(remoteTracking, recording, 32768);
            if (trackingInfo != null) {
               return new ContextRunnable(trackingInfo, runnable);
            }
         }
      }

      return runnable;
   }
}
