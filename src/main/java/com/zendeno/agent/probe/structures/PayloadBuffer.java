/*
 * Bounded buffer of payload infos: the first capacity adds fill slots in order, and later adds
 * overwrite one of those slots and fold the evicted payload into an "[Earlier calls]" aggregate of
 * the same type kept at index capacity or beyond. count keeps rising past capacity and counts
 * every add.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

import java.util.Map;

public class PayloadBuffer {

    public BasePayloadInfo[] payloads = new BasePayloadInfo[5];
    public int count;
    public int capacity;

    public PayloadBuffer(int capacity) {
        this.capacity = capacity;
    }

    public PayloadBuffer(BasePayloadInfo payloadInfo, int capacity, Map deltas) {
        this(capacity);
        add(payloadInfo, deltas);
    }

    public void add(BasePayloadInfo payloadInfo, Map deltas) {
        // Once full, slots are overwritten from the top down and wrap: with capacity 3, counts 3,
        // 4, 5, 6 write slots 2, 1, 0, 2. The evicted payload is removed from deltas before being
        // merged.
        if (count >= capacity) {
            int newPos = capacity - 1 - count % capacity;
            BasePayloadInfo old = payloads[newPos];
            payloads[newPos] = payloadInfo;

            if (deltas != null) {
                deltas.remove(old);
            }
            mergeIntoSlot(old);
        } else {
            if (payloads.length < count + 1) {

                // Doubling is capped at capacity + 2, leaving room for the aggregate slots; e.g.
                // capacity 12 grows the array 5, 10, 14.
                int newSize = capacity == Integer.MAX_VALUE ?
                        payloads.length * 2 :
                        Math.min(payloads.length * 2, capacity + 2);
                resize(newSize);
            }
            payloads[count] = payloadInfo;
        }
        count++;
    }

    private void resize(int newSize) {
        BasePayloadInfo[] newPayloads = new BasePayloadInfo[newSize];
        System.arraycopy(payloads, 0, newPayloads, 0, payloads.length);
        payloads = newPayloads;
    }

    /**
     * Scans from index capacity for the first slot that is empty or holds a payload of the same
     * type; an empty slot gets a new aggregate carrying the old payload's call tree id, and if
     * every slot holds another type the array grows by one for a new aggregate.
     */
    public void mergeIntoSlot(
            BasePayloadInfo deletedOldPayload) {
        // merge deleted entry into an earlier-calls payload of matching type
        // at index capacity or later, creating one in the first free slot.
        // Ensure that at least index capacity + 1 exists.
        BasePayloadInfo merged = null;
        if (payloads.length < capacity + 2) {
            resize(capacity + 2);
        }
        for (int i = capacity; i < payloads.length && merged == null; i++) {
            BasePayloadInfo current = payloads[i];
            if (current == null) {
                merged = new EarlierCallsPayload(deletedOldPayload.getType());
                merged.setCallTreeId(deletedOldPayload.getCallTreeId());
                payloads[i] = merged;
            } else if (current.getType() == deletedOldPayload.getType()) {
                merged = current;
            }
        }

        if (merged == null) {
            // not found, create new
            resize(payloads.length + 1);
            merged = new EarlierCallsPayload(deletedOldPayload.getType());
            merged.setCallTreeId(deletedOldPayload.getCallTreeId());
            payloads[payloads.length - 1] = merged;
        }
        merged.merge(deletedOldPayload);
    }

    private static class EarlierCallsPayload extends BasePayloadInfo {

        private int type;

        public EarlierCallsPayload(int type) {
            super(ProbeHandler.getZendeNoDescriptor("[Earlier calls]"));
            this.type = type;
            // The inherited count starts at 0 before any payload is merged in.
            count = 0;
        }

        public int getType() {
            return type;
        }

    }

}
