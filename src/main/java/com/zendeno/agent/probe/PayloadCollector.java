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
  private HashMap<BasePayloadInfo, BasePayloadInfo> merged = new HashMap();

  private ArrayList<BasePayloadInfo> singleIdPayloads = new ArrayList();

  public Collection<BasePayloadInfo> merge(Map<Integer, PayloadBuffer> paramMap, int[] paramArrayOfInt)
  {
    if (paramArrayOfInt.length == 1) {
      this.singleIdPayloads.clear();

      PayloadBuffer localPayloadBuffer = paramMap.get(Integer.valueOf(paramArrayOfInt[0]));
      if (localPayloadBuffer != null) {
        BasePayloadInfo[] arrayOfBasePayloadInfo = localPayloadBuffer.payloads;
        if (arrayOfBasePayloadInfo != null) {
          for (int k = 0; (k < arrayOfBasePayloadInfo.length) && (k < localPayloadBuffer.capacity); k++) {
            BasePayloadInfo localBasePayloadInfo3 = arrayOfBasePayloadInfo[k];
            if ((localBasePayloadInfo3 != null) && (localBasePayloadInfo3.getCount() > 0)) {
              this.singleIdPayloads.add(localBasePayloadInfo3);
            }
          }
          for (int i = localPayloadBuffer.capacity; i < arrayOfBasePayloadInfo.length; i++) {
            BasePayloadInfo localBasePayloadInfo2 = arrayOfBasePayloadInfo[i];
            if ((localBasePayloadInfo2 != null) && (localBasePayloadInfo2.getCount() > 0)) {
              this.singleIdPayloads.add(localBasePayloadInfo2);
            }
          }
        }
      }
      return this.singleIdPayloads;
    }

    this.merged.clear();
    int[] arrayOfInt;
    int m = (arrayOfInt = paramArrayOfInt).length; for (int j = 0; j < m; j++) { int i = arrayOfInt[j];
      PayloadBuffer localPayloadBuffer = paramMap.get(Integer.valueOf(i));
      if (localPayloadBuffer != null) {
        BasePayloadInfo[] arrayOfBasePayloadInfo = localPayloadBuffer.payloads;
        if (arrayOfBasePayloadInfo != null) {
          for (int i1 = 0; (i1 < arrayOfBasePayloadInfo.length) && (i1 < localPayloadBuffer.capacity); i1++) {
            BasePayloadInfo localBasePayloadInfo1 = arrayOfBasePayloadInfo[i1];
            if ((localBasePayloadInfo1 != null) && (localBasePayloadInfo1.getCount() > 0)) {
              addPayload(0, localBasePayloadInfo1, false, false, false);
            }
          }
          for (int n = localPayloadBuffer.capacity; n < arrayOfBasePayloadInfo.length; n++) {
            BasePayloadInfo localBasePayloadInfo4 = arrayOfBasePayloadInfo[n];
            if ((localBasePayloadInfo4 != null) && (localBasePayloadInfo4.getCount() > 0)) {
              addPayload(0, localBasePayloadInfo4, false, false, false);
            }
          }
        }
      }
    }
    return this.merged.keySet();
  }

  private void addPayload(int paramInt, BasePayloadInfo paramBasePayloadInfo, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3)
  {
    if ((paramInt != 0) && (paramBasePayloadInfo.getType() != paramInt))
    {
      return;
    }
    TypedPayloadInfo localTypedPayloadInfo1 = createPayloadView(paramBasePayloadInfo, paramBoolean1, paramBoolean2, paramBoolean3);
    TypedPayloadInfo localTypedPayloadInfo2 = (TypedPayloadInfo)this.merged.get(localTypedPayloadInfo1);
    if (localTypedPayloadInfo2 != null)
      localTypedPayloadInfo2.merge(localTypedPayloadInfo1);
    else
      this.merged.put(localTypedPayloadInfo1, localTypedPayloadInfo1);
  }

  private TypedPayloadInfo createPayloadView(BasePayloadInfo paramBasePayloadInfo, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3)
  {
    TypedPayloadInfo localTypedPayloadInfo;
    if (paramBoolean1)
    {
      if (paramBoolean2)
        localTypedPayloadInfo = new CompositePayloadInfo(paramBasePayloadInfo).setDeferred2(paramBoolean3);
      else
        localTypedPayloadInfo = new DeferredPayloadInfo(paramBasePayloadInfo).setDeferred2(paramBoolean3);
    }
    else
    {
      localTypedPayloadInfo = new TypedPayloadInfo(paramBasePayloadInfo);
    }

    return localTypedPayloadInfo;
  }

  public void clear() {
    this.merged.clear();
    this.singleIdPayloads.clear();
  }

  public Collection<BasePayloadInfo> collectByTypes(HashKeyValueMap<List<BasePayloadInfo>> paramHashKeyValueMap, int[] paramArrayOfInt, boolean paramBoolean1, boolean paramBoolean2, PayloadFilter paramPayloadFilter)
  {
    this.merged.clear();

    for (int i : paramArrayOfInt) {
      collectFromList(paramBoolean1, paramHashKeyValueMap.get(i), paramPayloadFilter, false);

      if (paramBoolean2)
      {
        collectFromList(paramBoolean1, paramHashKeyValueMap.get(-i), paramPayloadFilter, true);
      }
    }

    return this.merged.keySet();
  }

  private void collectFromList(boolean paramBoolean, List<BasePayloadInfo> paramList, PayloadFilter paramPayloadFilter, boolean paramBoolean2)
  {
    if (paramList != null) {
      int i = paramList.size();

      for (int j = 0; j < i; j++) {
        BasePayloadInfo localBasePayloadInfo = paramList.get(j);
        if (PayloadFilter.matchesProbe(paramPayloadFilter, (ProbeDescriptor)localBasePayloadInfo.getDescriptor()))
          addPayload(localBasePayloadInfo.getType(), localBasePayloadInfo, true, paramBoolean, paramBoolean2);
      }
    }
  }

  public Collection<BasePayloadInfo> collectByThreads(HashKeyValueMap<List<BasePayloadInfo>> paramHashKeyValueMap, long[] paramArrayOfLong, boolean paramBoolean, PayloadFilter paramPayloadFilter) {
    this.merged.clear();
    ArrayLongSet localThreadIds = null;
    if (paramArrayOfLong != null) {
      localThreadIds = new ArrayLongSet(paramArrayOfLong);
    }

    collectFromListFiltered(paramBoolean, paramPayloadFilter, localThreadIds, paramHashKeyValueMap.get(0));
    collectFromListFiltered(paramBoolean, paramPayloadFilter, localThreadIds, paramHashKeyValueMap.get(2147483547));
    collectFromListFiltered(paramBoolean, paramPayloadFilter, localThreadIds, paramHashKeyValueMap.get(-2147483547));

    return this.merged.keySet();
  }

  private void collectFromListFiltered(boolean paramBoolean, PayloadFilter paramPayloadFilter, LongSet paramThreadIds, List<BasePayloadInfo> paramList) {
    if (paramList != null)
      for (BasePayloadInfo localBasePayloadInfo : paramList)
        if (((paramThreadIds == null) || (paramThreadIds.contains(localBasePayloadInfo.getThreadId()))) &&
                (PayloadFilter.matchesProbe(paramPayloadFilter, (ProbeDescriptor)localBasePayloadInfo.getDescriptor())))
          addPayload(localBasePayloadInfo.getType(), localBasePayloadInfo, true, paramBoolean, false);
  }
}
