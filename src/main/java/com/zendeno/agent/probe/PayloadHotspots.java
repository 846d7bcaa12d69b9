/*
 * Builds payload hotspot views for one probe at a time, with a separate instance per thread.
 * checkProbeContext binds the probe context once and indexes its payloads by call tree id.
 * addPayload and addUnrecorded pick payloads from that index, through the merger and the view
 * filter, and group them by descriptor id. getHotspotRootsBytes serializes each group's merged
 * payload, and getHotspotOrigins lists a group's individual payloads. initPayloadTree resets
 * everything and must run first, since several methods use probeContext without binding it;
 * failures in the public methods are printed and end in 0, null or no effect.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.RuntimeSupportHolder;
import com.zendeno.agent.probe.context.EventKey;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.CompositePayloadInfo;
import com.zendeno.agent.probe.payload.DeferredPayloadInfo;
import com.zendeno.agent.probe.payload2.MatchType;
import com.zendeno.agent.probe.payload2.PayloadFilter;
import com.zendeno.agent.ThreadLocalFactory.ThreadLocalInitializer;
import com.zendeno.agent.util.ReflectionUtil;
import com.zendeno.agent.util.collections.primitive.DescriptorCollector;
import com.zendeno.agent.util.collections.primitive.HashKeyValueMap;
import com.zendeno.agent.util.collections.primitive.LongMapImpl;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class PayloadHotspots {
    /**
     * toArray with this empty array allocates a result of the right size, and an empty collection
     * yields this shared array itself.
     */
    private final static BasePayloadInfo[] EMPTY_PAYLOADS = new BasePayloadInfo[0];

    /**
     * Each thread gets its own instance, created on first get, so the maps below are never shared
     * across threads through this field.
     */
    private static ThreadLocal<PayloadHotspots> payloadHotspots =
            RuntimeSupportHolder.getInstance().createThreadLocal(
                    new ThreadLocalInitializer() {
                        public PayloadHotspots create() {
                            return new PayloadHotspots();
                        }

                        public Object initialValue() {
                            return create();
                        }
                    }
            );

    static PayloadHotspots getPayloadHotspots() {
        return payloadHotspots.get();
    }

    /**
     * Maps each descriptor id to the payloads grouped under it; filled by addPayloadToMap.
     */
    private HashKeyValueMap<PayloadEntry> idToPayloadEntries = new HashKeyValueMap<PayloadEntry>();
    /**
     * Maps each call tree id to the probe's payloads; filled by payloadVisitor when a probe
     * context is bound, and the merger selects from it.
     */
    private HashKeyValueMap<List<BasePayloadInfo>> originalCallTreeToPayloadEntries =
            new HashKeyValueMap<List<BasePayloadInfo>>();
    private LongMapImpl<BasePayloadInfo[]> requestedCallTreeToPayloadEntries =
            new LongMapImpl<BasePayloadInfo[]>();
    private PayloadCollector payloadMerger = new PayloadCollector();
    private ByteArrayOutputStream bos = new ByteArrayOutputStream();
    private DataOutputStream dos = new DataOutputStream(bos);
    private ProbeContext2 probeContext;
    private PayloadFilter viewFilter;

    private final EventKey.PayloadVisitor payloadVisitor = new EventKey.PayloadVisitor() {
                // Appends each visited payload to the list for its call tree id, creating the list
                // on first sight, so payloads keep their visiting order within a call tree.
                public void visit(BasePayloadInfo payloadInfo) {
                    int callTreeId = payloadInfo.getCallTreeId();
                    List<BasePayloadInfo> list = originalCallTreeToPayloadEntries.get(callTreeId);
                    if (list == null) {
                        list = new ArrayList<BasePayloadInfo>();
                        originalCallTreeToPayloadEntries.put(callTreeId, list);
                    }
                    list.add(payloadInfo);
                }
            };

    public void addUnrecorded(JavaCollector javaCollector,
            String probeName, long[] threadIds) {
        try {
            checkProbeContext(javaCollector, probeName);
            if (probeContext != null) {
                // Whether payloads carry call-tree-specific data decides both the merge mode and
                // whether merged entries become CompositePayloadInfo.
                boolean hasCallTreeSpecificData = probeContext.getMetaData().isSecondaryPayloads();
                Collection<BasePayloadInfo> payloadInfos = payloadMerger.collectByThreads(
                        originalCallTreeToPayloadEntries,
                        threadIds, hasCallTreeSpecificData, null);
                for (BasePayloadInfo payloadInfo : payloadInfos) {
                    // The cast assumes the merger returns DeferredPayloadInfo instances; a
                    // ClassCastException would be caught below and printed.
                    DeferredPayloadInfo dpi = (DeferredPayloadInfo) payloadInfo;
                    addPayloadToMap(dpi, hasCallTreeSpecificData);
                }
                payloadMerger.clear();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void addPayloadToMap(DeferredPayloadInfo dpi,
            boolean hasCallTreeSpecificData) {
        // Keying by descriptor id merges payloads from different call trees that share a
        // descriptor into one entry.
        int key = dpi.getZendeNoDescriptor().getId();
        PayloadEntry payload = idToPayloadEntries.get(key);
        if (payload == null) {
            payload = new PayloadEntry();
            idToPayloadEntries.put(key, payload);
        }
        payload.addPayload2(dpi, hasCallTreeSpecificData);
    }

    public void reset() {
        try {
            // Fresh maps replace the old ones, and clearing probeContext makes the next
            // checkProbeContext look the probe up again and re-index its payloads.
            idToPayloadEntries = new HashKeyValueMap<PayloadEntry>();
            originalCallTreeToPayloadEntries = new HashKeyValueMap<List<BasePayloadInfo>>();
            requestedCallTreeToPayloadEntries = new LongMapImpl<BasePayloadInfo[]>();
            probeContext = null;
            viewFilter = null;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public int initPayloadTree(JavaCollector javaCollector,
            String probeName, String filterString, boolean isInclude, int mode,
            boolean caseSensitive) {
        try {
            javaCollector.lastUsedDescriptors.clear();
            reset();
            checkProbeContext(javaCollector, probeName);
            // A null filter string means no view filter; otherwise the mode code is mapped by
            // MatchType.fromCode and the filter is compiled.
            viewFilter = filterString == null ? null :
                    new PayloadFilter(
                            filterString, isInclude, MatchType.fromCode(mode),
                            caseSensitive).compile();
            if (probeContext.getMetaData() == null) {
                return 0;
            } else {
                // Bit 1 marks an untimed probe and bit 2 an event-based writer; both set gives 3.
                int flags = 0;
                flags |= probeContext.getMetaData().isUntimed() ? 1 : 0;
                flags |= probeContext.getEventWriter().isEventBased() ? 2 : 0;
                return flags;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return 0;
    }

    public void addPayload(JavaCollector javaCollector,
            String probeName, long offset, int[] callTreeIds) {
        try {
            checkProbeContext(javaCollector, probeName);
            if (probeContext != null) {
                // The same offset is recorded twice: first for the given ids, then, after every id
                // is negated in the caller's array, for the negated ids, with each payload's call
                // tree id set to -1. For [3, 7] the second pass uses [-3, -7], and the caller's
                // array stays negated afterwards.
                addPayload(offset, callTreeIds, false);
                for (int i = 0; i < callTreeIds.length; i++) {
                    callTreeIds[i] = -callTreeIds[i];
                }
                addPayload(offset, callTreeIds, true);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void getPayloadValueForTree(long treeId, int[] callTreeIds, int timeBase, long resultAddress) {
        try {
            // Uses probeContext without binding it, so initPayloadTree or addPayload must have
            // bound it; otherwise the NullPointerException is printed and nothing is stored.
            boolean hasCallTreeSpecificData = probeContext.getMetaData().isSecondaryPayloads();
            countPayloadTree(treeId, timeBase, resultAddress,
                    payloadMerger.collectByTypes(originalCallTreeToPayloadEntries, callTreeIds,
                            hasCallTreeSpecificData, true, viewFilter));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void addUnrecordedPayloadTree(long treeId, long[] threadIds, int timeBase, long resultAddress) {
        try {
            boolean hasCallTreeSpecificData = probeContext.getMetaData().isSecondaryPayloads();
            countPayloadTree(treeId, timeBase, resultAddress,
                    payloadMerger.collectByThreads(originalCallTreeToPayloadEntries, threadIds,
                            hasCallTreeSpecificData, viewFilter));
            // The index is cleared after counting; since probeContext stays bound,
            // checkProbeContext will not refill it, and only reset brings the payloads back.
            originalCallTreeToPayloadEntries.clear();
            viewFilter = null;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public BasePayloadInfo[] getCallTreePayloads(long treeId) {
        return requestedCallTreeToPayloadEntries.get(treeId);
    }

    private void countPayloadTree(long treeId, int timeBase, long resultAddress,
            Collection<BasePayloadInfo> payloadInfos) {
        long totalTime = 0L;
        long totalCount = 0L;
        BasePayloadInfo[] infos = payloadInfos.toArray(EMPTY_PAYLOADS);
        requestedCallTreeToPayloadEntries.put(treeId, infos);
        // Sums over the collected payloads: times 5 and 7 with counts 1 and 2 give a total time of
        // 12 and a total count of 3.
        for (BasePayloadInfo info : infos) {
            totalTime += info.getTime(timeBase);
            totalCount += (long) info.getCount();
        }
        payloadMerger.clear();
        // the total time and the total count are stored as two consecutive longs at the result address
        ReflectionUtil.putLong(resultAddress, totalTime);
        ReflectionUtil.putLong(resultAddress + 8L, totalCount);
    }

    private void addPayload(long offset, int[] callTreeIds,
            boolean markAsCallTree) {
        boolean hasCallTreeSpecificData =
                probeContext.getMetaData().isSecondaryPayloads();
        Collection<BasePayloadInfo> payloadInfos2 = payloadMerger.collectByTypes(
                originalCallTreeToPayloadEntries,
                callTreeIds, hasCallTreeSpecificData,
                false, viewFilter);
        for (BasePayloadInfo payload : payloadInfos2) {
            DeferredPayloadInfo dpi = (DeferredPayloadInfo) payload;
            // The offset is what getHotspotOrigins later reports in its first row.
            dpi.setOffset(offset);
            if (markAsCallTree) {
                payload.setCallTreeId(-1);
            }
            addPayloadToMap(dpi, hasCallTreeSpecificData);
        }
        payloadMerger.clear();
    }

    private void checkProbeContext(JavaCollector javaCollector, String probeName) {
        // Binding happens once, so a later call with a different probe name keeps the first
        // context until reset runs. An unknown name leaves probeContext null, and the resulting
        // NullPointerException ends in the caller's catch.
        if (probeContext == null) {
            probeContext = javaCollector.getProbeContext(probeName);
            probeContext.getEventWriter().forEachPayload(payloadVisitor);
        }
    }

    public byte[] getHotspotRootsBytes(JavaCollector javaCollector, int timebase) {
        try {
            javaCollector.lastUsedDescriptors.clear();
            // The call-tree index is cleared here and stays empty until reset rebinds the probe.
            originalCallTreeToPayloadEntries.clear();
            bos.reset();
            boolean untimed = false;
            if (probeContext.getMetaData() != null) {
                untimed = probeContext.getMetaData().isUntimed();
            }
            for (PayloadEntry entry : idToPayloadEntries.values()) {
                entry.writeHotspot(
                        dos,
                        timebase,
                        untimed,
                        javaCollector.lastUsedDescriptors);
            }
            // writeHotspot prefixes each written entry with true, so this false ends the entry
            // list; the descriptors used by those entries follow.
            dos.writeBoolean(false);
            ProbeHandler.writeDescriptors(dos,
                    javaCollector.lastUsedDescriptors.values(), true);
            return bos.toByteArray();
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    public long[][] getHotspotOrigins(int descriptorId,
            int timeBase) {
        try {
            PayloadEntry payload = idToPayloadEntries.get(descriptorId);
            if (payload != null) {
                ArrayList<DeferredPayloadInfo> payloads = payload.payloads;
                // Row 0 holds offsets, row 1 times and row 2 counts, one column per payload in
                // insertion order; a deferred payload with count 4 appears as -4.
                long[][] result = new long[3][payloads.size()];
                for (int i = 0; i < payloads.size(); i++) {
                    DeferredPayloadInfo dpi = payloads.get(i);
                    result[0][i] = dpi.getOffset();
                    result[1][i] = dpi.getTime(timeBase);
                    result[2][i] = dpi.isDeferred() ? -dpi.getCount() : dpi.getCount();
                }
                return result;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Keeps every payload added under one descriptor id plus a running merge of them; equals and
     * hashCode also key by that descriptor id.
     */
    private static class PayloadEntry {
        ArrayList<DeferredPayloadInfo> payloads = new ArrayList<DeferredPayloadInfo>();
        DeferredPayloadInfo mergedPayload;

        public void addPayload2(DeferredPayloadInfo payloadInfo,
                boolean hasCallTreeSpecificData) {
            payloads.add(payloadInfo);
            if (mergedPayload == null) {
                // The first payload seeds a new merged instance, composite when payloads carry
                // call-tree-specific data, and each later one is merged into it.
                mergedPayload = hasCallTreeSpecificData ?
                        new CompositePayloadInfo(payloadInfo) :
                        new DeferredPayloadInfo(payloadInfo);
            } else {
                mergedPayload.merge(payloadInfo);
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof PayloadEntry) {
                PayloadEntry other = (PayloadEntry) obj;
                if (mergedPayload.getZendeNoDescriptor().getId() ==
                        other.mergedPayload.getZendeNoDescriptor().getId()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            return mergedPayload.getZendeNoDescriptor().getId();
        }

        public void writeHotspot(DataOutputStream dos2, int timeBase,
                boolean untimed,
                DescriptorCollector<ProbeDescriptor> descriptorCollector)
                throws IOException {
            // An entry is written when the probe is untimed, when timeBase is 4, or when the
            // merged time is positive. Otherwise nothing is written, not even a false, so a timed
            // entry with zero time at timeBase 1 disappears from the output.
            if (untimed || (timeBase == 4 ||
                    mergedPayload.getTime(timeBase) > 0)) {
                dos2.writeBoolean(true);
                mergedPayload.writeTo(dos2, timeBase, descriptorCollector);
            }
        }
    }
}
