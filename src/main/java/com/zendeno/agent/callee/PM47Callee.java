/*
 * Connects gRPC hooks to a GrpcProbe held in a static field. Hooks that return a value hand back
 * one of their own arguments when the field is null or the probe throws, so the hooked code keeps
 * its original object; otherwise the probe's result replaces it. The void hooks only forward their
 * arguments. Every hook that takes a GrpcAccessor casts its first argument to that type.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.grpc.GrpcAccessor;
import com.zendeno.agent.probe.grpc.GrpcProbe;

import java.util.concurrent.Executor;

/**
 * Probe module 47 callee.
 */
public final class PM47Callee{

  public static GrpcProbe probe;

  /*
     -- callee methods --
  */

  public static Object __ejt_i_enter_server(Object p1, Object p2, Object p3, Object p4) throws Throwable{
    GrpcProbe probe = PM47Callee.probe;
    // The fallback here is the second argument, not the first, and the third argument is cast to
    // String.
    if( probe == null ) return p2;
    try{
      return probe.startAsyncCall((GrpcAccessor)p1, p2, (String)p3, p4);
    }catch(Throwable t){
      PM47Callee.probe.handleThrowable(t);
    }
    return p2;
  }

  public static Object __ejt_i_enter_startClientListener(Object p1, Object p2, Object p3) throws Throwable{
    GrpcProbe probe = PM47Callee.probe;
    // Falls back to the third argument, which is also the last one that beginAsyncSite receives.
    if( probe == null ) return p3;
    try{
      return probe.beginAsyncSite((GrpcAccessor)p1, p2, p3);
    }catch(Throwable t){
      PM47Callee.probe.handleThrowable(t);
    }
    return p3;
  }

  public static void __ejt_i_exit_startWrappedCall() throws Throwable{
    GrpcProbe probe = PM47Callee.probe;
    if( probe == null ) return;
    try{
      // This is the exit counterpart of the enter hook for startWrappedCall below, which calls
      // beginRemoteCall.
      probe.endRemoteCall();
    }catch(Throwable t){
      PM47Callee.probe.handleThrowable(t);
    }
  }

  public static void __ejt_i_enter_startWrappedCall(Object p1, Object p2) throws Throwable{
    GrpcProbe probe = PM47Callee.probe;
    if( probe == null ) return;
    try{
      probe.beginRemoteCall((GrpcAccessor)p1, p2);
    }catch(Throwable t){
      PM47Callee.probe.handleThrowable(t);
    }
  }

  public static Object __ejt_i_enter_startClientMetadata(Object p1, Object p2) throws Throwable{
    GrpcProbe probe = PM47Callee.probe;
    if( probe == null ) return p2;
    try{
      // On success, the probe's result replaces the second argument; on failure, the second
      // argument is returned as it was.
      return probe.attachRemoteId((GrpcAccessor)p1, p2);
    }catch(Throwable t){
      PM47Callee.probe.handleThrowable(t);
    }
    return p2;
  }

  public static void __ejt_i_enter_close(Object p1, Object p2, Object p3) throws Throwable{
    GrpcProbe probe = PM47Callee.probe;
    if( probe == null ) return;
    try{
      probe.endAsyncCall((GrpcAccessor)p1, p2, p3);
    }catch(Throwable t){
      PM47Callee.probe.handleThrowable(t);
    }
  }

  public static Object __ejt_i_enter_jumpInit(Object p1) throws Throwable{
    GrpcProbe probe = PM47Callee.probe;
    if( probe == null ) return p1;
    try{
      // A non-Executor argument fails the cast and is handled there, and the original argument is
      // then returned unchanged.
      return probe.wrapExecutor((Executor)p1);
    }catch(Throwable t){
      PM47Callee.probe.handleThrowable(t);
    }
    return p1;
  }

}
