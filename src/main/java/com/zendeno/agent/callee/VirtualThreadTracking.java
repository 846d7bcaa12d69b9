/*
 * Wraps a Runnable so the NewThreadProbe first receives the enqueue time captured at construction,
 * and then the task runs. There is no exit hook, so nothing is reported after the task returns or
 * throws.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.controller.NewThreadProbe;

public class VirtualThreadTracking implements Runnable {
  private final Runnable task;
  private final NewThreadProbe tracker;
  private final long enqueueMs;

  public VirtualThreadTracking(Runnable task, NewThreadProbe tracker, long enqueueMs) {
    this.task = task;
    this.tracker = tracker;
    this.enqueueMs = enqueueMs;
  }

  @Override
  public void run() {
    __ejt_enter();
    task.run();
  }

  private void __ejt_enter() {
    tracker.setVirtualThreadStartMethod(enqueueMs);
  }
}
