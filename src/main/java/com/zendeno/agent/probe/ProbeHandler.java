/*
 * Acts as the shared static hub of the probe subsystem. It assigns native ids to interception
 * methods, interns probe descriptors by their string form, and stores per-call-tree payloads after
 * deduplicating them per thread. It also serializes probe metadata, recording state, telemetry,
 * events, payloads, complexity data and GC data into byte arrays or a temp file. Payloads enter
 * through the fill methods and addCallTreePayloadFinalThread into callTreePayloadMap, and leave
 * through getBytes, getEventData and the save sequence. A save must run startSave, then
 * savePayloads, then finishSave, because the three share saveOut and usedSaveDescriptors.
 * Configuration and resets are serialized by monitors, and a daemon sampler thread periodically
 * updates every event writer.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;
import com.zendeno.agent.AttachManager;
import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ZendeNoThreadManager.Platform;
import com.zendeno.agent.RuntimeSupportHolder;
import com.zendeno.agent.SplitDispatcher;
import com.zendeno.agent.complexity.ComplexityDataFile;
import com.zendeno.agent.complexity.ComplexityMethodData;
import com.zendeno.agent.complexity.ComplexityTracker;
import com.zendeno.agent.config.ConfigKeys;
import com.zendeno.agent.gc.GcDataCollector;
import com.zendeno.agent.gc.data.GcSnapshot;
import com.zendeno.agent.io.BinaryInputStream;
import com.zendeno.agent.mbean.MBeanInstaller;
import com.zendeno.agent.probe.jdbc.JdbcConnectionProbe;
import com.zendeno.agent.probe.apache.http.HttpClientProbe;
import com.zendeno.agent.probe.classloading.ClassDefineException;
import com.zendeno.agent.probe.classloading.ClassLoading;
import com.zendeno.agent.probe.classloading.ProbeState;
import com.zendeno.agent.probe.context.EventKey;
import com.zendeno.agent.probe.context.PayloadProbe;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.context.ProbeErrorLogger;
import com.zendeno.agent.probe.controller.ThreadTrackingProbe;
import com.zendeno.agent.probe.injected.ContextHolder;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload2.FilterStateCache;
import com.zendeno.agent.probe.scripting.XmlProbeLoader;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.PayloadBuffer;
import com.zendeno.agent.probe.structures.PayloadKey;
import com.zendeno.agent.probe.structures.ProbeHolder;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.ThreadLocalFactory.ThreadLocalInitializer;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.JavaVersion;
import com.zendeno.agent.util.collections.primitive.DescriptorCollector;
import com.zendeno.agent.util.collections.primitive.HashKeyValueMap;
import com.zendeno.agent.util.collections.primitive.LongIterator;
import com.zendeno.agent.util.collections.primitive.StackTracker;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

/**
 * Every member is static, so all collectors, probe contexts and threads share the same id maps,
 * descriptor table, payload buffers, caps and save stream.
 */
public class ProbeHandler
{
    /**
     * Used by updateProbeConfig when the perThreadEventCap attribute is absent; the value is then
     * pushed into every context's event writer by setProbeCaps.
     */
    public static final int DEFAULT_EVENT_CAP = 8192;
    /**
     * Used when the payloadCap attribute is absent; the current payloadCap becomes the capacity of
     * each PayloadBuffer created in addCallTreePayloadFinalThread.
     */
    public static final int DEFAULT_PAYLOAD_CAP = 50;
    public static final boolean DEFAULT_ANNOTATE_PAYLOADS = false;
    /**
     * The TYPE_ constants are passed as the type2 argument of createInterceptionMethodId, and each
     * kind has its own name-to-id map below, so the same text gets a separate id per kind.
     */
    private static final int TYPE_INTERCEPTION = 0;
    private static final int TYPE_FILTERED = 1;
    private static final int TYPE_UNFILTERED = 2;
    private static final int TYPE_JAVA_SCRIPT = 3;
    private static final int TYPE_TRACKING_SUSPENDED = 4;
    /**
     * Sentinel for startTimeNanos meaning no time base has been fixed yet; doSampling and the
     * sampler thread both branch on it.
     */
    private static final int NO_SAMPLING_START_TIME = -1;

    /**
     * Keyed by call tree id, with one PayloadBuffer per tree; the same map instance is handed to
     * javaCollector in the static initializer, so both see the same buffers.
     */
    private static final ConcurrentHashMap<Integer, PayloadBuffer> callTreePayloadMap;
    /**
     * Volatile because consolidateDescriptors and resetDifferentialDataTransfer replace the whole
     * map instead of clearing it, and readers must see the new reference.
     */
    private static volatile ConcurrentHashMap<String, ProbeDescriptor> stringToDescriptors;
    /**
     * Non-null only while consolidateDescriptors is running; addCallTreePayloadFinalThread copies
     * descriptors of payloads stored during that window into it so they survive the swap.
     */
    public static volatile ConcurrentHashMap<String, ProbeDescriptor> tempNewDescriptors;
    /**
     * Serializes creation of new descriptors so that one string never gets two ids and
     * nextDescriptorIndex is not incremented concurrently.
     */
    private static final Object descriptorMonitor = new Object();
    /**
     * Next descriptor id to hand out; ids start at 1, and numbering restarts at 1 in
     * resetDifferentialDataTransfer.
     */
    private static int nextDescriptorIndex = 1;
    private static final JavaCollector javaCollector;

    /**
     * Keeps two consolidations from running at once, since both would publish and clear
     * tempNewDescriptors.
     */
    private static final Object consolidationMonitor;

    static {
        callTreePayloadMap = new ConcurrentHashMap<Integer, PayloadBuffer>();
        stringToDescriptors = new ConcurrentHashMap<String, ProbeDescriptor>();
        javaCollector = new JavaCollector(callTreePayloadMap, false);
        consolidationMonitor = new Object();
    }
    
    /**
     * Agent counter value taken at the last reset().
     */
    public static long resetTime;

    /**
     * Text-to-native-id cache shared by getInterceptionMethodId and getLocalCallSiteMethodId;
     * entries are removed again by resetSplittingCap.
     */
    private static final ConcurrentHashMap<String, Long> interceptionMethodNameToId = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Long> splitFilteredMethodNameToId = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Long> splitUnfilteredMethodNameToId = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Long> javaScriptMethodNameToId = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Long> customSplitMethodNameToId = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Long> trackingSuspendedMethodNameToId = new ConcurrentHashMap<>();

    /**
     * Per-thread scratch payload that getOrigin, initTimestamp and initTime refill on every call,
     * so a caller must not keep a reference to it across calls on the same thread.
     */
    public static ThreadLocal<BasePayloadInfo> tempPayloadTL = RuntimeSupportHolder.getInstance().createThreadLocal(new ThreadLocalInitializer()
    {
        public Object initialValue()
        {
            return new BasePayloadInfo();
        }
    });
    
    /**
     * Holds a weak reference to every thread's deduplication map so reset() can clear all of them;
     * references whose map has been collected are pruned there.
     */
    private static final LinkedList<WeakReference<ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo>>> duplicateMaps = new LinkedList<>();
    
    /**
     * Each thread's map links a payload to the single stored instance equal to it, letting
     * addCallTreePayloadFinalThread merge repeats instead of storing them again.
     */
    private static ThreadLocal<ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo>> duplicateMapsTL = RuntimeSupportHolder.getInstance().createThreadLocal(new ThreadLocalInitializer()
    {
        public Object initialValue()
        {
            ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo> map;
            // Registration happens under the duplicateMaps lock because reset() iterates the same
            // list under that lock.
            synchronized (duplicateMaps) {
                map = new ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo>();
                duplicateMaps.add(new WeakReference<ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo>>(map));
            }
            return map;
        }
    });
    
    /**
     * Holds the System.nanoTime value corresponding to VM start, as derived by updateVmStartTime;
     * it stays -1 until the first doSampling call and goes back to -1 on a differential reset.
     */
    public static long startTimeNanos = -1;
    /**
     * Remembers the vmStartTime that startTimeNanos was derived from, so doSampling recomputes the
     * base only when the caller passes a different value.
     */
    private static long usedVmStartTime = -1;

    private static int eventCap = DEFAULT_EVENT_CAP;
    public static int payloadCap = DEFAULT_PAYLOAD_CAP;

    /**
     * Native entry points; the Java code in this class calls createInterceptionMethodId only from
     * getSpecialMethodId, and registerDeferredUsage0 only from registerCallSite and
     * registerPayload.
     */
    public static native int getCallSiteId(long className, boolean conditional, boolean callTree, boolean forwarding, boolean exitTiming, boolean startTracking);

    public static native void fillPayloadInfo0(long[] destination, int index, boolean enable, long time, boolean async, boolean isEcho);

    public static native int getAsyncSite0(long[] destination, boolean enter, int siteId, long time);

    public static native long getDeferredAsyncSite0(long[] destination, boolean enter, int siteId, long time);

    public static native void enterInterceptionMethod0(long nameId, int siteId, long time, boolean create, boolean find);

    public static native void exitInterceptionMethod0(long nameId, long time);
    
    public static native void exitInterceptionMethod1(long handle, long time, boolean noEnter);
    
    public static native void enterPayloadInterceptionMethod0(long nameId, int siteId, long time, long[] destination);

    public static native void exitPayloadInterceptionMethod0(long nameId, long time, long[] destination);

    private static native long createInterceptionMethodId(int type, String fullText, int tracking, int siteId);

    public static native int addComplexityInterception(String className, String full, String args);

    public static native void recordTrackingSuspendedTime(long nameId, short resolved, long enterTime, long exitTime);
    
    public static native Class findLoadedClass(ClassLoader classLoader, String className);
    
    private static native void registerDeferredUsage0(int type, int id);

    public static native void setVirtualThreadStartMethod0(long targetId, long interceptId);

    /**
     * Uses its own map and always passes tracking 1000 with kind TYPE_INTERCEPTION, so custom
     * split ids never collide with regular interception ids for the same text.
     */
    public static long getCustomSplitMethodId(String fullText)
    {
        return getSpecialMethodId(TYPE_INTERCEPTION, fullText, customSplitMethodNameToId, TYPE_INTERCEPTION, 1000);
    }

    /**
     * Regular interception ids; the caller's tracking value is passed through to the native side
     * only when the id is first created, because later calls are answered from the cache.
     */
    public static long getInterceptionMethodId(String fullText, int tracking)
    {
        return getSpecialMethodId(TYPE_INTERCEPTION, fullText, interceptionMethodNameToId, TYPE_INTERCEPTION, tracking);
    }

    /**
     * Same cache as getInterceptionMethodId, but the caller chooses type1, so whichever call first
     * creates an id for a given text decides the type1 used for it.
     */
    public static long getLocalCallSiteMethodId(int type, String fullText, int tracking)
    {
        return getSpecialMethodId(type, fullText, interceptionMethodNameToId, TYPE_INTERCEPTION, tracking);
    }

    public static long getJavaScriptMethodId(String fullText)
    {
        return getSpecialMethodId(TYPE_INTERCEPTION, fullText, javaScriptMethodNameToId, TYPE_JAVA_SCRIPT, 0);
    }

    /**
     * Cached in trackingSuspendedMethodNameToId with kind TYPE_TRACKING_SUSPENDED and tracking 0.
     */
    public static long getTrackingSuspendedMethodId(String fullText)
    {
        return getSpecialMethodId(TYPE_INTERCEPTION, fullText, trackingSuspendedMethodNameToId, TYPE_TRACKING_SUSPENDED, 0);
    }
    
    /**
     * Filtered and unfiltered splits use separate maps and kinds, so the same text yields two
     * independent ids.
     */
    public static long getSplitMethodId(String fullText, boolean filtered)
    {
        int type = filtered ? TYPE_FILTERED : TYPE_UNFILTERED;
        ConcurrentHashMap<String, Long> methodNameToId = filtered ? splitFilteredMethodNameToId : splitUnfilteredMethodNameToId;
        return getSpecialMethodId(TYPE_INTERCEPTION, fullText, methodNameToId, type, 0);
    }

    /**
     * Returns the cached id for the text or creates one natively. Two threads may both miss and
     * both create ids; putIfAbsent keeps the first one stored and the other thread returns that
     * stored id instead of its own. For example, if thread A creates 11 and thread B creates 12, A
     * stores 11 first, so B gets 11 from putIfAbsent and both return 11.
     */
    private static long getSpecialMethodId(int type1, String fullText, ConcurrentHashMap<String, Long> methodNameToId, int type2, int tracking)
    {
        // ConcurrentHashMap rejects null keys, so a null text is cached under the literal "<null>"
        // instead.
        if (fullText == null) {
            fullText = "<null>";
        }
        Long id = methodNameToId.get(fullText);
        if (id == null) {
            // While splitting is disabled the result is 0 and nothing is cached, so a later call
            // after enabling still creates a real id.
            if (!SplitDispatcher.enabled) {
                return 0;
            }
            id = createInterceptionMethodId(type1, fullText, type2, tracking);
            Long id2 = methodNameToId.putIfAbsent(fullText, id);
            if (id2 != null) {
                id = id2;
            }
        }
        return id.longValue();
    }

    /**
     * Forgets the cached ids that hit a cap, so the next lookup of those texts asks the native
     * side for a fresh id. A zero argument means nothing to remove, and id1 and id2 are both
     * searched for in interceptionMethodNameToId.
     */
    static void resetSplittingCap(long filteredId, long unfilteredId, long id1, long id2, long customId)
    {
        removeCappedMethod(filteredId, splitFilteredMethodNameToId);
        removeCappedMethod(unfilteredId, splitUnfilteredMethodNameToId);
        removeCappedMethod(customId, customSplitMethodNameToId);
        if ((id1 != 0) || (id2 != 0)) {
            // Removal through the iterator is allowed on ConcurrentHashMap while other threads
            // keep adding entries; entries added during the scan may or may not be visited.
            for (Iterator<Entry<String, Long>> it = interceptionMethodNameToId.entrySet().iterator(); it.hasNext(); ) {
                Entry<String, Long> entry = it.next();
                if ((entry.getValue().longValue() == id1) || (entry.getValue().longValue() == id2)) {
                    it.remove();
                }
            }

        }
    }
    
    /**
     * Removes every entry mapping to capId, not just the first, because different texts could
     * share the same id.
     */
    private static void removeCappedMethod(long capId, ConcurrentHashMap<String, Long> methodNameToId) {
        if (capId != 0) {
            for (Iterator<Entry<String, Long>> it = methodNameToId.entrySet().iterator(); it.hasNext(); ) {
                Entry<String, Long> entry = it.next();
                if (entry.getValue().longValue() == capId) {
                    it.remove();
                }
            }
        }
    }

    public static int getEventCap() {
        return eventCap;
    }
    
    /**
     * Static caps are written first, then the event cap is pushed into every existing writer.
     * payloadCap is only read when a new buffer is created.
     */
    private static void setProbeCaps(int eventCap, int payloadCap) {
        ProbeHandler.payloadCap = payloadCap;
        ProbeHandler.eventCap = eventCap;
        ProbeContext2[] allContexts = ProbeHandler.getJavaCollector().allContexts;
        for (ProbeContext2 c: allContexts) {
            c.getEventWriter().setEventCap(eventCap);
        }
    }
    
    /**
     * Rebuilds the descriptor table so that it holds only descriptors still referenced by stored
     * payloads. The steps are: publish a new map, collect descriptors from the payloads, give the
     * map to every writer, swap it in as stringToDescriptors, then clear the writers' descriptor
     * state. On any failure the temporary map is dropped and the old table stays in use.
     */
    public static void consolidateDescriptors()
    {
        synchronized (consolidationMonitor) {
            try {
                ConcurrentHashMap<String, ProbeDescriptor> tmpNewDescriptors = new ConcurrentHashMap<String, ProbeDescriptor>();
                // Published before the scan so that payloads stored by other threads during
                // consolidation add their descriptors to the new map too.
                tempNewDescriptors = tmpNewDescriptors;
                // collect the descriptors of all stored payloads
                for (PayloadBuffer payloadBuffer: callTreePayloadMap.values()) {
                    if (payloadBuffer != null) {
                        BasePayloadInfo[] payloads = payloadBuffer.payloads;
                        if (payloads != null) {
                            for (BasePayloadInfo basePayloadInfo : payloads) {
                                // Entries whose descriptor or its string form is null are skipped,
                                // because they would give a null key, which ConcurrentHashMap
                                // rejects.
                                if (basePayloadInfo != null && basePayloadInfo.getDescriptor() != null && basePayloadInfo.getDescriptor().toString() != null) {
                                    tmpNewDescriptors.put(basePayloadInfo.getDescriptor().toString(), (ProbeDescriptor) basePayloadInfo.getDescriptor());
                                }
                            }
                        }
                    }
                }
                ProbeContext2[] allContexts = ProbeHandler.getJavaCollector().allContexts;
                for (ProbeContext2 c: allContexts) {
                    EventKey eventWriter = c.getEventWriter();
                    // Writers get the new map before the swap so that events written during the
                    // switch can still resolve descriptors against it.
                    eventWriter.setDescriptors(tmpNewDescriptors);
                }
                stringToDescriptors = tmpNewDescriptors;
                tempNewDescriptors = null;
                allContexts = ProbeHandler.getJavaCollector().allContexts;
                // The contexts array is read again here, so contexts that appeared during
                // consolidation are also cleared.
                for (ProbeContext2 c: allContexts) {
                    EventKey eventWriter = c.getEventWriter();
                    eventWriter.clearDescriptors();
                }
            } catch (Throwable e) {
                tempNewDescriptors = null;
            }
        }
    }

    /**
     * Interns descriptors by the argument's toString; a ProbeDescriptor argument is returned
     * unchanged. Ids are handed out in order, so the first new string gets 1, the next gets 2, and
     * a repeat of the first string returns that id-1 descriptor again. Null arguments and null
     * strings share the "<null>" entry.
     */
    public static ProbeDescriptor getZendeNoDescriptor(Object method)
    {
        if (method instanceof ProbeDescriptor) {
            return (ProbeDescriptor) method;
        }
        String string;
        if (method == null) {
            string = "<null>";
        } else {
            string = method.toString();
            if (string == null) {
                string = "<null>";
            }
        }
        // Lock-free fast path for strings that already have a descriptor.
        ProbeDescriptor descriptor = stringToDescriptors.get(string);

        if (descriptor != null) {
            return descriptor;
        }
        synchronized (descriptorMonitor) {
            // Checked again under the lock, because another thread may have created the descriptor
            // between the fast path and acquiring the lock.
            descriptor = stringToDescriptors.get(string);
            if (descriptor != null) {
                return descriptor;
            }
            int id = nextDescriptorIndex++;
            descriptor = new ProbeDescriptor(id, string);
            stringToDescriptors.put(string, descriptor);
            return descriptor;
        }
    }
    
    /**
     * The three fill methods delegate to the context's recorder (updatePayload, beginPayload or
     * removePayload) and return the same object so calls can be chained.
     */
    public static BasePayloadInfo fillTiming(ProbeContext2 probeContext, BasePayloadInfo basePayloadInfo)
    {
        probeContext.getRecorder().updatePayload(basePayloadInfo);
        return basePayloadInfo;
    }
    
    public static BasePayloadInfo fillTimingAndId(ProbeContext2 probeContext, BasePayloadInfo basePayloadInfo)
    {
        probeContext.getRecorder().beginPayload(basePayloadInfo);
        return basePayloadInfo;
    }
    
    public static BasePayloadInfo fillTimingAndIdWithoutLink(ProbeContext2 probeContext, BasePayloadInfo basePayloadInfo)
    {
        probeContext.getRecorder().removePayload(basePayloadInfo);
        return basePayloadInfo;
    }
    
    /**
     * Clears matching payloads in place; the buffers and their map entries stay, so later payloads
     * of that type land in the same buffers.
     */
    public static void clearPayload(int type)
    {
        for (PayloadBuffer payloadBuffer: callTreePayloadMap.values()) {
            if (payloadBuffer != null) {
                BasePayloadInfo[] payloads = payloadBuffer.payloads;
                if (payloads != null) {
                    for (BasePayloadInfo basePayloadInfo : payloads) {
                        if (basePayloadInfo != null && basePayloadInfo.getType() == type) {
                            basePayloadInfo.clear();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Stores a finished payload under its call tree id. A payload equal to one already seen
     * through this thread's duplicate map is merged into the stored instance. Otherwise a clone is
     * stored, so the caller may reuse its own instance. Payloads with call tree id 0 are ignored,
     * and all failures are swallowed.
     */
    public static void addCallTreePayloadFinalThread(BasePayloadInfo basePayloadInfo)
    {
        if (basePayloadInfo.getCallTreeId() == 0) {
            return;
        }
        try {
            // descriptors found while a consolidation is running are added to the new map as well
            ConcurrentHashMap<String, ProbeDescriptor> tmpNewDescriptors = ProbeHandler.tempNewDescriptors;
            if (tmpNewDescriptors != null) {
                basePayloadInfo.addAllDescriptors(tmpNewDescriptors);
            }
            // The duplicate map is per thread, so deduplication only merges payloads stored by the
            // same thread.
            ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo> duplicateMap = ProbeHandler.duplicateMapsTL.get();
            BasePayloadInfo payloadInfo = duplicateMap.get(basePayloadInfo);
            if (payloadInfo != null) {
                payloadInfo.merge(basePayloadInfo);
            } else {
                // The clone, not the caller's object, becomes both the map key and the buffer
                // entry, so changes to the caller's reused scratch object do not alter stored
                // data.
                BasePayloadInfo basePayloadInfo2 = (BasePayloadInfo) basePayloadInfo.clone();
                duplicateMap.put(basePayloadInfo2, basePayloadInfo2);
                Integer callTreeId = basePayloadInfo2.getCallTreeId();
                PayloadBuffer payloadBuffer = callTreePayloadMap.get(callTreeId);
                if (payloadBuffer == null) {
                    // The first payload for a tree creates the buffer, using the payloadCap
                    // current at that moment.
                    payloadBuffer = new PayloadBuffer(basePayloadInfo2, payloadCap, duplicateMap);
                    PayloadBuffer existingBuffer = callTreePayloadMap.putIfAbsent(callTreeId, payloadBuffer);
                    if (existingBuffer != null) {
                        existingBuffer.add(basePayloadInfo2, duplicateMap);
                    }
                } else {
                    payloadBuffer.add(basePayloadInfo2, duplicateMap);
                }
            }
        } catch (Throwable e) {
        }
    }
    
    /**
     * Fills this thread's scratch payload with timing and id, then wraps it in a PayloadKey.
     */
    public static PayloadKey getOrigin(ProbeContext2 probeContext)
    {
        BasePayloadInfo basePayloadInfo = tempPayloadTL.get();
        fillTimingAndId(probeContext, basePayloadInfo);
        return new PayloadKey(basePayloadInfo);
    }
    
    /**
     * A null payload is ignored; otherwise the current timing from the scratch payload is copied
     * in through initTimestamp.
     */
    public static void initTimestamp(ProbeContext2 probeContext, BasePayloadInfo payload)
    {
        if (payload != null) {
            BasePayloadInfo basePayloadInfo = tempPayloadTL.get();
            fillTiming(probeContext, basePayloadInfo);
            payload.initTimestamp(basePayloadInfo);
        }
    }
    
    /**
     * Like initTimestamp but goes through initTime, and returns its argument, including null, so
     * it can be used inline.
     */
    public static BasePayloadInfo initTime(ProbeContext2 probeContext, BasePayloadInfo payload)
    {
        if (payload != null) {
            BasePayloadInfo timing = tempPayloadTL.get();
            fillTiming(probeContext, timing);
            payload.initTime(timing);
        }
        return payload;
    }

    /**
     * Clears every thread's duplicate map and prunes entries of maps that have been collected,
     * then drops all payload buffers. The duplicate maps must be cleared too, or later payloads
     * would merge into instances no longer in any buffer.
     */
    public static void reset()
    {
        synchronized (duplicateMaps) {
            for (Iterator<WeakReference<ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo>>> iter = duplicateMaps.iterator(); iter.hasNext();) {
                WeakReference<ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo>> ref = iter.next();
                Map<BasePayloadInfo, BasePayloadInfo> map = ref.get();
                if (map == null) {
                    iter.remove();
                } else {
                    map.clear();
                }
            }
        }
        callTreePayloadMap.clear();
        resetTime = com.zendeno.agent.Agent.getCounter(); 
        
        ThreadTrackingProbe.resetRecording();
    }

    /**
     * Full reset for a new differential transfer: filter states, payloads, transmitted call trees,
     * interceptor data, event writers, the sampling base, the descriptor table and GC data.
     * Interceptor and probe-manager state is reset fully when the configuration is updatable;
     * otherwise only the data and the script dispatcher are reset.
     */
    static void resetDifferentialDataTransfer(Platform[] platforms)
    {
        FilterStateCache.clearStates();
        MBeanInstaller.markDirty();
        ProbeIdRegistry.markDirty();
        reset();
        getJavaCollector().transmittedProbeCallTrees.clear();

        // Done under the telemetryTimes lock, which doSampling also holds, so no sample can be
        // taken against half-reset writers.
        synchronized (getJavaCollector().telemetryTimes) {
            if (Agent.isConfigUpdatable()) {
                TriggerManager.INTERCEPTOR.reset();
                ProbeManager.reset();
            } else {
                TriggerManager.INTERCEPTOR.flush();
                XmlProbeLoader.dispatcher.reset();
            }
            getJavaCollector().telemetryTimes.clear();
            ProbeContext2[] allContexts = ProbeHandler.getJavaCollector().allContexts;
            for (ProbeContext2 c: allContexts) {
                EventKey eventWriter = c.getEventWriter();
                eventWriter.reset();
            }
            // Setting the sentinel makes the next doSampling call only rebase the time and take no
            // sample.
            startTimeNanos = -1;
            ProbeSettingsRegistry.INSTANCE.reset();
            if (platforms != null) {
                for (Platform platform: platforms) {
                    platform.resetEvents();
                }
            }
        }

        // A fresh descriptor map replaces the old one and ids restart at 1.
        synchronized (descriptorMonitor) {
            stringToDescriptors = new ConcurrentHashMap<String, ProbeDescriptor>();
            nextDescriptorIndex = 1;
        }
        GcDataCollector.reset();
    }

    public static JavaCollector getJavaCollector()
    {
        return javaCollector;
    }

    /**
     * Remaps call tree ids in every recording writer. moveIds and toIds are parallel arrays, and
     * toIds must be at least as long as moveIds. Stored payload buffers are moved only when at
     * least one recording writer is in direct mode.
     */
    static void movePayloads(int[] moveIds, int[] toIds, boolean done)
    {
        boolean hasDirectMode = false;
        for (ProbeContext2 c: getJavaCollector().allContexts) {
            if (c.isRecording()) {
                EventKey eventWriter = c.getEventWriter();
                eventWriter.remapCallTreeIds(moveIds, toIds, done);
                if (eventWriter.isDirectMode()) {
                    hasDirectMode = true;
                }
            }
        }
        if (hasDirectMode) {
            // Uses the calling thread's duplicate map, so only that thread's map entries are
            // updated for the moved payloads.
            Map<BasePayloadInfo, BasePayloadInfo> map = duplicateMapsTL.get();
            for (int i = 0; i < moveIds.length; i++) {
                movePayload(moveIds[i], toIds[i], done, map);
            }
        }
    }
    
    /**
     * Removes the buffer stored under moveId; nothing happens if there is none. With done set, its
     * payloads are merged into the target tree's buffer. Otherwise the whole buffer is stored
     * under targetId as it is.
     */
    private static void movePayload(int moveId, int targetId, boolean done, Map<BasePayloadInfo, BasePayloadInfo> map)
    {
        PayloadBuffer buffer = callTreePayloadMap.remove(Integer.valueOf(moveId));
        if (buffer == null) {
            return;
        }
        if (done) {
            BasePayloadInfo[] payloads = buffer.payloads;
            if (payloads != null) {
                // Entries below capacity are re-added through addCallTreePayloadFinalThread, so
                // they are deduplicated against payloads already stored for the target tree.
                for (int i = 0; i < payloads.length && i < buffer.capacity; i++) {
                    BasePayloadInfo basePayloadInfo = payloads[i];
                    if (basePayloadInfo != null) {
                        // the payload's hash changes with the call tree id, so it has to leave the map first
                        map.remove(basePayloadInfo);
                        basePayloadInfo.setCallTreeId(targetId);
                        addCallTreePayloadFinalThread(basePayloadInfo);
                    }
                }
                // Entries at or after capacity are merged into a slot of the target buffer only if
                // that buffer exists; otherwise they are not kept.
                for (int i = buffer.capacity; i < payloads.length; i++) {
                    BasePayloadInfo basePayloadInfo = payloads[i];
                    if (basePayloadInfo != null) {
                        map.remove(basePayloadInfo);
                        basePayloadInfo.setCallTreeId(targetId);
                        PayloadBuffer existingBuffer = callTreePayloadMap.get(targetId);
                        if (existingBuffer != null) {
                            existingBuffer.mergeIntoSlot(basePayloadInfo);
                        }
                    }
                }
            }
        } else {
            BasePayloadInfo[] payloads = buffer.payloads;
            if (payloads != null) {
                for (BasePayloadInfo basePayloadInfo: payloads) {
                    if (basePayloadInfo != null) {
                        map.remove(basePayloadInfo);
                        basePayloadInfo.setCallTreeId(targetId);
                    }
                }
            }
            // put replaces any buffer already stored under targetId.
            callTreePayloadMap.put(targetId, buffer);
        }
    }

    /**
     * Returns an optional leading boolean (interceptorMapComplete, false for a null collector)
     * followed by the writeMetaData records. Any failure prints the trace and returns null.
     */
    public static byte[] getMetaData(JavaCollector collector, boolean disableBooleanFlag)
    {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            if (!disableBooleanFlag) {
                dos.writeBoolean(collector != null && collector.interceptorMapComplete);
            }
            writeMetaData(collector == null ? null : collector.allContexts, dos);
            return bos.toByteArray();
        } catch (Throwable th) {
            th.printStackTrace();
            return null;
        }
    }

    /**
     * Each record is a true marker, the target name, an int id, and a boolean saying whether
     * metadata follows; a final false ends the list. Pass-through contexts are never written, and
     * a null array yields only the terminator.
     */
    public static void writeMetaData(ProbeContext2[] allContexts, DataOutputStream dos) throws IOException {
        if (allContexts != null) {
            for (ProbeContext2 c: allContexts) {
                if (c.isPassThrough()) {
                    continue;
                }
                dos.writeBoolean(true); // probe(s) follow
                dos.writeUTF(c.getTargetName());
                dos.writeInt(c.getMetaDataId2());
                MetaDataImpl metaData = c.getMetaData();
                if (metaData == null) {
                    dos.writeBoolean(false); // no metadata follows
                } else {
                    dos.writeBoolean(true);
                    metaData.write(dos);
                }
            }
        }
        dos.writeBoolean(false); // probe(s) no longer follow
    }
        
    /**
     * Rebuilds probe contexts from transferred metadata and hands them to the collector. If
     * parsing fails midway, the trace is printed and initProbes still receives the contexts parsed
     * up to that point.
     */
    static void putMetaData(JavaCollector collector, byte[] metaData, int clientVersion) {
        final List<ProbeContext2> probes = new ArrayList<ProbeContext2>();
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(metaData));
            // Clients older than version 30 use a count-prefixed list of id and name pairs,
            // preceded here by three built-in payload probes with fixed ids -1, -2 and -3.
            if (clientVersion < 30) {
                probes.add(new ProbeContext2("builtin.JdbcProbe", PayloadProbe.class, new ProbeHolder(ProbeMetaData.create("JDBC").payload(true), null), -1));
                probes.add(new ProbeContext2("builtin.JmsProbe", PayloadProbe.class, new ProbeHolder(ProbeMetaData.create("JMS").payload(true), null), -2));
                probes.add(new ProbeContext2("builtin.JndiProbe", PayloadProbe.class, new ProbeHolder(ProbeMetaData.create("JNDI").payload(true), null), -3));
                int count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    int id = dis.readInt();
                    String name = dis.readUTF();
                    probes.add(new ProbeContext2("probe"+id, PayloadProbe.class, new ProbeHolder(ProbeMetaData.create(name).payload(true), null), id));
                }
            } else {
                // Newer clients use the boolean-marked layout produced by writeMetaData, with
                // names mapped through mapLegacyProbe before use.
                while (dis.readBoolean()) {
                    String name = dis.readUTF();
                    name = ProbeConfiguration.mapLegacyProbe(name);
                    int metaDataId2 = dis.readInt();
                    MetaDataImpl metaData2 = null;
                    if (dis.readBoolean()) {
                        metaData2 = new MetaDataImpl();
                        metaData2.read(dis, name, clientVersion);
                    }
                    ProbeHolder probeState = null;
                    // Only the JDBC probe gets a JdbcConnectionProbe instance; all other contexts
                    // carry a null probe.
                    if (name.equals("builtin.JdbcProbe")) {
                        probeState = new ProbeHolder(metaData2, new JdbcConnectionProbe());
                    } else {
                        probeState = new ProbeHolder(metaData2, null);
                    }
                    probes.add(new ProbeContext2(name, PayloadProbe.class, probeState, metaDataId2));
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        collector.initProbes(probes);
    }
        
    /**
     * Clears the written flag of every known descriptor, so writeDescriptors and
     * writeLastUsedDescriptors send them all again. Failures are ignored.
     */
    public static void resetDescriptorTransfer()
    {
        try {
            for (ProbeDescriptor descriptor: stringToDescriptors.values()) {
                descriptor.setFlagged(false);
            }
        } catch (Throwable th) {
        }
    }
    
    /**
     * Dispatches a recording command by code, with each code reading its own layout from the
     * bytes. Unknown codes and parse failures are only printed.
     */
    static void setProbeRecording(int code, byte[] bytes)
    {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
            if (code == 87) {
                String probeFullClassName = dis.readUTF();
                boolean enable = dis.readBoolean();
                boolean unlimited = dis.readBoolean();
                // The method count is read as a short; zero or a negative value leaves
                // methodRecording null.
                int methodCount = dis.readShort();
                boolean[] methodRecording = null;
                if (methodCount > 0) {
                    methodRecording = new boolean[methodCount];
                    for (int i=0;i<methodCount;i++) {
                        methodRecording[i] = dis.readBoolean();
                    }
                }
                Agent.setProbeRecording(probeFullClassName, enable, unlimited, methodRecording, false);
            } else if (code == 90) {
                String probeFullClassName = dis.readUTF();
                boolean hotspotRecording = dis.readBoolean();
                TrackingInfo trackingInfo = new TrackingInfo();
                trackingInfo.read(dis, Integer.MAX_VALUE);
                Agent.setProbeTracking(probeFullClassName, trackingInfo, hotspotRecording, false);
            } else if (code == 126) {
                List<Integer> typeIds = new ArrayList<Integer>();
                while (dis.readBoolean()) {
                    int typeId = dis.readInt();
                    typeIds.add(typeId);
                }
                boolean activate = dis.readBoolean();
                boolean programmatically = dis.readBoolean();
                ThreadTrackingProbe.enableTypesWith(typeIds, activate, programmatically);
            } else if (code == 127) {
                boolean recording = dis.readBoolean();
                ProbeContext2 httpClientProbe = ProbeHandler.getJavaCollector().getProbeContext("builtin.HttpClientProbe");
                boolean oldUnlimited = httpClientProbe.isRecordingEvents();
                boolean oldRecording = httpClientProbe.isRecording();
                if (oldRecording) { // disable recording before switching on / off body timing
                    Agent.setProbeRecording("builtin.HttpClientProbe", false, false, null, false);
                }
                HttpClientProbe.setBodyTiming(recording);
                if (oldRecording) {
                    Agent.setProbeRecording("builtin.HttpClientProbe", oldRecording, oldUnlimited, null, false);
                }
            } else {
                System.err.println("ZendeNo> unknown probe command " + code);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
        
    /**
     * Serializes thread tracking state, then records for probes whose writer needs an update, then
     * complexity flags, GC state and recording state. The eventsOnly flag selects the collector's
     * separate offline stream pair, so this output does not overwrite data in the regular bos.
     */
    static byte[] getProbeRecording(boolean disableBooleanFlag, boolean eventsOnly)
    {
        try {
            ByteArrayOutputStream bos;
            DataOutputStream dos;
            if (eventsOnly) {
                bos = javaCollector.offlineBos;
                dos = javaCollector.offlineDos;
            } else {
                bos = javaCollector.bos;
                dos = javaCollector.dos;
            }
            // The DataOutputStream writes into bos, so resetting bos discards the previous
            // contents; toByteArray at the end returns a copy of the new bytes.
            bos.reset();
            ThreadTrackingProbe.writeState(dos);
            for (ProbeContext2 c: getJavaCollector().allContexts) {
                if (c.isPassThrough()) {
                    continue;
                }
                EventKey writer = c.getEventWriter();
                if (writer.needsUpdate(disableBooleanFlag)) {
                    dos.writeBoolean(true); // probe(s) follow
                    dos.writeUTF(c.getTargetName());
                    writer.writeFlags(dos, disableBooleanFlag);
                }
            }
            dos.writeBoolean(false); // probe(s) no longer follow
            // The complexity part is one boolean (data ready) when disableBooleanFlag is set, and
            // two booleans (recording, data pending) otherwise; consumeDataPending is only called
            // in the latter case.
            if (disableBooleanFlag) {
                dos.writeBoolean(ComplexityTracker.isDataReady());
            } else {
                dos.writeBoolean(ComplexityTracker.isRecording());
                dos.writeBoolean(ComplexityTracker.consumeDataPending());
            }
            GcDataCollector.write(dos, disableBooleanFlag);
            ProbeIdRegistry.writeState(dos, disableBooleanFlag);
            return bos.toByteArray();
        } catch (Throwable th) {
            th.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the telemetry time list and, for each probe with data, its trackings to the
     * collector's temp file; FileOutputStream without append truncates any earlier contents.
     * Holding the telemetryTimes lock keeps doSampling from appending a time while the count and
     * list are written. Returns false on any failure.
     */
    static boolean getTelemetryData(JavaCollector collector, byte[] fileName)
    {
        DataOutputStream tmpDos = null;
        try {
            initTempFile(collector, fileName);
            tmpDos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(collector.tempFileName)));
            
            synchronized (collector.telemetryTimes) {
                tmpDos.writeInt(collector.telemetryTimes.size());
                for (int i=0;i<collector.telemetryTimes.size();i++) {
                    tmpDos.writeInt(collector.telemetryTimes.get(i));
                }
                for (ProbeContext2 probe: collector.allContexts) {
                    if (probe.isPassThrough()) {
                        continue;
                    }
                    EventKey eventWriter = probe.getEventWriter();
                    if (eventWriter.hasData()) {
                        tmpDos.writeBoolean(true); // events follow
                        tmpDos.writeUTF(probe.getTargetName());
                        eventWriter.writeTrackings(tmpDos, true);
                    }
                }
                tmpDos.writeBoolean(false); // no more events to follow
            }
            tmpDos.close();
            return true;
        } catch (Throwable th) {
            th.printStackTrace();
            closeQuietly(tmpDos);
            return false;
        }
    }

    /**
     * Drains the given platform's events into every context's writer, including pass-through
     * contexts.
     */
    static void mergeDead(Platform platform) {
        ProbeContext2[] allContexts = javaCollector.allContexts;
        for (ProbeContext2 c: allContexts) {
            EventKey eventWriter = c.getEventWriter();
            eventWriter.drainPlatformEvents(platform);
        }
    }
    
    /**
     * Writes one probe's events, then the descriptors they use that have not been flagged yet, to
     * the temp file. Returns event counts in slot 0 and referenced call tree ids in slot 1, or
     * null for an unknown probe or on failure.
     */
    static Object[] getEventData(JavaCollector collector, String probeName, byte[] fileName, Platform[] platforms, long timeOffset)
    {
        DataOutputStream tmpDos = null;
        try {
            initTempFile(collector, fileName);
            // Cleared first so that lastUsedDescriptors holds exactly the descriptors referenced
            // by this write.
            collector.lastUsedDescriptors.clear();
            Object[] result = new Object[2];
            
            ProbeContext2 probe = collector.getProbeContext(probeName);
            if (probe == null) {
                return null;
            }
            tmpDos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(collector.tempFileName)));
            EventKey eventWriter = probe.getEventWriter();

            EventKey.EventWriteOptions options = new EventKey.EventWriteOptions(collector.transmittedProbeCallTrees);
            // The 8-byte array is scratch space passed to writeEvents.
            eventWriter.writeEvents(tmpDos, new byte[8], options, true, collector.lastUsedDescriptors, platforms, timeOffset);
            writeDescriptors(tmpDos, collector.lastUsedDescriptors.values(), true);
            tmpDos.close();
            result[0] = options.getCounts().toArray();
            long[] callTreeIds = new long[options.getValues().size()];
            int index = 0;
            for (LongIterator it = options.getValues().longIterator(); it.hasNext(); ) {
                callTreeIds[index++] = it.next();
            }
            result[1] = callTreeIds;
            return result;
        } catch (Throwable th) {
            th.printStackTrace();
            closeQuietly(tmpDos);
            return null;
        } 
    }
    
    /**
     * The first file name given wins; later names are ignored. The file is registered for deletion
     * at exit only once, when it is first set.
     */
    private static void initTempFile(JavaCollector collector, byte[] fileName) {
        if (collector.tempFileName == null) {
            collector.tempFileName = JavaVersion.bytesToString(fileName);
            ConfigKeys.deleteOnExitSafely(new File(collector.tempFileName));
        }
    }

    private static void closeQuietly(DataOutputStream dos) {
        if (dos != null) {
            try {
                dos.close();
            } catch (Throwable e) {}
        }
    }

    /**
     * @param descriptorIds only used if useCurrentlyUsedDescriptors is true
     */
    static boolean writeLastUsedDescriptors(JavaCollector collector, byte[] fileName, boolean useCurrentlyUsedDescriptors, int[] descriptorIds)
    {
        DataOutputStream tmpDos = null;
        try {
            // In id mode an empty or null id list returns false before the temp file is opened, so
            // an earlier file is left untouched.
            if (useCurrentlyUsedDescriptors && (descriptorIds == null || descriptorIds.length == 0)) {
                return false;
            }
            initTempFile(collector, fileName);
            // Id mode writes only the listed ids found in lastUsedDescriptors; the other mode
            // writes every used descriptor not yet flagged as written.
            if (useCurrentlyUsedDescriptors) { // write ids referred to by descriptorIds
                for (int descriptorId: descriptorIds) {
                    ProbeDescriptor descriptor = collector.lastUsedDescriptors.get(descriptorId);
                    if (descriptor != null) {
                        tmpDos = writeDescriptor(collector, tmpDos, descriptor);
                    }
                }
            } else { // write all descriptors not already written
                for (ProbeDescriptor descriptor: collector.lastUsedDescriptors.values()) {
                    if (!descriptor.isFlagged()) {
                        tmpDos = writeDescriptor(collector, tmpDos, descriptor);
                    }
                }
            }
            // A null stream means no descriptor qualified; the file was never opened and false is
            // returned.
            if (tmpDos == null) {
                return false;
            }
            tmpDos.writeBoolean(false); // no more descriptors to follow
            tmpDos.close();
            return true;
        } catch (Throwable th) {
            th.printStackTrace();
            closeQuietly(tmpDos);
            return false;
        } finally {
            // Id mode always empties lastUsedDescriptors afterwards, even on failure; the other
            // mode keeps it.
            if (useCurrentlyUsedDescriptors) {
                collector.lastUsedDescriptors.clear();
            }
        }
    }

    /**
     * Opens the temp file on the first descriptor, which truncates it, and flags each descriptor
     * so the flag-checking paths skip it next time.
     */
    private static DataOutputStream writeDescriptor(JavaCollector collector, DataOutputStream tmpDos, ProbeDescriptor descriptor) throws IOException {
        boolean opened = tmpDos == null;
        if (opened) {
            tmpDos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(collector.tempFileName)));
        }
        try {
            tmpDos.writeBoolean(true); // one more descriptor to follow
            descriptor.write(tmpDos);
        } catch (Throwable th) {
            // the caller does not hold a stream opened here yet
            if (opened) {
                closeQuietly(tmpDos);
            }
            throw th;
        }
        descriptor.setFlagged(true);
        return tmpDos;
    }
    
    /**
     * Two passes over the payload merger: first with the given ids, then with every id negated.
     * Each pass writes tagged payload records and ends with a 0 byte. The caller's array is
     * modified in place; for example {3, 8} is left as {-3, -8}. The merger is released after each
     * pass.
     */
    static byte[] getBytes(JavaCollector collector, int[] callTreeIds)
    {
        try {
            Collection<BasePayloadInfo> payloadSnapshot = collector.payloadMerger.merge(collector.callTreePayloadMap, callTreeIds);
            collector.bos.reset();
            for (BasePayloadInfo payloadInfo : payloadSnapshot) {
                writeCallTreePayload(collector, payloadInfo, false);
            }
            // release payloads
            collector.payloadMerger.clear();
            collector.dos.writeByte(0);
            
            for (int i=0; i<callTreeIds.length; i++) {
                callTreeIds[i] = -callTreeIds[i];
            }
            payloadSnapshot = collector.payloadMerger.merge(collector.callTreePayloadMap, callTreeIds);
            for (BasePayloadInfo payloadInfo : payloadSnapshot) {
                writeCallTreePayload(collector, payloadInfo, false);
            }
            collector.payloadMerger.clear();
            collector.dos.writeByte(0);
            return collector.bos.toByteArray();
        } catch (Throwable th) {
            th.printStackTrace();
            return null;
        }    
    }
        
    /**
     * Parses the bytes into a new ComplexityDataFile and always returns null; read errors
     * propagate as IOException.
     */
    static byte[] setComplexityMethods(byte[] bytes) throws IOException
    {
        ComplexityDataFile file = new ComplexityDataFile();
        file.read(new BinaryInputStream(new ByteArrayInputStream(bytes)), 66);
        return null;
    }
    
    static void setComplexityRecording(boolean recording)
    {
        ComplexityTracker.setRecording(recording);
    }
    
    /**
     * Serializes the collector's complexity data into the collector's shared buffer; failures
     * print the trace and return null.
     */
    static byte[] getComplexityData(JavaCollector collector)
    {
        try {
            collector.bos.reset();
            writeComplexityData(collector, collector.dos);
            return collector.bos.toByteArray();
        } catch (Throwable th) {
            th.printStackTrace();
            return null;
        }
    }
    
    /**
     * Each method record is preceded by true, and a final false ends the list; finishSave reuses
     * this same layout.
     */
    private static void writeComplexityData(JavaCollector collector, DataOutput dos) throws IOException {
        for (ComplexityMethodData methodData: collector.complexityData) {
            dos.writeBoolean(true); // one more method to follow
            methodData.writeTo(dos);
        }
        dos.writeBoolean(false); // no more methods to follow
    }
    
    /**
     * Takes a GC snapshot and writes it to the temp file. An empty snapshot returns false without
     * touching the file.
     */
    static boolean getGCData(JavaCollector collector, byte[] fileName)
    {
        DataOutputStream dos = null;
        try {
            GcSnapshot snapshot = collector.gcDataProvider.snapshot(true);
            if (snapshot.isEmpty()) {
                return false;
            }
            initTempFile(collector, fileName);
            dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(collector.tempFileName)));
            snapshot.write(dos);
            dos.close();
            return true;
        } catch (Throwable th) {
            th.printStackTrace();
            closeQuietly(dos);
            return false;
        }
    }

    static byte getGCDataAvailability() {
        return GcDataCollector.getAvailability().getCode();
    }

    /**
     * Writes the hotspot payloads for the key using view state, so secondary payloads are
     * included. A null payload array still produces the terminator bytes.
     */
    static byte[] getProbeTreeBytes(JavaCollector collector, long payloadKey)
    {
        try {
            BasePayloadInfo[] payloads = collector.getPayloadHotspots().getCallTreePayloads(payloadKey);
            
            collector.bos.reset();
            if (payloads != null) {
                for (BasePayloadInfo payloadInfo : payloads) {
                    writeCallTreePayload(collector, payloadInfo, true);
                }
            }
            // two terminators, same layout as getBytes
            collector.dos.writeByte(0);
            collector.dos.writeByte(0);
            return collector.bos.toByteArray();
        } catch (Throwable th) {
            th.printStackTrace();
            return null;
        }    
    }
    
    /**
     * Payloads with a count of zero or less are skipped. Tag byte 1 marks a plain payload and 2 a
     * payload followed by a list of secondaries marked true and ended by false. Descriptors of
     * written payloads are recorded in lastUsedDescriptors for a later writeLastUsedDescriptors
     * call.
     */
    private static void writeCallTreePayload(JavaCollector collector, BasePayloadInfo payloadInfo, boolean useViewState) throws IOException
    {
        if (payloadInfo.getCount() > 0) {
            Collection<? extends BasePayloadInfo> secondaryPayloads = useViewState ? payloadInfo.getSecondaryPayloads() : null;
            boolean hasSecondary = secondaryPayloads != null && !secondaryPayloads.isEmpty();
            collector.dos.writeByte(hasSecondary ? 2 : 1);
            payloadInfo.write(collector.dos);
            if (hasSecondary) {
                for (BasePayloadInfo secondary: secondaryPayloads) {
                    collector.dos.writeBoolean(true);
                    secondary.write(collector.dos);
                    if (secondary.getDescriptor() != null) {
                        ProbeDescriptor descriptor = (ProbeDescriptor) secondary.getDescriptor();
                        collector.lastUsedDescriptors.put(descriptor.getId(), descriptor);
                    }
                }
                collector.dos.writeBoolean(false);
            }
            if (payloadInfo.getDescriptor() != null) {
                ProbeDescriptor descriptor = (ProbeDescriptor) payloadInfo.getDescriptor();
                collector.lastUsedDescriptors.put(descriptor.getId(), descriptor);
            }
        }
    }

    /**
     * Writes the telemetry times and every context's data, ending with a false marker, all under
     * the telemetryTimes lock so sampling cannot change the list during the save.
     */
    private static void saveProbeData(DataOutputStream dos, DescriptorCollector<ProbeDescriptor> usedDescriptors, Platform[] platforms, long timeOffset) throws IOException
    {
        synchronized (javaCollector.telemetryTimes) {
            dos.writeInt(javaCollector.telemetryTimes.size());
            for (int i=0;i<javaCollector.telemetryTimes.size();i++) {
                dos.writeInt(javaCollector.telemetryTimes.get(i));
            }
            byte[] buffer = new byte[8];
            ProbeContext2[] allContexts = getJavaCollector().allContexts;
            for (ProbeContext2 c: allContexts) {
                writeProbeData(dos, usedDescriptors, buffer, c, platforms, timeOffset);
            }
            dos.writeBoolean(false);
        }
    }

    /**
     * Pass-through contexts are skipped. Otherwise the record is a true marker and the target
     * name, followed by events, heap tags, trackings and payloads in that fixed order.
     */
    private static void writeProbeData(DataOutputStream dos, DescriptorCollector<ProbeDescriptor> usedDescriptors, byte[] buffer, ProbeContext2 c, Platform[] platforms, long timeOffset) throws IOException {
        if (c.isPassThrough()) {
            return;
        }
        dos.writeBoolean(true); // events follow
        dos.writeUTF(c.getTargetName());
        c.getEventWriter().writeEvents(dos, buffer, null, false, usedDescriptors, platforms, timeOffset);
        c.getEventWriter().writeHeapTags(dos);
        c.getEventWriter().writeTrackings(dos, false);
        c.getEventWriter().writePayloads(dos);
    }

    /**
     * saveOut is non-null only between a successful startSave and either finishSave or a failure;
     * savePayloads and finishSave do nothing while it is null.
     */
    private static DataOutputStream saveOut;
    /**
     * Collects the descriptors referenced by events during startSave, so savePayloads can write
     * the ones not in the interned table.
     */
    private static DescriptorCollector<ProbeDescriptor> usedSaveDescriptors;

    /**
     * Appends complexity data and the GC snapshot, then closes the stream. Returns true only if a
     * save was open and these final writes succeeded, because a failure nulls saveOut before the
     * result is computed. State is cleared in every case.
     */
    static boolean finishSave()
    {
        if (saveOut != null) {
            try {
                writeComplexityData(javaCollector, saveOut);
                GcDataCollector.writeSnapshot(saveOut);
                saveOut.close();
            } catch (Throwable th) {
                handleSaveFailure(th);
            }
        }
        boolean result = saveOut != null;
        saveOut = null;
        usedSaveDescriptors = null;
        return result;
    }
        
    /**
     * Second save stage: payload records marked true and ended by false, then a descriptor list
     * marked true and ended by false. Failures close the stream and end the save.
     */
    static void savePayloads()
    {
        if (saveOut !=  null) {
            try {
                // BasePayloadInfo
                for (PayloadBuffer payloadBuffer: callTreePayloadMap.values()) {
                    if (payloadBuffer != null) {
                        BasePayloadInfo[] payloads = payloadBuffer.payloads;
                        if (payloads != null) {
                            for (BasePayloadInfo basePayloadInfo : payloads) {
                                // Payloads with a count of zero or less are not saved.
                                if (basePayloadInfo != null && basePayloadInfo.getCount() > 0) {
                                    saveOut.writeBoolean(true);
                                    basePayloadInfo.save(saveOut, false /* descriptors are written at the end */);
                                }
                            }
                        }
                    }
                }
                saveOut.writeBoolean(false);
    
                // all known descriptors; they are dropped from the used ones so that nothing is written twice
                for (ProbeDescriptor descriptor: stringToDescriptors.values()) {
                    saveOut.writeBoolean(true);
                    descriptor.write(saveOut);
                    usedSaveDescriptors.remove(descriptor.getId());
                }
                // remaining used descriptors
                for (ProbeDescriptor descriptor: usedSaveDescriptors.values()) {
                    saveOut.writeBoolean(true);
                    descriptor.write(saveOut);
                }
                saveOut.writeBoolean(false);
            } catch (Throwable th) {
                handleSaveFailure(th);
            }
        }
    }

    /**
     * First save stage: opens the named file, truncating it, creates the descriptor collector and
     * writes all probe data. Failures close and null the stream so the later stages become no-ops.
     */
    static void startSave(byte[] fileName, Platform[] platforms, long timeOffset)
    {
        try {
            saveOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(JavaVersion.bytesToString(fileName))));
            usedSaveDescriptors = new HashKeyValueMap<>();
            saveProbeData(saveOut, usedSaveDescriptors, platforms, timeOffset);
            callTreePayloadMap.values().iterator();
        } catch (Throwable th) {
            handleSaveFailure(th);
        }
    }
        
    /**
     * Closes the stream while ignoring any close error, and clears both save fields, which aborts
     * the current save.
     */
    private static void handleSaveFailure(Throwable th) {
        th.printStackTrace();
        try {
            saveOut.close();
        } catch (Throwable e) {}
        saveOut = null;
        usedSaveDescriptors = null;
    }
        
    /**
     * Returns 0 when no probe has that name.
     */
    static long getControlObjectTag(JavaCollector collector, String probeName, int id)
    {
        ProbeContext2 probe = collector.getProbeContext(probeName);
        if (probe != null) {
            return probe.getEventWriter().getTagForId(id);
        } else {
            return 0;
        }
    }
        
    /**
     * The first call after start or reset only fixes the time base and wakes the sampler. Later
     * calls let each non-pass-through writer sample at index equal to the current list size. A
     * time is appended only if some writer sampled, so the indices stay aligned with the positions
     * in telemetryTimes.
     */
    public static void doSampling(long vmStartTime)
    {
        StackTracker telemetryTimes = javaCollector.telemetryTimes;
        synchronized (telemetryTimes) {
            long counter = System.nanoTime();
            if (startTimeNanos == NO_SAMPLING_START_TIME) {
                updateVmStartTime(vmStartTime, counter);
                LockSupport.unpark(controlObjectSampler);
                return;
            }
            // A change in the VM start time passed in rebases startTimeNanos before sampling.
            if (vmStartTime != usedVmStartTime) {
                updateVmStartTime(vmStartTime, counter);
            }
            
            int index = telemetryTimes.size();
            boolean doSampling = false;
            for (ProbeContext2 c: getJavaCollector().allContexts) {
                if (c.isPassThrough()) {
                    continue;
                }
                EventKey eventWriter = c.getEventWriter();
                // collectTelemetry is evaluated before the OR, so every writer samples even after
                // an earlier writer has already returned true.
                doSampling = eventWriter.collectTelemetry(index) || doSampling;
            }
            if (doSampling) {
                long endTimeNanos = counter;
                // For example, 2,500,000,000 ns after the base gives 250, which is stored in the
                // int list.
                long lastSampledTime = (endTimeNanos - startTimeNanos) / 10000000; // in 10's of milliseconds
                telemetryTimes.add((int)lastSampledTime);
            }
        }
    }
    
    /**
     * Derives the nanoTime value matching VM start from how long the agent counter has run since
     * vmStartTime. For example, counter 5,000,000,000 and delta 3,000,000 give 2,000,000,000. A
     * zero or negative delta uses counter itself as the base.
     */
    public static void updateVmStartTime(long vmStartTime, long counter) {
        long deltaCounter = com.zendeno.agent.Agent.getCounter() - vmStartTime;
        if (deltaCounter > 0) {
            // deltaCounter is in microseconds
            startTimeNanos = counter - deltaCounter * 1000;
        } else {
            startTimeNanos = counter;
        }
        usedVmStartTime = vmStartTime;
    }
    
    /**
     * Only the first configuration update can count as updatable; the finally block in
     * updateProbeConfig clears this flag.
     */
    private static boolean firstConfigUpdate = true;

    private static final Object configMonitor = new Object();

    /**
     * Applies an XML probe configuration: global caps and flags, then per-probe settings for
     * probes named in it, then defaults for every other context. Runs under configMonitor so
     * concurrent updates cannot interleave.
     */
    public static void updateProbeConfig(XMLElement root)
    {
        synchronized (configMonitor) {
            // True only for the first update, when a startup configuration exists and the agent is
            // not in attach mode.
            boolean configUpdatable = Agent.hasStartupConfig() && firstConfigUpdate && !AttachManager.attachMode;
            try {
                // set per-thread event cap
                int eventCap = root.getIntAttribute("perThreadEventCap", DEFAULT_EVENT_CAP);
                int payloadCap = root.getIntAttribute("payloadCap", DEFAULT_PAYLOAD_CAP);
                ContextHolder.annotatePayloads = root.getBooleanAttribute("annotateCustomPayloads", DEFAULT_ANNOTATE_PAYLOADS);
                // Missing attributes fall back to 8192 for the descriptor cap, 16384 for the
                // hotspot threshold and false for stack retention.
                ProbeDescriptor.setMaxStringLength(root.getIntAttribute("descriptorCap", 8192));
                EventKey.setConsolidationThreshold(root.getIntAttribute("hotspotPayloadCap", 16384));
                EventKey.setCallTreeEnabled(root.getBooleanAttribute("retainStackForHotspotConsolidation", false));
                setProbeCaps(eventCap, payloadCap);
                
                // set caps and recording flags
                XMLElement probesElement = ConfigKeys.getChildElement(root, "probes");
                Set<String> configuredProbes = new HashSet<String>();
                
                if (probesElement != null) {
                    Vector<XMLElement> children = probesElement.getChildren();
                    for (XMLElement probeElement: children) {
                        String probeName = probeElement.getStringAttribute("name");
                        // Probe elements without a name, or naming a probe that has no context,
                        // are skipped and therefore receive defaults in the loop below.
                        if (probeName == null) {
                            continue;
                        }
                        probeName = ProbeConfiguration.mapLegacyProbe(probeName);
                        ProbeContext2 probeContext = javaCollector.getProbeContext(probeName);
                        if (probeContext == null) {
                            continue;
                        }
                        configuredProbes.add(probeName);
                        String recording = probeElement.getStringAttribute("enabled");
                        // A missing or empty enabled attribute leaves the state unchanged; any
                        // value other than true, ignoring case, disables the probe.
                        ProbeState state = ProbeState.UNCHANGED;
                        if (recording != null && recording.length() > 0) {
                            state = Boolean.parseBoolean(recording) ? ProbeState.ENABLED : ProbeState.DISABLED;
                        }
                        // createProbe may return null, in which case configure receives a null
                        // definition.
                        ProbeConfiguration probeDef = ConfigKeys.createProbe(probeName);
                        if (probeDef != null) {
                            probeDef.loadFrom(probeElement);
                        }
                        probeContext.configure(probeDef, state, configUpdatable);
                        probeContext.getEventWriter().setDirectMode(probeElement.getBooleanAttribute("annotatePayloads", false));
                    }
                }
                // probes missing from the config get their defaults
                for (ProbeContext2 probeContext: ProbeHandler.getJavaCollector().allContexts) {
                    String probeName = probeContext.getTargetName();
                    // Unconfigured probes are forced to enabled with direct mode off, regardless
                    // of their previous state.
                    if (!configuredProbes.contains(probeName)) {
                        ProbeConfiguration probeDef = ConfigKeys.createProbe(probeName);
                        probeContext.configure(probeDef, ProbeState.ENABLED, configUpdatable);
                        probeContext.getEventWriter().setDirectMode(false);
                    }
                }
            } catch (Throwable th) {
                th.printStackTrace();
            } finally {
                // Runs even when parsing fails: the first-update flag is cleared, writers that are
                // overflowed or sampled reapply their spec, and the sampler is started if error
                // logging is enabled.
                firstConfigUpdate = false;
                ProbeContext2[] allContexts = getJavaCollector().allContexts;
                for (ProbeContext2 c: allContexts) {
                    EventKey writer = c.getEventWriter();
                    if (writer.isOverflowed() || writer.isSampled()) {
                        writer.applySpec(c.getTargetName());
                    }
                }
                if (ProbeErrorLogger.isEnabled()) {
                    updateControlObjectSampler();
                    if (!controlObjectSampler.isAlive()) {
                        // Thread.start throws if the thread was started before, for example after
                        // it ended, and that exception is swallowed here.
                        try {
                            controlObjectSampler.start();
                        } catch (Throwable th) {
                        }
                    }
                    // Wakes the sampler from its park so it picks up the new contexts at once.
                    LockSupport.unpark(controlObjectSampler);
                }
            }
        }
    }

    /**
     * Gives the sampler the current context array, but only when error logging is enabled.
     */
    public static void updateControlObjectSampler() {
        if (ProbeErrorLogger.isEnabled()) {
            controlObjectSampler.setContexts(getJavaCollector().allContexts);
        }
    }

    /**
     * Daemon thread, so it never keeps the VM alive. It loops forever: once sampling has a time
     * base it updates writer sums with the elapsed milliseconds; before that it only expunges
     * stale writer data.
     */
    private static class ControlObjectSampler extends Thread
    {
        private ProbeContext2[] contexts;
        
        private ControlObjectSampler() {
            super("_zendeno_control_sampler");
            setDaemon(true);
        }
        
        public void setContexts(ProbeContext2[] contexts) {
            this.contexts = contexts;
        }
        
        @Override
        public void run() {
            while (true) {
                // Parks for 100 ms once a base exists and 1000 ms before that; an unpark ends the
                // wait early.
                LockSupport.parkNanos(1000000 * (startTimeNanos != NO_SAMPLING_START_TIME ? 100 : 1000));
                // startTimeNanos and contexts are each read once, so the check and the computation
                // use the same values even if other threads change the fields meanwhile.
                long start = startTimeNanos;
                ProbeContext2[] cs = contexts;
                if (start > -1) {
                    long endTimeNanos = System.nanoTime();
                    // Milliseconds since the base; for example, 1,500,000,000 ns gives 1500.
                    long lastSampledTime = (endTimeNanos - start) / 1000000;
                    for (ProbeContext2 c: cs) {
                        if (c.isPassThrough()) {
                            continue;
                        }
                        EventKey writer = c.getEventWriter();
                        writer.updateSums(lastSampledTime);
                    }
                } else {
                    for (ProbeContext2 c: cs) {
                        if (c.isPassThrough()) {
                            continue;
                        }
                        EventKey writer = c.getEventWriter();
                        writer.expungeStale();
                    }
                }
            }
        }
    }
    
    /**
     * Created during class initialization but started only from updateProbeConfig, when error
     * logging is enabled.
     */
    private static ControlObjectSampler controlObjectSampler = new ControlObjectSampler();
    
    /**
     * Each descriptor is written after a true marker and then flagged; with checkFlag set, already
     * flagged descriptors are skipped. A false marker always ends the list.
     */
    public static void writeDescriptors(final DataOutput dos, Collection<ProbeDescriptor> descriptors, boolean checkFlag) throws IOException {
        for (ProbeDescriptor descriptor: descriptors) {
            if (checkFlag && descriptor.isFlagged()) {
                continue;
            }
            dos.writeBoolean(true); // one more descriptor follows
            descriptor.write(dos);
            descriptor.setFlagged(true);
        }
        dos.writeBoolean(false);
    }

    /**
     * Reads records marked true, each taken as an int id followed by a UTF name, until a false
     * marker.
     */
    public static void readDescriptors(final DataInput dis, final DescriptorTable descriptorTable) throws IOException {
        while (dis.readBoolean()) { // one more descriptor to follow
            descriptorTable.setDescriptorName(dis.readInt(), dis.readUTF());
        }
    }
    
    /**
     * Returns 0 unless local trackable recording is active; otherwise returns a local call site id
     * with tracking value 3.
     */
    static long getThreadStartTrackingMethodDesc(int siteType, String fullName) {
        if (InstrumentationCallee.isLocalTrackableRecording()) {
            ZendeNoThreadManager.getZendeNoThreadManager(); // make sure static initializer is run
            return getLocalCallSiteMethodId(siteType, fullName, 3);
        } else {
            return 0;
        }
    }
    
    /**
     * Returns null after printing the trace if the class bytes cannot be read.
     */
    static byte[] getClassFile(String classFileName)
    {
        try {
            return ClassLoading.readClassBytes(classFileName, Agent.getAgentPath());
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
    }

    /**
     * Unwraps one level of InvocationTargetException and never rethrows; anything thrown while
     * handling is printed.
     */
    public static void handleThrowable(Throwable th) {
        try {
            if (th instanceof InvocationTargetException && th.getCause() != null) {
                th = th.getCause();
            }
            handleThrowable(th, false);
        } catch (Throwable th2) {
            th2.printStackTrace();
        }
    }
    
    /**
     * With rethrow set, a ClassDefineException is not logged; its cause is thrown instead.
     * Everything else is passed to the error logger, and failures of the logger are ignored.
     */
    public static void handleThrowable(Throwable th, boolean rethrow) throws Throwable {
        if (rethrow && th instanceof ClassDefineException) {
            throw th.getCause();
        }
        try {
            ProbeErrorLogger.log(th);
        } catch (Throwable th2) {
        }
    }
    
    /**
     * The native side is told about a call site only when enterOnce returns true, using deferred
     * type 0 and the call site id.
     */
    public static void registerCallSite(CallSiteInfo.FirstHitCallSite callSiteInfo) {
        if (callSiteInfo.enterOnce()) {
            registerDeferredUsage0(0, callSiteInfo.getId());
        }
    }
    
    /**
     * Registers the payload under the given type with the call site index, but only when exitOnce
     * returns true.
     */
    public static void registerPayload(CallSiteInfo.FirstHitCallSite callSiteInfo, int type) {
        if (callSiteInfo.exitOnce()) {
            registerDeferredUsage0(type, callSiteInfo.getIndex());
        }
    }
}
