/*
 * Callbacks taking a target and two arguments; invokeVoid also takes a state object and returns
 * nothing.
 */
package com.zendeno.agent.probe;

public abstract interface ProbeCallback
{
  public abstract Object invoke(Object target, Object firstArg, Object secondArg);

  public abstract void invokeVoid(Object state, Object target, Object firstArg, Object secondArg);
}
