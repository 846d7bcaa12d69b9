/*
 * Holds the call tree id and thread id copied from a payload info or from another key; neither
 * value can change after construction.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

public class PayloadKey
{
  private int callTreeId;
  private long threadId;

  public PayloadKey(PayloadKey copy)
  {
    this.callTreeId = copy.callTreeId;
    this.threadId = copy.threadId;
  }

  public PayloadKey(BasePayloadInfo info)
  {
    this.callTreeId = info.getCallTreeId();
    this.threadId = info.getThreadId();
  }

  public int getCallTreeId()
  {
    return callTreeId;
  }

  public long getThreadId()
  {
    return threadId;
  }

}
