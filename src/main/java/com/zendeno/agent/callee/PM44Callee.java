/*
 * Forwards coroutine hooks to a CoroutineProbe held in a static field. Each hook returns at once
 * while the field is null and sends any Throwable from the probe to handleThrowable. Hook names
 * differ from the probe methods they reach: the enter and exit hooks of dispatch call
 * incrementDepth and decrementDepth, those of ktorResume call resumeContinuation and
 * exitContinuation, and those of invokeSuspend call enterContinuation and exitContinuationWith.
 * Only recordResume receives a cast argument.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.controller.CoroutineProbe;

/**
 * Probe module 44 callee.
 */
public final class PM44Callee{

  /**
   * While this is null, every hook in the class is a no-op.
   */
  public static CoroutineProbe probe;

  /*
     -- callee methods --
  */

  public static void __ejt_i_enter_initSub(int p1) throws Throwable{
    CoroutineProbe probe = PM44Callee.probe;
    if( probe == null ) return;
    try{
      // initSub reaches setLabel with its int unchanged; initSubParam below also passes an object
      // and goes to setLabelFor.
      probe.setLabel(p1);
    }catch(Throwable t){
      PM44Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_dispatch() throws Throwable{
    CoroutineProbe probe = PM44Callee.probe;
    if( probe == null ) return;
    try{
      // This pairs with the exit hook of dispatch just below, which calls decrementDepth.
      probe.incrementDepth();
    }catch(Throwable t){
      PM44Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_exit_dispatch() throws Throwable{
    CoroutineProbe probe = PM44Callee.probe;
    if( probe == null ) return;
    try{
      probe.decrementDepth();
    }catch(Throwable t){
      PM44Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_initSubParam(Object p1, int p2) throws Throwable{
    CoroutineProbe probe = PM44Callee.probe;
    if( probe == null ) return;
    try{
      probe.setLabelFor(p1, p2);
    }catch(Throwable t){
      PM44Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_initBase(Class p1, Object p2, Object p3) throws Throwable{
    CoroutineProbe probe = PM44Callee.probe;
    if( probe == null ) return;
    try{
      // initBase calls recordSuspend and forwards all three arguments without casts.
      probe.recordSuspend(p1, p2, p3);
    }catch(Throwable t){
      PM44Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_ktorExecute(Class p1, Object p2, Object p3, Object p4, int p5) throws Throwable{
    CoroutineProbe probe = PM44Callee.probe;
    if( probe == null ) return;
    try{
      // This is the one cast in the class: the second argument must be a CoroutineProbe.DepthSlot
      // or null, and any other type ends in handleThrowable.
      probe.recordResume(p1, (CoroutineProbe.DepthSlot)p2, p3, p4, p5);
    }catch(Throwable t){
      PM44Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_exit_ktorResume() throws Throwable{
    CoroutineProbe probe = PM44Callee.probe;
    if( probe == null ) return;
    try{
      probe.exitContinuation();
    }catch(Throwable t){
      PM44Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_ktorResume(Object p1) throws Throwable{
    CoroutineProbe probe = PM44Callee.probe;
    if( probe == null ) return;
    try{
      probe.resumeContinuation(p1);
    }catch(Throwable t){
      PM44Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_exit_invokeSuspend(Object p1) throws Throwable{
    CoroutineProbe probe = PM44Callee.probe;
    if( probe == null ) return;
    try{
      // Unlike the ktorResume exit hook, which calls exitContinuation with nothing, this exit hook
      // passes one object on to the probe.
      probe.exitContinuationWith(p1);
    }catch(Throwable t){
      PM44Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_invokeSuspend(Object p1) throws Throwable{
    CoroutineProbe probe = PM44Callee.probe;
    if( probe == null ) return;
    try{
      probe.enterContinuation(p1);
    }catch(Throwable t){
      PM44Callee.probe.handleThrowable(t);
    }
  }

}
