/*
 * Gathers payload entries stored per call tree into one result and merges entries whose typed
 * views are equal. merge reads PayloadBuffer arrays, while collectByTypes and collectByThreads
 * read lists keyed by call-tree id. Each of the three first clears its result holder. The returned
 * collections are this object's internal state and stay valid only until the next call or clear.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.DeferredPayloadInfo;
import com.zendeno.agent.probe.payload.CompositePayloadInfo;
import com.zendeno.agent.probe.payload.TypedPayloadInfo;
import com.zendeno.agent.probe.payload2.PayloadFilter;
import com.zendeno.agent.probe.structures.PayloadBuffer;
import com.zendeno.agent.util.collections.primitive.ArrayLongSet;
import com.zendeno.agent.util.collections.primitive.HashKeyValueMap;
import com.zendeno.agent.util.collections.primitive.LongSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PayloadCollector
{
  /**
   * Keyed by the view itself: a new view equal to one already present is folded into it with
   * merge; otherwise it becomes both the key and the value.
   */
  private HashMap<BasePayloadInfo, BasePayloadInfo> merged = new HashMap();

  private ArrayList<BasePayloadInfo> singleIdPayloads = new ArrayList();

  public Collection<BasePayloadInfo> merge(Map<Integer, PayloadBuffer> buffers, int[] callTreeIds)
  {
    // With exactly one id there is nothing to combine, so raw payloads with a positive count are
    // returned without wrapping. An empty id array takes the merging path and returns an empty
    // set.
    if (callTreeIds.length == 1) {
      this.singleIdPayloads.clear();

      PayloadBuffer buffer = buffers.get(Integer.valueOf(callTreeIds[0]));
      if (buffer != null) {
        BasePayloadInfo[] payloads = buffer.payloads;
        if (payloads != null) {
          // The two loops together visit every slot exactly once. For example, length 8 and
          // capacity 5 read slots 0–4 and then 5–7; when capacity exceeds the length, the second
          // loop is empty.
          for (int k = 0; (k < payloads.length) && (k < buffer.capacity); k++) {
            BasePayloadInfo payload = payloads[k];
            if ((payload != null) && (payload.getCount() > 0)) {
              this.singleIdPayloads.add(payload);
            }
          }
          for (int i = buffer.capacity; i < payloads.length; i++) {
            BasePayloadInfo payload = payloads[i];
            if ((payload != null) && (payload.getCount() > 0)) {
              this.singleIdPayloads.add(payload);
            }
          }
        }
      }
      return this.singleIdPayloads;
    }

    this.merged.clear();
    for (int i : callTreeIds) {
      PayloadBuffer buffer = buffers.get(Integer.valueOf(i));
      if (buffer != null) {
        BasePayloadInfo[] payloads = buffer.payloads;
        if (payloads != null) {
          for (int i1 = 0; (i1 < payloads.length) && (i1 < buffer.capacity); i1++) {
            BasePayloadInfo payload = payloads[i1];
            if ((payload != null) && (payload.getCount() > 0)) {
              // Type 0 turns off the type filter, and false selects a plain TypedPayloadInfo view,
              // so entries from all the listed buffers merge by view equality.
              addPayload(0, payload, false, false, false);
            }
          }
          for (int n = buffer.capacity; n < payloads.length; n++) {
            BasePayloadInfo payload = payloads[n];
            if ((payload != null) && (payload.getCount() > 0)) {
              addPayload(0, payload, false, false, false);
            }
          }
        }
      }
    }
    return this.merged.keySet();
  }

  private void addPayload(int type, BasePayloadInfo payload, boolean deferredView, boolean composite, boolean deferred)
  {
    // Type 0 accepts every payload; any other value keeps only payloads of that type.
    if ((type != 0) && (payload.getType() != type))
    {
      return;
    }
    TypedPayloadInfo view = createPayloadView(payload, deferredView, composite, deferred);
    TypedPayloadInfo existing = (TypedPayloadInfo)this.merged.get(view);
    if (existing != null)
      existing.merge(view);
    else
      this.merged.put(view, view);
  }

  private TypedPayloadInfo createPayloadView(BasePayloadInfo payload, boolean deferredView, boolean composite, boolean deferred)
  {
    TypedPayloadInfo view;
    // Without a deferred view, the composite and deferred flags are ignored.
    if (deferredView)
    {
      if (composite)
        view = new CompositePayloadInfo(payload).setDeferred2(deferred);
      else
        view = new DeferredPayloadInfo(payload).setDeferred2(deferred);
    }
    else
    {
      view = new TypedPayloadInfo(payload);
    }

    return view;
  }

  public void clear() {
    this.merged.clear();
    this.singleIdPayloads.clear();
  }

  public Collection<BasePayloadInfo> collectByTypes(HashKeyValueMap<List<BasePayloadInfo>> payloadsByCallTree, int[] callTreeIds, boolean composite, boolean includeDeferred, PayloadFilter filter)
  {
    this.merged.clear();

    // For each id, the list at key i is read, and with includeDeferred also the list at key -i,
    // marked deferred; for id 0 both keys are 0, so the same list is read twice.
    for (int i : callTreeIds) {
      collectFromList(composite, payloadsByCallTree.get(i), filter, false);

      if (includeDeferred)
      {
        collectFromList(composite, payloadsByCallTree.get(-i), filter, true);
      }
    }

    return this.merged.keySet();
  }

  private void collectFromList(boolean composite, List<BasePayloadInfo> payloads, PayloadFilter filter, boolean deferred)
  {
    if (payloads != null) {
      int i = payloads.size();

      for (int j = 0; j < i; j++) {
        BasePayloadInfo payload = payloads.get(j);
        if (PayloadFilter.matchesProbe(filter, (ProbeDescriptor)payload.getDescriptor()))
          addPayload(payload.getType(), payload, true, composite, deferred);
      }
    }
  }

  /**
   * Reads only the fixed keys 0, 2147483547 and -2147483547; a null threadIds array accepts
   * payloads from every thread.
   */
  public Collection<BasePayloadInfo> collectByThreads(HashKeyValueMap<List<BasePayloadInfo>> payloadsByCallTree, long[] threadIds, boolean composite, PayloadFilter filter) {
    this.merged.clear();
    ArrayLongSet threadIdSet = null;
    if (threadIds != null) {
      threadIdSet = new ArrayLongSet(threadIds);
    }

    collectFromListFiltered(composite, filter, threadIdSet, payloadsByCallTree.get(0));
    collectFromListFiltered(composite, filter, threadIdSet, payloadsByCallTree.get(2147483547));
    collectFromListFiltered(composite, filter, threadIdSet, payloadsByCallTree.get(-2147483547));

    return this.merged.keySet();
  }

  private void collectFromListFiltered(boolean composite, PayloadFilter filter, LongSet threadIds, List<BasePayloadInfo> payloads) {
    if (payloads != null)
      for (BasePayloadInfo payload : payloads)
        if (((threadIds == null) || (threadIds.contains(payload.getThreadId()))) &&
                (PayloadFilter.matchesProbe(filter, (ProbeDescriptor)payload.getDescriptor())))
          addPayload(payload.getType(), payload, true, composite, false);
  }
}
