/*
 * Contract that instrumented code calls around a target method: enter with the receiver and
 * arguments, then either exit with the result or exceptionExit with the thrown value, plus class
 * filtering and a recording flag.
 */
package com.zendeno.agent.probe.context;

public abstract interface Interceptor
{
  public abstract void enter(Object instance, Class method, String outerClassName, String methodName, String methodSig, Object[] arguments)
    throws Throwable;
  
  public abstract void exit(Class method, String outerClassName, String methodName, String methodSig, Object result)
    throws Throwable;
  
  public abstract void exceptionExit(Class method, String outerClassName, String methodName, String methodSig, Throwable thrown)
    throws Throwable;
  
  public abstract boolean accepts(String classNameInternal);
  
  public abstract boolean isRecording();
}
