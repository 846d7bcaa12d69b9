/*
 * Forwards thread events to the shared ThreadProbe: renaming, starting, and entering or leaving
 * sleep. Each hook returns at once while the probe is null, and sends any Throwable from the probe
 * call to handleThrowable.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.controller.ThreadProbe;

public final class PM6Callee {

  public static ThreadProbe probe;

  public static void __ejt_i_enter_setName(Object t, Object name) throws Throwable {
    ThreadProbe c = probe;
    if (c == null) {
      return;
    }
    try {
      // Both casts happen inside the try, so an argument that is not a Thread or a String is
      // reported through handleThrowable.
      c.setThreadName((Thread) t, (String) name);
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
    }
  }

  public static void __ejt_i_exit_sleep() throws Throwable {
    ThreadProbe c = probe;
    if (c == null) {
      return;
    }
    try {
      c.exitSleep();
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
    }
  }

  public static void __ejt_i_enter_sleep() throws Throwable {
    ThreadProbe c = probe;
    if (c == null) {
      return;
    }
    try {
      c.enterSleep();
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
    }
  }

  /**
   * The native sleep hooks report through the same enterSleep and exitSleep calls as the plain
   * sleep hooks, so the probe receives nothing that tells the two apart.
   */
  public static void __ejt_i_exit_nativeSleep() throws Throwable {
    ThreadProbe c = probe;
    if (c == null) {
      return;
    }
    try {
      c.exitSleep();
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
    }
  }

  public static void __ejt_i_enter_nativeSleep() throws Throwable {
    ThreadProbe c = probe;
    if (c == null) {
      return;
    }
    try {
      c.enterSleep();
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
    }
  }

  public static void __ejt_i_enter_start(Object thread) throws Throwable {
    ThreadProbe c = probe;
    if (c == null) {
      return;
    }
    try {
      c.registerThreadStart(thread);
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
    }
  }
}
