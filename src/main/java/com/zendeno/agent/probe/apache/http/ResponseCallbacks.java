/*
 * Stands in for a response's callbacks so the probe can end, fail or name the request span as the
 * response progresses, while still calling the callbacks that were there before. The constructor
 * captures the existing consumers through a ResponseAccessor. The as* methods hand out small
 * wrappers that route each callback to the matching on* method, and the instance itself serves as
 * the body consumer. The shared context field is cleared once the span is ended or failed, so any
 * callback that arrives later only forwards to the original consumer.
 */
package com.zendeno.agent.probe.apache.http;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class ResponseCallbacks implements BiConsumer {
   private final ReactorConnectInterceptor probe;
   final BiConsumer responseConsumer;
   final BiConsumer errorConsumer;
   final BiConsumer completeConsumer;
   final BiConsumer bodyConsumer;
   final Consumer closeConsumer;
   /**
    * Set to null after the span ends or an error is recorded, which keeps later callbacks from
    * reporting the same request twice.
    */
   HttpRequestProbe.RequestInfo context;
   private final boolean bodyTracked;
   private final ResponseAccessor handler;

   /**
    * completion decides whether the complete consumer is captured, and tracked whether the close
    * consumer is; when a flag is false, that field stays null and the callback only reaches the
    * probe.
    */
   public ResponseCallbacks(ReactorConnectInterceptor probe, HttpRequestProbe.RequestInfo context, boolean tracked, boolean completion, ResponseAccessor handler, Object response) {
      this.probe = probe;
      this.context = context;
      this.bodyTracked = tracked;
      this.handler = handler;
      BiConsumer responseConsumer = handler.getResponseConsumer(response);
      BiConsumer errorConsumer = handler.getErrorConsumer(response);
      BiConsumer completeConsumer = completion ? handler.getCompleteConsumer(response) : null;
      BiConsumer bodyConsumer = handler.getBodyConsumer(response);
      Consumer closeConsumer = tracked ? handler.getCloseConsumer(response) : null;
      // Unwrap consumers installed by an earlier instance so wrappers do not chain
      this.bodyConsumer = bodyConsumer instanceof ResponseCallbacks ? ((ResponseCallbacks)bodyConsumer).bodyConsumer : bodyConsumer;
      this.responseConsumer = responseConsumer instanceof ResponseCallbacks.ResponseWrapper
         ? ((ResponseCallbacks.ResponseWrapper)responseConsumer).owner.responseConsumer
         : responseConsumer;
      this.errorConsumer = errorConsumer instanceof ResponseCallbacks.ErrorWrapper
         ? ((ResponseCallbacks.ErrorWrapper)errorConsumer).owner.errorConsumer
         : errorConsumer;
      this.completeConsumer = completeConsumer instanceof ResponseCallbacks.CompleteWrapper
         ? ((ResponseCallbacks.CompleteWrapper)completeConsumer).owner.completeConsumer
         : completeConsumer;
      this.closeConsumer = closeConsumer instanceof ResponseCallbacks.CloseWrapper
         ? ((ResponseCallbacks.CloseWrapper)closeConsumer).owner.closeConsumer
         : closeConsumer;
   }

   public BiConsumer asResponseConsumer() {
      return new ResponseCallbacks.ResponseWrapper(this);
   }

   public BiConsumer asErrorConsumer() {
      return new ResponseCallbacks.ErrorWrapper(this);
   }

   public BiConsumer asCompleteConsumer() {
      return new ResponseCallbacks.CompleteWrapper(this);
   }

   public Consumer asCloseConsumer() {
      return new ResponseCallbacks.CloseWrapper(this);
   }

   public void accept(Object t, Object u) {
      HttpRequestProbe.RequestInfo requestInfo = this.context;
      // endSegment receives the inverse of bodyTracked. The context is cleared only when it
      // returns true; otherwise the context stays for later callbacks such as onClose.
      if (requestInfo != null && this.probe.endSegment(this.handler, requestInfo, t, !this.bodyTracked)) {
         this.context = null;
      }

      if (this.bodyConsumer != null) {
         this.bodyConsumer.accept(t, u);
      }
   }

   public void onResponse(Object t, Object u) {
      this.failIfThrowable(u);
      if (this.responseConsumer != null) {
         this.responseConsumer.accept(t, u);
      }
   }

   public void onError(Object t, Object u) {
      this.failIfThrowable(u);
      if (this.errorConsumer != null) {
         this.errorConsumer.accept(t, u);
      }
   }

   public void onClose(Object t) {
      HttpRequestProbe.RequestInfo requestInfo = this.context;
      // A close ends the span only when a non-zero status code has been recorded; otherwise the
      // context is kept.
      if (requestInfo != null && requestInfo.getStatusCode() != 0) {
         this.probe.endSpan(requestInfo);
         this.context = null;
      }

      if (this.closeConsumer != null) {
         this.closeConsumer.accept(t);
      }
   }

   private void failIfThrowable(Object u) {
      HttpRequestProbe.RequestInfo requestInfo = this.context;
      // Only a Throwable second argument counts as a failure: it records the error and clears the
      // context, and the original consumer is still called afterwards.
      if (requestInfo != null && u instanceof Throwable) {
         this.probe.recordError(requestInfo, (Throwable)u);
         this.context = null;
      }
   }

   public void onComplete(Object t, Object u) {
      HttpRequestProbe.RequestInfo requestInfo = this.context;
      if (requestInfo != null) {
         // Applies the name derived from the response but keeps the context, because completion
         // does not end the span here.
         this.probe.applyResponseName(this.handler, requestInfo, t);
      }

      if (this.completeConsumer != null) {
         this.completeConsumer.accept(t, u);
      }
   }

   /**
    * Each wrapper forwards one callback kind to its owner. Its distinct type lets a later
    * constructor recognise it and reach the owner's original consumer.
    */
   static class CloseWrapper implements Consumer {
      final ResponseCallbacks owner;

      public CloseWrapper(ResponseCallbacks owner) {
         this.owner = owner;
      }

      public void accept(Object t) {
         this.owner.onClose(t);
      }
   }

   static class CompleteWrapper implements BiConsumer {
      final ResponseCallbacks owner;

      public CompleteWrapper(ResponseCallbacks owner) {
         this.owner = owner;
      }

      public void accept(Object t, Object u) {
         this.owner.onComplete(t, u);
      }
   }

   static class ErrorWrapper implements BiConsumer {
      final ResponseCallbacks owner;

      public ErrorWrapper(ResponseCallbacks owner) {
         this.owner = owner;
      }

      public void accept(Object t, Object u) {
         this.owner.onError(t, u);
      }
   }

   static class ResponseWrapper implements BiConsumer {
      final ResponseCallbacks owner;

      public ResponseWrapper(ResponseCallbacks owner) {
         this.owner = owner;
      }

      public void accept(Object t, Object u) {
         this.owner.onResponse(t, u);
      }
   }
}
