package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;

public class AgentProbeRegistrar extends ServletDetector
{
  private static AgentProbeRegistrar INSTANCE = new AgentProbeRegistrar();

  public static ServletDetector getInstance() {
    return INSTANCE;
  }

  private AgentProbeRegistrar() {
  }

  @Override
  public void onTypeUnmatched(Class paramClass, String paramString, int paramInt) {
    Agent.registerDisplayName(paramClass, paramClass.getName(), paramString, paramInt, true);
  }

  @Override
  public void onTypeMatched(Class paramClass, String paramString, int paramInt) {
    Agent.registerDisplayName(paramClass, paramClass.getName(), paramString, paramInt, false);
  }

  @Override
  public void onTypeTagged(Class paramClass, int paramInt) {
    Agent.registerComponentType(paramClass, paramClass.getName(), paramInt);
  }
}
