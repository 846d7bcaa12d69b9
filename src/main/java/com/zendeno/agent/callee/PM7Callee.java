/*
 * Relays entry, normal exit and exceptional exit of instrumented methods to the shared
 * MethodProbe. The class, MethodContext and integer id pass through unchanged to all three probe
 * methods. Nothing happens while the probe is null, and probe failures go to handleThrowable.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.scripting.MethodContext;
import com.zendeno.agent.probe.scripting.MethodProbe;

public final class PM7Callee {

  public static MethodProbe probe;

  public static void __ejt_i_enter_method(
      Class clazz, Object msParam, Object thisParam, Object args, int id) throws Throwable {
    MethodProbe c = probe;
    if (c == null) {
      return;
    }
    try {
      // args is cast to Object[] here. A null stays null, and any other non-array type throws
      // ClassCastException into the catch.
      c.methodEnter(clazz, (MethodContext) msParam, thisParam, (Object[]) args, id);
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
    }
  }

  public static void __ejt_i_exit_method(Object result, Class clazz, Object msParam, int id) throws Throwable {
    MethodProbe c = probe;
    if (c == null) {
      return;
    }
    try {
      c.methodExit(result, clazz, (MethodContext) msParam, id);
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
    }
  }

  public static void __ejt_i_exception_method(
      Throwable cause, Class clazz, Object msParam, int id) throws Throwable {
    MethodProbe c = probe;
    if (c == null) {
      return;
    }
    try {
      c.methodException(cause, clazz, (MethodContext) msParam, id);
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
    }
  }
}
