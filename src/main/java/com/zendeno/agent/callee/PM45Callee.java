/*
 * Returns the Runnable from wrapRunnable in place of its argument, or the argument itself when the
 * probe field is null or the call throws.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.controller.NewThreadProbe;

/**
 * Probe module 45 callee.
 */
public final class PM45Callee{

  public static NewThreadProbe probe;

  /*
     -- callee methods --
  */

  public static Object __ejt_i_enter_newThread(Object p1) throws Throwable{
    NewThreadProbe probe = PM45Callee.probe;
    if( probe == null ) return p1;
    try{
      return probe.wrapRunnable((Runnable)p1);
    }catch(Throwable t){
      PM45Callee.probe.handleThrowable(t);
    }
    return p1;
  }

}
