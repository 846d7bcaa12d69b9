/*
 * Forwards task submission and task run events from executor, scheduled-pool, fork-join,
 * completable, invocation-event and display code to the shared ThreadTrackingProbe. Enter hooks
 * that take a task, job collection or context return whatever the probe hands back, and the
 * instrumented code goes on with that object. Exit hooks tell the probe that the matching scope
 * has ended. The scheduled-pool and fork-join exits also pass the task object back. Every hook is
 * a no-op while the probe is null, and every hook sends probe failures to handleThrowable.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.controller.IndexedAccessor;
import com.zendeno.agent.probe.controller.ThreadTrackingProbe;

import java.util.Collection;

/**
 * Enter hooks that return a value hand back the object to use in place of the passed one; when no
 * probe is set or the probe fails, the original object is returned unchanged.
 */
public final class PM9Callee {

  /**
   * Each hook reads this field once into a local. While it is null, enter hooks hand back their
   * input object and exit hooks do nothing.
   */
  public static ThreadTrackingProbe probe;

  public static Object __ejt_i_enter_executorCallable(Object c, Object result) throws Throwable {
    // The local is named c1 because c is already the first parameter. The probe gets c as its
    // first argument and result as the object to track or replace.
    ThreadTrackingProbe c1 = probe;
    if (c1 == null) {
      return result;
    }
    try {
      // Whatever trackCallable returns, including null, is what the caller receives. Only a thrown
      // Throwable falls back to result.
      return c1.trackCallable(c, result);
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
      return result;
    }
  }

  /**
   * This exit calls exitInvokeAll and takes no argument, unlike the scheduled-pool and fork-join
   * exits, which pass their task object back as p0.
   */
  public static void __ejt_i_exit_executorCallable() throws Throwable {
    ThreadTrackingProbe c = probe;
    if (c == null) {
      return;
    }
    try {
      c.exitInvokeAll();
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
    }
  }

  public static void __ejt_i_exit_scheduledThreadPoolExecutorRunnable(Object p0) throws Throwable {
    ThreadTrackingProbe c = probe;
    if (c == null) {
      return;
    }
    try {
      c.exitRunnableChecked(p0);
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
    }
  }

  public static Object __ejt_i_enter_scheduledThreadPoolExecutorRunnable(Object c, Object result)
      throws Throwable {
    ThreadTrackingProbe c1 = probe;
    if (c1 == null) {
      return result;
    }
    try {
      return c1.trackRunnableChecked(c, result);
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
      return result;
    }
  }

  public static void __ejt_i_enter_dispatchInvocationEvent(Object event) throws Throwable {
    ThreadTrackingProbe c = probe;
    if (c == null) {
      return;
    }
    try {
      // The same event object reaches recordCallSite in the initInvocationEvent exit hook and
      // resumeCallSite here. The dispatch exit hook then calls exitCurrentInterception.
      c.resumeCallSite(event);
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
    }
  }

  public static void __ejt_i_exit_dispatchInvocationEvent() throws Throwable {
    ThreadTrackingProbe c = probe;
    if (c == null) {
      return;
    }
    try {
      c.exitCurrentInterception();
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
    }
  }

  public static void __ejt_i_enter_completableRun() throws Throwable {
    ThreadTrackingProbe c = probe;
    if (c == null) {
      return;
    }
    try {
      // saveThreadState here and restoreThreadState in the exit hook bracket the completable run.
      // Neither takes arguments, so these hooks pass no state between the two calls.
      c.saveThreadState();
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
    }
  }

  public static void __ejt_i_exit_completableRun() throws Throwable {
    ThreadTrackingProbe c = probe;
    if (c == null) {
      return;
    }
    try {
      c.restoreThreadState();
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
    }
  }

  public static Object __ejt_i_enter_tptExecutorRunnable(Object c, Object result)
      throws Throwable {
    ThreadTrackingProbe c1 = probe;
    if (c1 == null) {
      return result;
    }
    try {
      return c1.trackRunnableNested(c, result);
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
      return result;
    }
  }

  public static void __ejt_i_exit_tptExecutorRunnable() throws Throwable {
    ThreadTrackingProbe c = probe;
    if (c == null) {
      return;
    }
    try {
      c.exitRunnable();
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
    }
  }

  /**
   * This exit calls exitInvokeAny while its enter hook below calls trackCallableNested. Enter and
   * exit method names do not line up one to one in this class, so check the probe method, not the
   * hook name, when changing a pair.
   */
  public static void __ejt_i_exit_tptExecutorCallable() throws Throwable {
    ThreadTrackingProbe c = probe;
    if (c == null) {
      return;
    }
    try {
      c.exitInvokeAny();
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
    }
  }

  public static Object __ejt_i_enter_tptExecutorCallable(Object c, Object result)
      throws Throwable {
    ThreadTrackingProbe c1 = probe;
    if (c1 == null) {
      return result;
    }
    try {
      return c1.trackCallableNested(c, result);
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
      return result;
    }
  }

  public static Object __ejt_i_enter_executorRunnable(Object c, Object result) throws Throwable {
    ThreadTrackingProbe c1 = probe;
    if (c1 == null) {
      return result;
    }
    try {
      return c1.trackRunnable(c, result);
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
      return result;
    }
  }

  public static void __ejt_i_exit_executorRunnable() throws Throwable {
    ThreadTrackingProbe c = probe;
    if (c == null) {
      return;
    }
    try {
      c.exitSchedule();
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
    }
  }

  public static Object __ejt_i_enter_scheduledThreadPoolExecutorCallable(Object c, Object result)
      throws Throwable {
    ThreadTrackingProbe c1 = probe;
    if (c1 == null) {
      return result;
    }
    try {
      // Guarded callable tracking pairs with exitGuarded, which gets the scheduled task object
      // back as p0 at exit.
      return c1.trackCallableGuarded(c, result);
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
      return result;
    }
  }

  public static void __ejt_i_exit_scheduledThreadPoolExecutorCallable(Object p0)
      throws Throwable {
    ThreadTrackingProbe c = probe;
    if (c == null) {
      return;
    }
    try {
      c.exitGuarded(p0);
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
    }
  }

  public static Object __ejt_i_enter_vertxSchedule(Object c, Object result) throws Throwable {
    ThreadTrackingProbe c1 = probe;
    if (c1 == null) {
      return result;
    }
    try {
      // The task argument must be an IndexedAccessor. Any other type fails the cast inside the
      // try, and result is returned unchanged.
      return c1.trackProbeObject((IndexedAccessor) c, result);
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
      return result;
    }
  }

  public static Object __ejt_i_enter_forkJoinRunnable(Object c, Object result) throws Throwable {
    ThreadTrackingProbe c1 = probe;
    if (c1 == null) {
      return result;
    }
    try {
      // trackRunnableGuarded on entry pairs with exitRunnableGuarded on exit, which is given the
      // task object as p0.
      return c1.trackRunnableGuarded(c, result);
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
      return result;
    }
  }

  public static void __ejt_i_exit_forkJoinRunnable(Object p0) throws Throwable {
    ThreadTrackingProbe c = probe;
    if (c == null) {
      return;
    }
    try {
      c.exitRunnableGuarded(p0);
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
    }
  }

  public static void __ejt_i_exit_initInvocationEvent(Object event) throws Throwable {
    ThreadTrackingProbe c = probe;
    if (c == null) {
      return;
    }
    try {
      c.recordCallSite(event);
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
    }
  }

  public static Object __ejt_i_enter_tptInvokeMany(Object c, Object jobs) throws Throwable {
    ThreadTrackingProbe c1 = probe;
    if (c1 == null) {
      return jobs;
    }
    try {
      // jobs is cast to a raw Collection inside the try. A non-collection and a probe failure both
      // return jobs unchanged, and a null jobs reaches the probe as null.
      return c1.trackCollectionChecked(c, (Collection) jobs);
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
      return jobs;
    }
  }

  public static void __ejt_i_exit_tptInvokeMany() throws Throwable {
    ThreadTrackingProbe c = probe;
    if (c == null) {
      return;
    }
    try {
      c.exitSubmit();
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
    }
  }

  public static void __ejt_i_enter_vertxHandle(Object p0) throws Throwable {
    ThreadTrackingProbe c = probe;
    if (c == null) {
      return;
    }
    try {
      // recordProbeType receives the handler argument on entry. The exit hook ends the scope with
      // exitInterceptionScope and passes no argument.
      c.recordProbeType(p0);
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
    }
  }

  public static void __ejt_i_exit_vertxHandle() throws Throwable {
    ThreadTrackingProbe c = probe;
    if (c == null) {
      return;
    }
    try {
      c.exitInterceptionScope();
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
    }
  }

  public static Object __ejt_i_enter_invokeMany(Object c, Object jobs) throws Throwable {
    ThreadTrackingProbe c1 = probe;
    if (c1 == null) {
      return jobs;
    }
    try {
      // This is the counterpart of the tptInvokeMany hook: it calls trackCollection instead of
      // trackCollectionChecked. Its exit calls exitExecute, while the tptInvokeMany exit calls
      // exitSubmit.
      return c1.trackCollection(c, (Collection) jobs);
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
      return jobs;
    }
  }

  public static void __ejt_i_exit_invokeMany() throws Throwable {
    ThreadTrackingProbe c = probe;
    if (c == null) {
      return;
    }
    try {
      c.exitExecute();
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
    }
  }

  /**
   * Only a context object is passed, so trackTaskStart gets no second argument. Its result
   * replaces ctx, and exitTask closes the scope.
   */
  public static Object __ejt_i_enter_displayExec(Object ctx) throws Throwable {
    ThreadTrackingProbe c = probe;
    if (c == null) {
      return ctx;
    }
    try {
      return c.trackTaskStart(ctx);
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
      return ctx;
    }
  }

  public static void __ejt_i_exit_displayExec() throws Throwable {
    ThreadTrackingProbe c = probe;
    if (c == null) {
      return;
    }
    try {
      c.exitTask();
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
    }
  }
}
