/*
 * Forwards hook calls to an embedded PayloadProbe held in a static field, with one static method
 * per hook. Each method first copies the field into a local and returns at once while it is null,
 * so the hooks do nothing until a probe is assigned. Otherwise it casts its Object arguments to
 * the types the probe method takes and calls that method inside a try block. Any Throwable,
 * including a ClassCastException from one of the casts, goes to handleThrowable and is not
 * rethrown here. None of the methods return a value.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.embedded.PayloadProbe;

/**
 * Probe module 40 callee.
 */
public final class PM40Callee{

  /**
   * Assigned from outside this class; while it stays null, every hook below returns without
   * touching its arguments.
   */
  public static PayloadProbe probe;

  /*
     -- callee methods --
  */

  public static void __ejt_i_enter_closeControlObject(Class p1, Object p2, Object p3) throws Throwable{
    // Reading the field once into a local means the null check and the call below use the same
    // probe reference, even if the field is reassigned in between.
    PayloadProbe probe = PM40Callee.probe;
    if( probe == null ) return;
    try{
      // The second argument must be a Class or null; any other type fails the cast inside the try,
      // and handleThrowable deals with the exception.
      probe.closeControlObject(p1, (Class)p2, p3);
    }catch(Throwable t){
      PM40Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_enterPayloadAll(Class p1, Object p2, Object p3, Object p4) throws Throwable{
    PayloadProbe probe = PM40Callee.probe;
    if( probe == null ) return;
    try{
      // The fourth argument is cast to Enum, and a null reference passes that cast unchanged, so
      // null reaches enterPayloadAll as null.
      probe.enterPayloadAll(p1, (Class)p2, p3, (Enum)p4);
    }catch(Throwable t){
      PM40Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_registerPayload(Class p1, Object p2) throws Throwable{
    PayloadProbe probe = PM40Callee.probe;
    if( probe == null ) return;
    try{
      probe.registerPayload(p1, (Class)p2);
    }catch(Throwable t){
      PM40Callee.probe.handleThrowable(t);
    }
  }

  /**
   * With no arguments there is no cast that can fail, so only the probe call itself can throw
   * here.
   */
  public static void __ejt_i_enter_exitThreadState() throws Throwable{
    PayloadProbe probe = PM40Callee.probe;
    if( probe == null ) return;
    try{
      probe.exitThreadState();
    }catch(Throwable t){
      PM40Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_exitPayload(Object p1) throws Throwable{
    PayloadProbe probe = PM40Callee.probe;
    if( probe == null ) return;
    try{
      probe.exitPayload((String)p1);
    }catch(Throwable t){
      PM40Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_enterThreadState(Object p1) throws Throwable{
    PayloadProbe probe = PM40Callee.probe;
    if( probe == null ) return;
    try{
      probe.enterThreadState((Enum)p1);
    }catch(Throwable t){
      PM40Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_openControlObject(Class p1, Object p2, Object p3, Object p4) throws Throwable{
    PayloadProbe probe = PM40Callee.probe;
    if( probe == null ) return;
    try{
      // Of the four arguments, only the second and fourth are cast; the third reaches
      // openControlObject as a plain Object.
      probe.openControlObject(p1, (Class)p2, p3, (String)p4);
    }catch(Throwable t){
      PM40Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_enterPayload(Class p1, Object p2) throws Throwable{
    PayloadProbe probe = PM40Callee.probe;
    if( probe == null ) return;
    try{
      probe.enterPayload(p1, (Class)p2);
    }catch(Throwable t){
      PM40Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_registerSplit(Class p1, Object p2) throws Throwable{
    PayloadProbe probe = PM40Callee.probe;
    if( probe == null ) return;
    try{
      probe.registerSplit(p1, (Class)p2);
    }catch(Throwable t){
      PM40Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_enterSplit(Class p1, Object p2, Object p3) throws Throwable{
    PayloadProbe probe = PM40Callee.probe;
    if( probe == null ) return;
    try{
      // The third argument is cast to String before it is passed on, while the first goes through
      // as the Class it already is.
      probe.enterSplit(p1, (Class)p2, (String)p3);
    }catch(Throwable t){
      PM40Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_exitSplit() throws Throwable{
    PayloadProbe probe = PM40Callee.probe;
    if( probe == null ) return;
    try{
      probe.exitSplit();
    }catch(Throwable t){
      PM40Callee.probe.handleThrowable(t);
    }
  }

}
