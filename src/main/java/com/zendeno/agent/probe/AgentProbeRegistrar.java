/*
 * Forwards type-detection callbacks from ServletDetector to the static Agent registry through one
 * shared instance. Matched and unmatched types both go to Agent.registerDisplayName with the class
 * and its name, and only the last flag differs: true when unmatched, false when matched. Tagged
 * types go to Agent.registerComponentType instead.
 */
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
  public void onTypeUnmatched(Class clazz, String target, int flags) {
    Agent.registerDisplayName(clazz, clazz.getName(), target, flags, true);
  }

  @Override
  public void onTypeMatched(Class clazz, String target, int flags) {
    Agent.registerDisplayName(clazz, clazz.getName(), target, flags, false);
  }

  @Override
  public void onTypeTagged(Class clazz, int typeTag) {
    Agent.registerComponentType(clazz, clazz.getName(), typeTag);
  }
}
