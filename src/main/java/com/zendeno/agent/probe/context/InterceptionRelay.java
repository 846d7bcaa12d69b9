/*
 * Forwards instrumented method entry, exit and exceptional exit to the probe as an
 * InterceptorProbe, along with an optional ProbeContext2. When a context is given, it is also
 * handed to a BaseProbe. Without a context, the relay reports itself as recording and as accepting
 * every class.
 */
package com.zendeno.agent.probe.context;

import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.Probe;

public class InterceptionRelay
  extends InterceptorBase
{
  /**
   * Stays null when the two-argument constructor is used, and the probe then receives a null
   * context.
   */
  private ProbeContext2 context;
  private int metaDataId;
  
  public InterceptionRelay(Probe probe, int metaDataId)
  {
    super(probe);
    
    this.metaDataId = metaDataId;
  }
  
  public InterceptionRelay(Probe probe, ProbeContext2 context, int metaDataId)
  {
    this(probe, metaDataId);
    
    this.context = context;
    if ((probe instanceof BaseProbe)) {
      ((BaseProbe)probe).setContext(context);
    }
  }
  
  /**
   * Throws ClassCastException if the probe does not implement InterceptorProbe; exit and
   * exceptionExit behave the same way.
   */
  public void enter(Object instance, Class method, String outerClassName, String methodName, String methodSig, Object[] arguments)
    throws Throwable
  {
    ((InterceptorProbe)this.probe)
      .interceptionEnter(this.context, instance, method, 
      outerClassName, methodName, methodSig, arguments);
  }
  
  public void exit(Class method, String outerClassName, String methodName, String methodSig, Object result)
    throws Throwable
  {
    ((InterceptorProbe)this.probe)
      .interceptionExit(this.context, method, 
      outerClassName, methodName, methodSig, result);
  }
  
  public void exceptionExit(Class method, String outerClassName, String methodName, String methodSig, Throwable thrown)
    throws Throwable
  {
    ((InterceptorProbe)this.probe).interceptionExceptionExit(this.context, method, 
      outerClassName, methodName, methodSig, thrown);
  }
  
  public boolean isRecording()
  {
    // Defaults to true with no context, so a context-less relay never suppresses recording.
    return this.context == null ? true : this.context.isRecording();
  }
  
  @Override
  public int getMetaDataId()
  {
    return this.metaDataId;
  }
  
  public boolean accepts(String classNameInternal)
  {
    return this.context == null ? true : this.context.accepts(classNameInternal);
  }
}
