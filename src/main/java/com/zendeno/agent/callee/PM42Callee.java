/*
 * Routes each controller hook to a ControllerProbe kept in a static field, and every method
 * follows the same steps: copy the field to a local, return at once while it is null, cast the
 * Object arguments, call the probe inside a try, and pass any Throwable to handleThrowable rather
 * than rethrow it here. Several hooks reach a probe method with a different name. Those ending in
 * 2 go to the WithOptions, Detailed or Range variants, and the thread state pair sets and resets
 * an override. Options objects are handed on without a cast, and no method returns a value.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.controller.ControllerProbe;

import java.io.File;

/**
 * Probe module 42 callee.
 */
public final class PM42Callee{

  /**
   * Stays null until it is assigned elsewhere; while it is null, each hook below is a no-op.
   */
  public static ControllerProbe probe;

  /*
     -- callee methods --
  */

  public static void __ejt_i_enter_triggerThreadDump() throws Throwable{
    // The local copy keeps the null check and the call on one probe reference, even if the field
    // changes between them.
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      probe.triggerThreadDump();
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_triggerHeapDump() throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      probe.triggerHeapDump();
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_addBookmark(Object p1) throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      // A non-String argument fails the cast inside the try, so its ClassCastException reaches
      // handleThrowable like any other error.
      probe.addBookmark((String)p1);
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_saveSnapshot(Object p1) throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      // The argument must be a java.io.File or null, since a null reference passes the cast.
      probe.saveSnapshot((File)p1);
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_startCPURecording2(boolean p1, Object p2) throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      // The boolean goes through unchanged, and the second argument is not cast, so this class
      // places no type rule on it.
      probe.startCPURecordingWithOptions(p1, p2);
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_enableTriggers(boolean p1) throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      // The flag is forwarded as given, with no default applied here.
      probe.enableTriggers(p1);
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_stopCallTracer() throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      probe.stopCallTracer();
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_startCallTracer(int p1, boolean p2, boolean p3) throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      // The int and both booleans are forwarded in their original order, and no range check is
      // made on the int here.
      probe.startCallTracer(p1, p2, p3);
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_triggerHeapDump2(Object p1) throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      // Named triggerHeapDump2 but calls triggerHeapDumpWithOptions, passing its single argument
      // without a cast.
      probe.triggerHeapDumpWithOptions(p1);
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_enterThreadState(Object p1) throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      // The hook name and the probe method differ. This enterThreadState hook calls
      // setOverrideThreadStatus, and the exitThreadState hook further down calls
      // resetOverrideThreadStatus. The argument must be an Enum or null.
      probe.setOverrideThreadStatus((Enum)p1);
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_stopMonitorRecording() throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      probe.stopMonitorRecording();
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_stopVMTelemetryRecording() throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      probe.stopVMTelemetryRecording();
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_startAllocRecording(boolean p1) throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      probe.startAllocRecording(p1);
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_startProbeRecording2(Object p1, Object p2) throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      // Only the first argument is cast to String; the options object goes through as an Object.
      probe.startProbeRecordingWithOptions((String)p1, p2);
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_saveSnapshotOnExit(Object p1) throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      // Uses the same File cast as saveSnapshot but calls saveSnapshotOnExit instead.
      probe.saveSnapshotOnExit((File)p1);
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_startCPURecording(boolean p1) throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      // This is the single-flag form; startCPURecording2 adds an options object and reaches a
      // differently named probe method.
      probe.startCPURecording(p1);
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_stopThreadProfiling() throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      probe.stopThreadProfiling();
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_stopAllocRecording() throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      probe.stopAllocRecording();
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_stopProbeRecording(Object p1) throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      probe.stopProbeRecording((String)p1);
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_stopProbeTracking(Object p1, Object p2, Object p3, Object p4) throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      // Casts four arguments in order: a String, a String array, then two Enums. An array of
      // another element type, such as Object[], fails the String[] cast and ends in
      // handleThrowable.
      probe.stopProbeTracking((String)p1, (String[])p2, (Enum)p3, (Enum)p4);
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_startProbeRecording(Object p1, boolean p2) throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      // The String and the boolean keep their order; the form that takes an options object is
      // startProbeRecording2.
      probe.startProbeRecording((String)p1, p2);
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_startProbeTracking(Object p1, Object p2, Object p3, Object p4) throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      // Uses the same four casts as stopProbeTracking, so a matching start and stop can pass
      // identical arguments.
      probe.startProbeTracking((String)p1, (String[])p2, (Enum)p3, (Enum)p4);
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_startMonitorRecording() throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      probe.startMonitorRecording();
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_stopComplexityRecording() throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      probe.stopComplexityRecording();
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_startThreadProfiling() throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      probe.startThreadProfiling();
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_startAllocRecording2(boolean p1, Object p2) throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      // Named startAllocRecording2 but calls startAllocRecordingWithOptions, with the same pairing
      // of a boolean and an uncast options object as startCPURecording2.
      probe.startAllocRecordingWithOptions(p1, p2);
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_addBookmark2(Object p1, int p2, boolean p3) throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      // Calls addBookmarkDetailed, casting the first argument to String and passing the int and
      // the boolean unchanged.
      probe.addBookmarkDetailed((String)p1, p2, p3);
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_startVMTelemetryRecording() throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      probe.startVMTelemetryRecording();
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_startComplexityRecording() throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      probe.startComplexityRecording();
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_markHeap() throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      probe.markHeap();
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_startMonitorRecording2(int p1, int p2) throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      // Forwards both ints to startMonitorRecordingRange in the same order, and nothing here
      // compares the two values.
      probe.startMonitorRecordingRange(p1, p2);
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_exitThreadState() throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      // Calls resetOverrideThreadStatus, the counterpart of the setOverrideThreadStatus call made
      // by the enterThreadState hook.
      probe.resetOverrideThreadStatus();
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_stopCPURecording() throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      probe.stopCPURecording();
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_enableTriggerGroup(boolean p1, Object p2) throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      // The boolean comes first and the group name second, and only the name is cast, to String.
      probe.enableTriggerGroup(p1, (String)p2);
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_triggerMonitorDump() throws Throwable{
    ControllerProbe probe = PM42Callee.probe;
    if( probe == null ) return;
    try{
      probe.triggerMonitorDump();
    }catch(Throwable t){
      PM42Callee.probe.handleThrowable(t);
    }
  }

}
