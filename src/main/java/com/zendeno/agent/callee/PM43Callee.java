/*
 * Passes method enter, exit and exception events to a MethodProbe held in a static field. Each
 * does nothing while the field is null and sends any Throwable from the probe to handleThrowable.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.scripting.MethodContext;
import com.zendeno.agent.probe.scripting.MethodProbe;

/**
 * Probe module 43 callee.
 */
public final class PM43Callee{

  public static MethodProbe probe;

  /*
     -- callee methods --
  */

  public static void __ejt_i_enter_method(Class p1, Object p2, Object p3, Object p4, int p5) throws Throwable{
    MethodProbe probe = PM43Callee.probe;
    if( probe == null ) return;
    try{
      // The second argument must be a MethodContext and the fourth an Object array; the Class and
      // the int go through unchanged.
      probe.methodEnter(p1, (MethodContext)p2, p3, (Object[])p4, p5);
    }catch(Throwable t){
      PM43Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_exit_method(Object p1, Class p2, Object p3, int p4) throws Throwable{
    MethodProbe probe = PM43Callee.probe;
    if( probe == null ) return;
    try{
      // The exit and exception hooks take the Class second, not first as the enter hook does.
      probe.methodExit(p1, p2, (MethodContext)p3, p4);
    }catch(Throwable t){
      PM43Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_exception_method(Throwable p1, Class p2, Object p3, int p4) throws Throwable{
    MethodProbe probe = PM43Callee.probe;
    if( probe == null ) return;
    try{
      probe.methodException(p1, p2, (MethodContext)p3, p4);
    }catch(Throwable t){
      PM43Callee.probe.handleThrowable(t);
    }
  }

}
