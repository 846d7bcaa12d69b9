/*
 * Groups secondary payloads and SecondaryEvent nodes under one top-level payload. Secondaries go
 * into a map keyed by payload equality, so a new entry equal to a stored one is merged into it
 * rather than stored twice; nodes are kept in a plain list. The key-taking constructor takes call
 * tree and thread ids from the key, or asks ProbeHandler.fillTimingAndId to fill them when there
 * is no key. addSecondaries and addAllDescriptors lock on this, while addSecondary and addNode do
 * not. clone gives the copy its own cloned secondaries, but the copy shares the node objects.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.events.SecondaryEvent;
import com.zendeno.agent.probe.structures.PayloadKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AggregatePayloadInfo extends BasePayloadInfo {
    /**
     * Each entry maps a payload to itself, so an incoming payload can find the stored equal
     * instance and merge into it. Stays null until the first valid secondary arrives.
     */
    private Map<BasePayloadInfo, BasePayloadInfo> secondaries;
    /**
     * Null until the first node is added, and null again after clearNodes.
     */
    private List<SecondaryEvent> nodes;

    public AggregatePayloadInfo(ProbeContext2 ic, String title) {
        super(ic, title);
    }

    public AggregatePayloadInfo(ProbeContext2 ic, String title, PayloadKey key) {
        this(ic, title);
        if (key == null) {
            ProbeHandler.fillTimingAndId(ic, this);
        } else {
            setCallTreeId(key.getCallTreeId());
            setThreadId(key.getThreadId());
        }
    }

    public Collection<BasePayloadInfo> getSecondaryPayloads() {
        // Returns the map's live key set, so later additions show up in it; null while nothing has
        // been added.
        return this.secondaries == null ? null : this.secondaries.keySet();
    }

    public List<SecondaryEvent> getNodes() {
        return this.nodes;
    }

    public void clearNodes() {
        this.nodes = null;
    }

    public void addSecondary(BasePayloadInfo add) {
        // A payload whose call tree id is INVALID_CALL_TREE_ID is dropped without any trace.
        if (add.isInvalid()) {
            return;
        }
        if (this.secondaries == null) {
            this.secondaries = new HashMap<BasePayloadInfo, BasePayloadInfo>(5);
        }
        // The lookup uses the payload's own equals and hashCode; for BasePayloadInfo that is
        // description text, call tree id, thread id and type. The first instance is stored as
        // given, not copied, so later merges change the caller's object. For example, two equal
        // payloads with counts 1 and 1 leave one entry with count 2.
        BasePayloadInfo existing = this.secondaries.get(add);
        if (existing == null) {
            this.secondaries.put(add, add);
        } else {
            existing.merge(add);
        }
    }

    public void addNode(SecondaryEvent node) {
        // Overflowed events are skipped here.
        if (node.isOverflowed()) {
            return;
        }
        if (this.nodes == null) {
            this.nodes = new ArrayList<SecondaryEvent>(5);
        }
        this.nodes.add(node);
    }

    public void addNodes(Collection<SecondaryEvent> secondaryNodes) {
        if (secondaryNodes == null) {
            return;
        }
        // Takes the whole collection, overflowed events included; the first call builds the list
        // from it.
        if (this.nodes == null) {
            this.nodes = new ArrayList<SecondaryEvent>(secondaryNodes);
        } else {
            this.nodes.addAll(secondaryNodes);
        }
    }

    public void addSecondaries(Collection<? extends BasePayloadInfo> secondaryPayloads) {
        if (secondaryPayloads == null) {
            return;
        }
        // Takes the lock on this around the whole batch, which a direct addSecondary call does
        // not.
        synchronized (this) {
            for (BasePayloadInfo basePayloadInfo : secondaryPayloads) {
                addSecondary(basePayloadInfo);
            }
        }
    }

    public void addAllDescriptors(Map<String, ProbeDescriptor> descriptorMap) {
        super.addAllDescriptors(descriptorMap);
        if (this.secondaries != null) {
            // Iterates under the same lock that addSecondaries holds, so the key set is not walked
            // while a batch is being added.
            synchronized (this) {
                for (BasePayloadInfo info : this.secondaries.keySet()) {
                    info.addAllDescriptors(descriptorMap);
                }
            }
        }
    }

    public Object clone() {
        // The shallow copy still shares the map and list with this object; both are replaced
        // below.
        AggregatePayloadInfo result = (AggregatePayloadInfo)super.clone();
        if (this.secondaries != null) {
            result.secondaries = new HashMap<BasePayloadInfo, BasePayloadInfo>(this.secondaries.size());
            for (BasePayloadInfo secondaryInfo : this.secondaries.keySet()) {
                // Each secondary is cloned, so merges into the copy's entries leave this object's
                // entries unchanged.
                secondaryInfo = (BasePayloadInfo)secondaryInfo.clone();
                result.secondaries.put(secondaryInfo, secondaryInfo);
            }
        }
        if (this.nodes != null) {
            // New list, but it holds the same SecondaryEvent objects.
            result.nodes = new ArrayList<SecondaryEvent>(this.nodes);
        }
        return result;
    }
}
