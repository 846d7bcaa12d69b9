/*
 * Base for timestamped collections of probe events: subclasses supply storage, size and copying,
 * isEmpty derives from size, and setDepth does nothing unless overridden.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.events.BaseProbeEvent;

public abstract class RecordSet implements Iterable<BaseProbeEvent>
{
  protected long timestamp;

  public abstract void add(BaseProbeEvent be);

  public abstract int size();

  public abstract RecordSet copy();

  public boolean isEmpty()
  {
    return size() == 0;
  }

  public void setDepth(int depth)
  {
  }

  public long getTimestamp()
  {
    return timestamp;
  }

  public void setTimestamp(long timestamp)
  {
    this.timestamp = timestamp;
  }

}
