package com.zendeno.agent.probe;

public abstract interface ProbeCallback
{
  public abstract Object invoke(Object paramObject1, Object paramObject2, Object paramObject3);

  public abstract void invokeVoid(Object paramObject1, Object paramObject2, Object paramObject3, Object paramObject4);
}
