/*
 * Runs a wrapped task with the current thread's request state carrying the given call-site info,
 * which is cleared in a finally block so it never outlives the task, even when the task throws.
 */
package com.zendeno.agent.probe.apache.http;

import com.zendeno.agent.probe.CallSiteInfo;

class ContextRunnable implements Runnable {
   private final CallSiteInfo probe;
   private final Runnable task;

   public ContextRunnable(CallSiteInfo probe, Runnable task) {
      this.probe = probe;
      this.task = task;
   }

   public void run() {
      HttpRequestState r = HttpRequestProbe.getThreadState();
      r.payloadInfo = this.probe;

      try {
         this.task.run();
      } finally {
         r.payloadInfo = null;
      }
   }
}
