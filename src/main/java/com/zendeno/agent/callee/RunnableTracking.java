/*
 * Wraps a Runnable so the hooks inherited from ProbeBase run around it: __ejt_enter before the
 * task and __ejt_exit after it.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.controller.ThreadTrackingProbe;
import com.zendeno.agent.probe.wrapper.ProbeBase;

public class RunnableTracking extends ProbeBase implements Runnable {
  private final Runnable task;

  public RunnableTracking(
      Runnable task, int listenerProbeId, ThreadTrackingProbe trackingProbe, int nodeType) {
    super(listenerProbeId, trackingProbe, nodeType);
    this.task = task;
  }

  @Override
  public void run() {
    __ejt_enter();
    try {
      task.run();
    } finally {
      // Because this is in a finally block, the exit is reported even when the task throws, so
      // each enter has a matching exit.
      __ejt_exit();
    }
  }
}
