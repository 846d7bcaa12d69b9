/*
 * Builds a deferred payload that also gathers the secondary payloads of everything merged into it.
 * A secondary seen for the first time is cloned into the map, and later equal ones are merged into
 * that clone, so the source payloads' secondaries are never changed.
 */
package com.zendeno.agent.probe.payload;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CompositePayloadInfo extends DeferredPayloadInfo {
    private Map<BasePayloadInfo, BasePayloadInfo> secondaries;

    public CompositePayloadInfo(BasePayloadInfo source) {
        super(source);
    }

    public Collection<BasePayloadInfo> getSecondaryPayloads() {
        return this.secondaries == null ? null : this.secondaries.keySet();
    }

    /**
     * Cloning gives the map its own entries, unlike AggregatePayloadInfo, which stores the
     * caller's object.
     */
    private void addSecondary(BasePayloadInfo add) {
        if (this.secondaries == null) {
            this.secondaries = new HashMap<BasePayloadInfo, BasePayloadInfo>(5);
        }
        BasePayloadInfo existing = this.secondaries.get(add);
        if (existing == null) {
            existing = (BasePayloadInfo)add.clone();
            this.secondaries.put(existing, existing);
        } else {
            existing.merge(add);
        }
    }

    /**
     * TypedPayloadInfo's constructor calls merge, so this override also runs during construction
     * and copies the source's secondaries. secondaries has no field initializer, so the map built
     * at that point is kept.
     */
    public void merge(BasePayloadInfo that) {
        super.merge(that);
        mergeSecondaries(that);
    }

    private void mergeSecondaries(BasePayloadInfo that) {
        Collection<? extends BasePayloadInfo> thatSecondaries = that.getSecondaryPayloads();
        if (thatSecondaries != null) {
            for (BasePayloadInfo addSecondary : thatSecondaries) {
                addSecondary(addSecondary);
            }
        }
    }
}
