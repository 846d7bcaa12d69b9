/*
 * Routes incoming events or payloads to the ProbeAccumulators registered under a key. Each map
 * value is either one accumulator or an array of them, so the single-listener case needs no array;
 * removal from an array nulls the slot, which addListener reuses later. depth counts addListeners
 * calls minus removeListeners calls, and dispatch does nothing unless it is positive. InfoRegistry
 * keys by descriptor string, NumericKeyRegistry by integer id and PayloadRegistry by payload
 * description.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A registry that maps keys to the ProbeAccumulators listening for them.
 */
public abstract class ProbeRegistry
{
  /**
   * Values are a ProbeAccumulator or a ProbeAccumulator[] that may hold null slots; both dispatch
   * methods handle both shapes.
   */
  protected ConcurrentHashMap<Object, Object> listeners = new ConcurrentHashMap<Object, Object>();
  private int depth = 0;

  protected void addListener(Object key, ProbeAccumulator probeAccumulator)
  {
    Object listener = listeners.get(key);
    if (listener == null)
    {
      listeners.put(key, probeAccumulator);
    } else if (listener instanceof ProbeAccumulator)
    {
      ProbeAccumulator[] accumulators = new ProbeAccumulator[2];
      accumulators[0] = (ProbeAccumulator)listener;
      accumulators[1] = probeAccumulator;
      listeners.put(key, accumulators);
    } else if (listener instanceof ProbeAccumulator[])
    {
      ProbeAccumulator[] accumulators = (ProbeAccumulator[])listener;
      for (int i = 0; i < accumulators.length; i++)
      {
        if (accumulators[i] == null)
        {
          accumulators[i] = probeAccumulator;
          return;
        }
      }
      // No free slot: copy into an array one longer and replace the map value, e.g. a full array
      // of 2 becomes 3 with the new listener last.
      ProbeAccumulator[] pas = new ProbeAccumulator[accumulators.length + 1];
      System.arraycopy(accumulators, 0, pas, 0, accumulators.length);
      pas[accumulators.length] = probeAccumulator;
      listeners.put(key, pas);
    }
  }

  protected void removeListener(Object key, ProbeAccumulator probeAccumulator)
  {
    Object listener = listeners.get(key);
    // Comparison is by identity; a sole listener is removed only if it is this exact accumulator,
    // while in an array every matching slot is nulled and the array stays mapped even if all slots
    // become null.
    if (listener == probeAccumulator)
    {
      listeners.remove(key);
    } else if (listener instanceof ProbeAccumulator[])
    {
      ProbeAccumulator[] accumulators = (ProbeAccumulator[])listener;
      for (int i = 0; i < accumulators.length; i++)
      {
        if (accumulators[i] == probeAccumulator)
        {
          accumulators[i] = null;
        }
      }
    }
  }

  public void addListeners(String[] keys, ProbeAccumulator probeAccumulator)
  {
    // depth rises once per call whatever the number of keys, so isActive returns to false only
    // after as many removeListeners calls.
    depth++;
    for (String key : keys)
    {
      addListener(key, probeAccumulator);
    }
  }

  public void removeListeners(String[] keys, ProbeAccumulator probeAccumulator)
  {
    depth--;
    for (String key : keys)
    {
      removeListener(key, probeAccumulator);
    }
  }

  public boolean isActive()
  {
    return depth > 0;
  }

  public void reset()
  {
    // Drops every listener and makes isActive false regardless of outstanding add calls.
    depth = 0;
    listeners.clear();
  }

  public static class InfoRegistry extends ProbeRegistry
  {
    /**
     * size is passed through as the slot index for accumulateEvent; a null key, from an info
     * without descriptor, skips dispatch, and null array slots are removed listeners.
     */
    public void dispatch(ControlObjectInfo info, int size, BaseProbeEvent e)
    {
      if (isActive())
      {
        Object key = keyOf(info);
        Object l = key != null ? listeners.get(key) : null;
        if (l != null)
        {
          if (l instanceof ProbeAccumulator)
          {
            ((ProbeAccumulator)l).accumulateEvent(size, e);
          } else
          {
            ProbeAccumulator[] accumulators = (ProbeAccumulator[])l;
            for (ProbeAccumulator pa : accumulators)
              if (pa != null)
                pa.accumulateEvent(size, e);
          }
        }
      }
    }

    protected Object keyOf(ControlObjectInfo info)
    {
      return info.getDescriptor() != null ? info.getDescriptor().toString() : null;
    }
  }

  public static class NumericKeyRegistry extends InfoRegistry
  {
    /**
     * Keys arrive as decimal strings and are stored as Integer so they can match the ids returned
     * by keyOf; a non-numeric key throws NumberFormatException.
     */
    protected void addListener(Object key, ProbeAccumulator probeAccumulator)
    {
      super.addListener(Integer.valueOf((String)key), probeAccumulator);
    }

    protected void removeListener(Object key, ProbeAccumulator probeAccumulator)
    {
      super.removeListener(Integer.valueOf((String)key), probeAccumulator);
    }

    protected Object keyOf(ControlObjectInfo info)
    {
      return info.getId();
    }
  }

  public static class PayloadRegistry extends ProbeRegistry
  {
    public void dispatch(BasePayloadInfo info)
    {
      if (isActive())
      {
        // A match feeds accumulate, the hotspot payload path of ProbeAccumulator.
        Object l = listeners.get(info.getDescription());
        if (l != null)
        {
          if (l instanceof ProbeAccumulator)
          {
            ((ProbeAccumulator)l).accumulate(info);
          } else
          {
            ProbeAccumulator[] accumulators = (ProbeAccumulator[])l;
            for (ProbeAccumulator pa : accumulators)
              if (pa != null)
                pa.accumulate(info);
          }
        }
      }
    }
  }
}
