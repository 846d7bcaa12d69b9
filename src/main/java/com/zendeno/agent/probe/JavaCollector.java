/*
 * Holds one collector's probe state: a target-name map of probe contexts with a matching array,
 * payload and descriptor structures, reusable output buffers, and a lazily fetched
 * PayloadHotspots. The context map is copy-on-write: addProbeContext and removeScriptProbes build
 * a new map under the lock and publish it, together with its value array, through volatile fields,
 * so getProbeContext and readers of allContexts never lock.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.complexity.ComplexityMethodData;
import com.zendeno.agent.gc.GcDataCollector;
import com.zendeno.agent.gc.Snapshotable;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.structures.PayloadBuffer;
import com.zendeno.agent.util.collections.primitive.DescriptorCollector;
import com.zendeno.agent.util.collections.primitive.HashKeyValueMap;
import com.zendeno.agent.util.collections.primitive.IndexSet;
import com.zendeno.agent.util.collections.primitive.IndexSetImpl;
import com.zendeno.agent.util.collections.primitive.StackTracker;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JavaCollector {
    public Map<Integer, PayloadBuffer> callTreePayloadMap;
    public IndexSet transmittedProbeCallTrees = new IndexSetImpl();
    public final StackTracker telemetryTimes = new StackTracker();
    public PayloadCollector payloadMerger = new PayloadCollector();
    public final DescriptorCollector<ProbeDescriptor> lastUsedDescriptors =
            new HashKeyValueMap<ProbeDescriptor>();
    public volatile List<ComplexityMethodData> complexityData = new ArrayList<ComplexityMethodData>();
    public Snapshotable gcDataProvider = GcDataCollector.getBackend();
    /**
     * Replaced as a whole and not mutated after publication, which lets getProbeContext read it
     * without synchronization.
     */
    private volatile Map<String, ProbeContext2> nameToProbeContext = new HashMap<String, ProbeContext2>();
    /**
     * Snapshot of the map's values, rebuilt by setMap each time the map is replaced; it starts
     * empty.
     */
    public volatile ProbeContext2[] allContexts = new ProbeContext2[0];
    public volatile boolean interceptorMapComplete;
    public final ByteArrayOutputStream bos = new ByteArrayOutputStream();
    public final DataOutputStream dos = new DataOutputStream(bos);
    public String tempFileName;
    private PayloadHotspots payloadHotspots;
    /**
     * Starts with 1500 bytes of capacity and grows as needed.
     */
    public final ByteArrayOutputStream offlineBos = new ByteArrayOutputStream(1500);
    public final DataOutputStream offlineDos = new DataOutputStream(offlineBos);

    public JavaCollector(Map<Integer, PayloadBuffer> callTreePayloadMap,
                         boolean interceptorMapComplete) {
        this.callTreePayloadMap = callTreePayloadMap;
        this.interceptorMapComplete = interceptorMapComplete;
    }

    public Map<Integer, PayloadBuffer> getCallTreePayloadMap() {
        return callTreePayloadMap;
    }

    public void initProbes(Collection<ProbeContext2> probeContexts) {
        Map<String, ProbeContext2> map = new HashMap<String, ProbeContext2>();
        for (ProbeContext2 context : probeContexts) {
            // When two contexts share a target name, the later one in iteration order replaces the
            // earlier.
            map.put(context.getTargetName(), context);
        }
        setMap(map);
    }

    private void setMap(Map<String, ProbeContext2> map) {
        nameToProbeContext = map;
        allContexts = nameToProbeContext.values().toArray(new ProbeContext2[0]);
    }

    public synchronized void addProbeContext(ProbeContext2 context) {
        // Copying the current map first keeps the published map unchanged for concurrent readers.
        Map<String, ProbeContext2> map = new HashMap<String, ProbeContext2>(nameToProbeContext);
        map.put(context.getTargetName(), context);
        setMap(map);
    }

    public ProbeContext2 getProbeContext(String targetName) {
        return nameToProbeContext.get(targetName);
    }

    // keeps only the contexts that do not belong to script probes
    public synchronized void removeScriptProbes() {
        interceptorMapComplete = false;
        Map<String, ProbeContext2> map = new HashMap<String, ProbeContext2>();
        // Iterating the allContexts array rather than the map keeps the loop on a fixed snapshot.
        for (ProbeContext2 probeContext : allContexts) {
            if (probeContext.getEventWriter().isScript() == false) {
                map.put(probeContext.getTargetName(), probeContext);
            }
        }
        setMap(map);
    }

    public PayloadHotspots getPayloadHotspots() {
        // PayloadHotspots.getPayloadHotspots returns the calling thread's instance, so the cached
        // one belongs to whichever thread first called this method and is then returned to every
        // caller.
        if (payloadHotspots == null) {
            payloadHotspots = PayloadHotspots.getPayloadHotspots();
        }
        return payloadHotspots;
    }
}
