/*
 * Static hooks that instrumented servlet and Jetty code calls on request entry, exit, failure and
 * status setting. Each hook forwards its arguments to the probe in the shared static field, and
 * does nothing while that field is null. The service and status hooks use the probe's
 * ServletProbe2 methods, and the Jetty hooks use its ServletProbe methods. Any Throwable from the
 * probe call goes to handleThrowable instead of being rethrown directly.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.servlet.AbstractRequestAccessor;
import com.zendeno.agent.probe.servlet.RequestAccessor;
import com.zendeno.agent.probe.servlet.ServletProbe;
import com.zendeno.agent.probe.servlet.ServletProbe2;

public final class PM4Callee {

  /**
   * Every hook in this class shares this field. While it is null, each hook returns at once
   * without touching its arguments.
   */
  public static ServletProbe probe;

  public static void __ejt_i_enter_service(Object request, Object response, Object servlet)
      throws Throwable {
    // The field is read once into a local, so the null check and the call see the same probe even
    // if the field is reassigned in between.
    ServletProbe2 c = probe;
    if (c == null) {
      return;
    }
    try {
      // The cast is inside the try, so a request that is not an AbstractRequestAccessor ends up in
      // handleThrowable instead of in the caller.
      c.onEnter((AbstractRequestAccessor) request, response, servlet);
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
    }
  }

  public static void __ejt_i_exit_service() throws Throwable {
    ServletProbe2 c = probe;
    if (c == null) {
      return;
    }
    try {
      c.onExit();
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
    }
  }

  public static void __ejt_i_exception_service(Throwable throwable) throws Throwable {
    ServletProbe2 c = probe;
    if (c == null) {
      return;
    }
    try {
      c.onError(throwable);
    } catch (Throwable newThrowable) {
      probe.handleThrowable(newThrowable);
    }
  }

  public static void __ejt_i_enter_jetty(Object hsparam, Object reqattr) throws Throwable {
    ServletProbe c = probe;
    if (c == null) {
      return;
    }
    try {
      c.beginRequest((RequestAccessor) hsparam, reqattr);
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
    }
  }

  public static void __ejt_i_exit_jetty(boolean r) throws Throwable {
    ServletProbe c = probe;
    if (c == null) {
      return;
    }
    try {
      c.endRequest(r);
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
    }
  }

  public static void __ejt_i_exception_jetty(Throwable throwable) throws Throwable {
    ServletProbe c = probe;
    if (c == null) {
      return;
    }
    try {
      c.reportError(throwable);
    } catch (Throwable newThrowable) {
      probe.handleThrowable(newThrowable);
    }
  }

  public static void __ejt_i_enter_status(int status) throws Throwable {
    ServletProbe2 c = probe;
    if (c == null) {
      return;
    }
    try {
      c.setResponseStatus(status);
    } catch (Throwable throwable) {
      probe.handleThrowable(throwable);
    }
  }
}
