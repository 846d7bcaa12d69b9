/*
 * Records one probe's events, tracked control objects, hotspot payloads and telemetry, and writes
 * them to data streams on request. Instrumented code maps tag objects to ControlObjectInfo entries
 * through lookupOrCreate, reports open, close and custom events through recordEvent, and submits
 * timed payloads through the addPayload variants. Those variants merge equal payloads and hand
 * large tables to a background consolidator. setRecording2 must turn recording on before events
 * are kept, because it allocates the primary, secondary and pending buffers that recordEvent and
 * writeEvents use. The private lock guards those buffers, the id counter and telemetry filling,
 * while the trackings map serves as its own monitor for accumulators.
 */
package com.zendeno.agent.probe.context;

import com.zendeno.agent.Agent;
import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.ThreadManagers;
import com.zendeno.agent.probe.AgentProbeRegistrar;
import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.InterceptorProbeBase;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeIdRegistry;
import com.zendeno.agent.probe.ProbeSettingsRegistry;
import com.zendeno.agent.probe.ServletDetector;
import com.zendeno.agent.probe.TelemetryFiller;
import com.zendeno.agent.probe.classloading.ProbeState;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.EventKind;
import com.zendeno.agent.probe.events.MethodEvent;
import com.zendeno.agent.probe.events.SecondaryEvent;
import com.zendeno.agent.probe.payload.AggregatePayloadInfo;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.agent.probe.structures.ControlObjectRef;
import com.zendeno.agent.probe.structures.ControlObjectView;
import com.zendeno.agent.probe.structures.EventDescriptor;
import com.zendeno.agent.probe.structures.LinkedEventList;
import com.zendeno.agent.probe.structures.MetaDataHeader;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.ProbeAccumulator;
import com.zendeno.agent.probe.structures.ProbeRegistry;
import com.zendeno.agent.probe.structures.RecordSet;
import com.zendeno.agent.probe.structures.TelemetryDescriptor;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.util.collections.CacheBuilder;
import com.zendeno.agent.util.collections.BoundedList;
import com.zendeno.agent.util.collections.primitive.ArrayFilterDecisionCache;
import com.zendeno.agent.util.collections.primitive.CountSink;
import com.zendeno.agent.util.collections.primitive.DescriptorCollector;
import com.zendeno.agent.util.collections.primitive.FilterDecisionCache;
import com.zendeno.agent.util.collections.primitive.IndexSet;
import com.zendeno.agent.util.collections.primitive.StackTracker;
import com.zendeno.agent.util.collections.primitive.ArrayLongSet;
import com.zendeno.agent.util.collections.primitive.LongSet;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.TelemetryProbe;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicIntegerArray;

public class EventKey extends EventRecorder
{
    /**
     * Starting payload count above which consolidation runs: 16 * 1024 = 16384 entries.
     */
    public static final int  DEFAULT_CAPACITY        = 16 * 1024;
    public static final boolean DEFAULT_ENABLED         = false;

    /**
     * Compared by identity in getTag to tell whether a tagged value is itself a Class object.
     */
    private static final Class<Class>                       CLASS_TYPE                      = Class.class;

    /**
     * Shared by every instance. The consolidator thread raises it to 1.5 times the payload count
     * when a pass leaves the table above it, and setConsolidationThreshold overwrites it.
     */
    private static int                                      consolidateThreshold            = DEFAULT_CAPACITY;

    /**
     * Static switch read by hasConsolidated and mergeConsolidated. When true, consolidated entries
     * keep their call tree id and hasConsolidated reports false.
     */
    private static boolean                                  callTreeEnabled                 = false;

    /**
     * Event buffers exist only once setRecording2 has turned recording on, and reset sets them
     * back to null, so users either check for null or run only while recording is true.
     */
    protected RecordSet                                primaryEvents;
    protected RecordSet                                secondaryEvents;

    /**
     * Closed control objects waiting to be written. recordEvent appends to it under lock on a
     * close event, and writeEvents with clear swaps in a new empty list of the same limit.
     */
    protected BoundedList<ControlObjectInfo>          pendingList;

    /**
     * Live control objects keyed by id. Entries are added on open or when a known tag is looked up
     * again, removed on close, and sampled by updateSums.
     */
    protected final Map<Integer, ControlObjectInfo> objectsById;

    /**
     * Monitor for the event buffers, pendingList, nextId, telemetry filling, payload clearing and
     * the consolidation pass.
     */
    private final Object lock           = new Object() {};

    /**
     * Set by compareAndSet before a consolidator thread starts and cleared when it ends, so at
     * most one consolidation pass runs at a time.
     */
    private final AtomicBoolean                 consolidating  = new AtomicBoolean();

    /**
     * Limit given to the event buffers and to the thread manager's addEvent; setUncappedEvents forces
     * it to zero.
     */
    private int eventCap     = ProbeHandler.getEventCap();

    /**
     * Set by setUncappedEvents; while it is true, setEventCap ignores new caps.
     */
    private boolean              disabled;

    private boolean              consolidationDisabled;

    private boolean              heapDumpEnabled;

    /**
     * Forwarded to recordSample and sample on each control object.
     */
    private boolean              weighted;

    /**
     * recording, timingEnabled and telemetryEnabled hold the current state. changed, pendingTiming
     * and pendingTelemetry hold what writeFlags reports about the last change, and writeFlags
     * clears changed and pendingTiming after each non-pending call.
     */
    private boolean              recording = false;
    private boolean              timingEnabled        = false;
    private boolean              telemetryEnabled     = false;
    private boolean              changed = recording;
    private boolean              pendingTiming        = timingEnabled;
    private boolean              pendingTelemetry     = telemetryEnabled;

    /**
     * Volatile request flags written by setRecording2 and reported by writeFlags and needsUpdate
     * in pending mode; nothing in this class sets them back to false.
     */
    private volatile boolean     pendingRecording = recording;
    private volatile boolean     pendingTimingChange = timingEnabled;
    private volatile boolean     pendingTelemetryChange = telemetryEnabled;
    /**
     * Becomes true on the first setTracking call that adds a tracking; nothing in this class
     * resets it, not even reset.
     */
    private volatile boolean     hasTrackables = false;

    /**
     * One StackTracker per telemetry index, allocated when recording turns on for a telemetry
     * probe. fillTelemetry appends one value to each per collection, and writeTelemetryCounters
     * drains them.
     */
    protected StackTracker[]   telemetryCounters;
    /**
     * Buffers the probe fills with custom telemetry values. At most one of the two is allocated,
     * chosen by the interface the probe implements.
     */
    private int[]              telemetryInts;
    private long[]             telemetryLongs;
    /**
     * Per-index accumulators that recordEvent updates without locking and that fillTelemetry reads
     * and zeroes with getAndSet. They are allocated in the constructor only when the metadata has
     * telemetries.
     */
    private AtomicIntegerArray hitCounts;
    private AtomicIntegerArray sums;
    private AtomicIntegerArray durations;
    /**
     * Result saved by collectTelemetry when the first counter is empty. writeTrackings writes it
     * first and resets it to 0 when saving changes.
     */
    protected int                                      pendingResult;

    /**
     * Next control object id. It is incremented under lock in lookupOrCreate and decremented again
     * when event creation fails.
     */
    private       int                                 nextId     = 1;

    /**
     * Maps tag objects to their control object view, or to the UNTRACKED or INVALID markers;
     * lookupOrCreate, createStructure and putIfAbsentTag fill it.
     */
    private final Map<Object, ControlObjectView> objectTags;

    /**
     * Live payload table used as a canonical set: each key maps to itself, so a lookup with a new
     * payload finds the equal stored one to merge into.
     */
    private final ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo> payloads       = new ConcurrentHashMap<BasePayloadInfo, BasePayloadInfo>();

    /**
     * Payloads folded together by consolidatePayloads. The whole array is replaced at once, so
     * readers take one consistent snapshot without locking.
     */
    private volatile BasePayloadInfo[] consolidatedPayloads = new BasePayloadInfo[0];

    /**
     * When true, writePayload also sends payloads to the call tree, and beginPayload stamps them
     * with depth 0.
     */
    private boolean directMode;

    /**
     * Descriptor map attached to new payloads. Each writer reads it once into a local, so
     * unsetDescriptors cannot null it between the check and the use.
     */
    private volatile ConcurrentHashMap<String, ProbeDescriptor> descriptors;

    private boolean sampled;
    private boolean overflowed;

    private boolean custom;
    private boolean script;
    private String probeName;

    /**
     * Marker stored for tags released by finishStructure; recordEvent drops events whose control
     * object is this marker. Its id, Integer.MAX_VALUE, sits far from the ids counted up from 1.
     */
    private static final ControlObjectInfo UNTRACKED           = new ControlObjectInfo(Integer.MAX_VALUE, null);

    //  marker for a non-trackable or an object that failed it's constructor
    private static final ControlObjectInfo INVALID             = new ControlObjectInfo(Integer.MAX_VALUE - 1, null);

    /**
     * Active trackings keyed by their TrackingInfo. This map is guarded by its own monitor, not by
     * lock.
     */
    private final Map<TrackingInfo, ProbeAccumulator> trackings      = new HashMap<TrackingInfo, ProbeAccumulator>();

    /**
     * Accumulators removed with saveChanges, kept so that writeTrackings emits them once more
     * before dropping them.
     */
    protected final List<ProbeAccumulator>                  removedTrackings = new ArrayList<ProbeAccumulator>();

    /**
     * These registries route payloads and control object events to the accumulators that
     * setTracking registers for hotspot, id and description trackings.
     */
    private final ProbeRegistry.PayloadRegistry      hotspotTracker   = new ProbeRegistry.PayloadRegistry();

    private final ProbeRegistry.NumericKeyRegistry controlIdTracker = new ProbeRegistry.NumericKeyRegistry();

    private final ProbeRegistry.InfoRegistry                controlDescTracker = new ProbeRegistry.InfoRegistry();

    /**
     * Creates the open event for a newly tagged object. It comes from an interceptor probe, or is
     * otherwise a DefaultEventCreator.
     */
    private EventCreator                     openEventCreator;

    /**
     * When true, remapCallTreeIds leaves deferred payloads untouched.
     */
    private final boolean async;

    /**
     * Depth that beginPayload stamps on payloads; setDirectMode switches currentDepth between this
     * value and 0.
     */
    private final int defaultDepth;

    private int currentDepth;

    public EventKey(final Probe probe, final MetaDataImpl metaData, final int depth, final ProbeContext2 context)
    {
        // Uses a concurrent map because recordEvent and updateSums read and write live objects
        // without holding lock.
        this(probe, metaData, depth, context, new ConcurrentHashMap<Integer, ControlObjectInfo>());
    }

    protected EventKey(final Probe probe, final MetaDataImpl metaData, final int depth, final ProbeContext2 context, final Map<Integer, ControlObjectInfo> objects)
    {
        super(probe, metaData, context);

        // defaultDepth is derived once from the given depth, and currentDepth starts equal to it
        // until setDirectMode changes it.
        defaultDepth = ProbeIdRegistry.flagForId(depth);
        currentDepth = this.defaultDepth;

        this.async   = (metaData != null) ? metaData.isAsync() : false;

        if (probe instanceof InterceptorProbeBase)
            openEventCreator = ((InterceptorProbeBase)probe).getOpenEventCreator();
        else
            openEventCreator = new DefaultEventCreator();

        objectTags    = new CacheBuilder().weakKeys().buildMap();

        // The three atomic arrays share the telemetry count as their length, so one telemetry
        // index addresses the same slot in each. Without telemetries they stay null, and
        // recordEvent skips them because telemetryCounters also stays null.
        if ((metaData != null) && metaData.isTelemetry() && (metaData.getTelemetryCount() > 0))
        {
            hitCounts     = new AtomicIntegerArray(metaData.getTelemetryCount());
            durations     = new AtomicIntegerArray(metaData.getTelemetryCount());
            sums          = new AtomicIntegerArray(metaData.getTelemetryCount());
        }

        objectsById    = objects;
    }

    @Override
    public void finishStructure(final Object tag)
    {
        if (tag == null)
            return;

        // Replaces any earlier entry, so later lookups of this tag return UNTRACKED and
        // recordEvent ignores events for it.
        objectTags.put(tag, UNTRACKED);
    }

    public void markInvalid(final Object tag)
    {
        if (tag == null)
            return;

        // Later lookups of this tag return null, or INVALID when keepInvalid is set, and never
        // create a new object.
        objectTags.put(tag, INVALID);
    }

    @Override
    public boolean isRecording()
    {
        return recording;
    }

    @Override
    public ControlObjectInfo createStructure(final ProbeThreadManager threadManager,
                                             final Object tag,
                                             final boolean skipCreate,
                                             final boolean init,
                                             final boolean create)
    {
        return lookupOrCreate(tag, skipCreate, init, create, false);
    }

    /**
     * Returns the control object for a tag, creating one only when create is true and init is
     * false. Creation is double-checked: the first unlocked get avoids locking for known tags, and
     * the second get inside lock stops two threads from giving one tag two ids. With skipCreate
     * the entry is stored without an open event and without entering objectsById. A null tag or a
     * failed creation yields null, or INVALID when keepInvalid is set.
     */
    private ControlObjectInfo lookupOrCreate(final Object tag, final boolean skipCreate, final boolean init, final boolean create, final boolean keepInvalid)
    {
        if (tag == null)
            return null;

        final ControlObjectView tagIf = objectTags.get(tag);
        if (tagIf == null)
        {
            if (create && !init)
            {
                synchronized (lock)
                {
                    final ControlObjectView existing = objectTags.get(tag);
                    if (existing == null)
                    {
                        final ControlObjectInfo item = new ControlObjectInfo(nextId++, metaData);

                        objectTags.put(tag, item);

                        if (!skipCreate)
                        {
                            final MethodEvent event = (MethodEvent)openEventCreator.createEvent(tag, item);

                            if (event == null)
                            {
                                // Rolls back the id taken above so the next object reuses it, and
                                // records INVALID so this tag is not retried.
                                nextId --;
                                objectTags.put(tag, INVALID);
                                return keepInvalid ? INVALID : null;
                            }

                            item.setControlObject(event);

                            objectsById.put(item.getId(), item);

                            // Called only after the new object is registered in objectsById.
                            openEventCreator.onOpen();
                        }

                        return item;
                    }

                    return existing.getInfo();
                }
            }
            else
                return null;
        }

        final ControlObjectInfo item = tagIf.getInfo();

        if (item == INVALID)
            return keepInvalid ? INVALID : null;

        // An object that has not ended but is missing from objectsById, for example after
        // setRecording2 or reset cleared that map, is refreshed from this recorder and registered
        // again, so updateSums and writeEvents see it.
        if (item != UNTRACKED && !item.hasEnded() && !objectsById.containsKey(item.getId()))
        {
            item.reset(this);
            objectsById.put(item.getId(), item);
        }

        return item;
    }

    /**
     * Looks up a tag without ever creating an entry. It returns the stored view itself, which may
     * be a ControlObjectRef, rather than its info, and re-registers a dropped live object the same
     * way lookupOrCreate does.
     */
    public ControlObjectView peekTracked(final Object tag)
    {
        if (tag == null)
            return null;

        final ControlObjectView tagIf  = objectTags.get(tag);
        if (tagIf == null)
            return null;

        final ControlObjectInfo item = tagIf.getInfo();

        if (item != UNTRACKED && !item.hasEnded() && !objectsById.containsKey(item.getId()))
        {
            item.reset(this);
            objectsById.put(item.getId(), item);
        }

        return tagIf;
    }

    /**
     * Binds clientThree to the control object of valueType. skipCreate is passed into the create
     * position of lookupOrCreate, so a new object for valueType, with its open event, is made only
     * when that flag is true. keepInvalid is true, so a failed valueType maps clientThree to
     * INVALID as well. threadSpecific stores a ControlObjectRef wrapping the item instead of the
     * item itself.
     */
    @Override
    public ControlObjectInfo createStructure(final Object clientThree, final Object valueType, final boolean skipCreate, final boolean threadSpecific)
    {
        if ((clientThree == null) || (valueType == null))
            return null;

        final ControlObjectInfo item = lookupOrCreate(valueType, false, false, skipCreate, true);

        if (item != null)
        {
            if (threadSpecific)
                objectTags.put(clientThree, new ControlObjectRef(item));
            else
                objectTags.put(clientThree, item);
        }

        return item;
    }

    /**
     * Applies one event to its control object and to the timing and telemetry stores. Type 1
     * reopens the object and registers it, type 2 closes it and queues it in pendingList, and any
     * other type is a custom event whose index is type - 10. Nothing is kept unless recording is
     * on, and events of UNTRACKED objects are dropped.
     */
    @Override
    public void recordEvent(final MethodEvent event, final int result)
    {
        if (!recording)
            return;

        final ControlObjectInfo controlObject = event.getControlObject();

        if (controlObject == UNTRACKED)
            return;

        final int type = event.getType();

        ControlObjectInfo trackedObject = event.getControlObject();

        boolean trackable = true;

        if (trackedObject != null)
        {
            if (type == 1)
            {
                trackedObject.setControlObject(event);
                objectsById.put(trackedObject.getId(), trackedObject);
            }
            else if (type == 2)
            {
                // Only the first close of an object removes it. A repeated close finds nothing, so
                // the object is not closed twice, and trackable keeps the event out of the
                // buffers.
                if ((objectsById.remove(trackedObject.getId())) != null)
                {
                    trackedObject.close(event);

                    synchronized (lock)
                    {
                        if (pendingList != null)
                            pendingList.add(trackedObject);
                    }
                }
                else
                    trackable = false;
            }
            else
            {
                // Default sum group is 0 when the probe defines no sum names, otherwise -1,
                // meaning no sample unless the custom type maps to a group. For example, type 12
                // gives custom 2, and if custom type 2 maps to group 1, the sample goes to sum
                // group 1.
                int sum = ((this.metaData == null) || (this.metaData.getSumNames().length == 0)) ? 0 : -1;

                final int custom = event.getType() - 10;

                if ((custom >= 0) && (metaData != null))
                {
                    final Integer value = (Integer)metaData.getCustomTypeToSumGroupIndex().get(custom);

                    if (value != null)
                    {
                        sum = value.intValue();
                    }
                }

                if (sum > -1)
                {
                    trackedObject.recordSample(event, sum, result, weighted);
                }

                // Types below 10 give negative custom values and are not sent to the id and
                // description tracking registries.
                if (custom >= 0)
                {
                    controlDescTracker.dispatch(trackedObject, custom, event);
                    controlIdTracker.dispatch(trackedObject, custom, event);
                }
            }
        }

        // Open and close events go into the shared secondary buffer under lock. Other events go to
        // the thread manager, with eventCap as the limit.
        if (timingEnabled && trackable)
        {
            if ((type == 1) || (type == 2))
            {
                synchronized (lock)
                {
                    if (secondaryEvents != null)
                        secondaryEvents.add(event);
                }
            }
            else
            {
                ZendeNoThreadManager.getZendeNoThreadManager().addEvent(this, event, eventCap);
            }
        }

        // Telemetry hooks exist only for custom types, so type 10 looks up descriptor list 0.
        // Descriptor type 3 counts hits, type 4 adds the event's throughput, and type 5 counts a
        // hit and adds the duration truncated to int; fillTelemetry later averages type 5.
        if ((type >= 10) && (telemetryDescriptors != null))
        {
            final TelemetryDescriptor[] telemetries = telemetryDescriptors.get(type - 10);

            if ((telemetries != null) && (telemetryCounters != null))
            {
                for (final TelemetryDescriptor telemDesc : telemetries)
                {
                    if (telemDesc.getType() == 3)
                    {
                        hitCounts.incrementAndGet(telemDesc.getIndex());
                    }
                    else if (telemDesc.getType() == 4)
                    {
                        sums.addAndGet(telemDesc.getIndex(), event.getThroughput());
                    }
                    else if (telemDesc.getType() == 5)
                    {
                        hitCounts.incrementAndGet(telemDesc.getIndex());
                        durations.addAndGet(telemDesc.getIndex(), (int)event.getDuration());
                    }
                }
            }
        }
    }

    @Override
    public void addPayload(final BasePayloadInfo descriptor)
    {
        // Payloads stamped at or before the last reset time are dropped, so data from before a
        // reset is not mixed into new results.
        if (descriptor.getTimeStampMicro() <= ProbeHandler.resetTime)
            return;

        // The hotspot registry sees every payload, including those merged below.
        hotspotTracker.dispatch(descriptor);

        // Fast path: merge into an already stored equal payload without attaching descriptors.
        BasePayloadInfo drop = payloads.get(descriptor);

        if (mergeInto(descriptor, drop))
            return;

        final ConcurrentHashMap<String, ProbeDescriptor> copy = descriptors;

        if (copy != null)
            descriptor.addAllDescriptors(copy);

        // putIfAbsent covers the race where another thread stored an equal payload after the get
        // above. In that case this payload is merged into the stored one instead of being lost.
        drop = payloads.putIfAbsent(descriptor, descriptor);

        mergeInto(descriptor, drop);

        // Called whether the payload was stored or merged; the threshold check decides whether
        // anything runs.
        scheduleConsolidation(true);
    }

    /**
     * Merges descriptor into drop when drop exists, adding secondary payloads when drop is an
     * aggregate, and returns whether it merged. A null drop returns false and changes nothing.
     */
    public static boolean mergeInto(final BasePayloadInfo descriptor, BasePayloadInfo drop)
    {
        if (drop != null)
        {
            drop.mergeAsync(descriptor);
            if (drop instanceof AggregatePayloadInfo)
            {
                ((AggregatePayloadInfo)drop).addSecondaries(descriptor.getSecondaryPayloads());
            }
            return true;
        }

        return false;
    }

    @Override
    public void addPayload(final ProbeThreadManager threadManager, final BasePayloadInfo descriptor)
    {
        if (descriptor.getTimeStampMicro() <= ProbeHandler.resetTime)
            return;

        // The thread id is set before any lookup or merge, taken from the given thread manager or
        // from the current thread's when that is null.
        assignThread(threadManager, descriptor);

        recordPayload(descriptor);
    }

    private void recordPayload(final BasePayloadInfo descriptor)
    {
        hotspotTracker.dispatch(descriptor);

        storePayload(descriptor, true);
    }

    /**
     * Uses merge rather than mergeAsync, and a plain put rather than putIfAbsent. A consolidate
     * value of false lets remapCallTreeIds re-add entries without starting a consolidation.
     */
    private void storePayload(final BasePayloadInfo descriptor, final boolean consolidate)
    {
        final BasePayloadInfo dsc = payloads.get(descriptor);

        if (dsc != null)
        {
            dsc.merge(descriptor);

            if (dsc instanceof AggregatePayloadInfo)
            {
                ((AggregatePayloadInfo)dsc).addSecondaries(descriptor.getSecondaryPayloads());
            }
        }
        else
        {
            final ConcurrentHashMap<String, ProbeDescriptor> copy = descriptors;

            if (copy != null)
                descriptor.addAllDescriptors(copy);

            payloads.put(descriptor, descriptor);

            scheduleConsolidation(consolidate);
        }
    }

    /**
     * Starts one background thread once the payload table exceeds consolidateThreshold.
     * compareAndSet on consolidating keeps a second thread from starting while one runs, and the
     * finally block, or the catch if start fails, releases the flag. Inside the thread the size is
     * checked again under lock, because clearDescriptors may have emptied the table meanwhile. If
     * the table is still above the threshold afterwards, the threshold grows to 1.5 times the
     * size, so 20000 entries give 30000, and consolidation does not rerun on every new payload.
     */
    private void scheduleConsolidation(final boolean consolidate)
    {
        if (consolidate && !consolidationDisabled && (payloads.size() > consolidateThreshold) && consolidating.compareAndSet(false, true))
        {
            try
            {
                new Thread("_zendeno_hotspot_consolidator")
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            synchronized (lock)
                            {
                                if (payloads.size() > consolidateThreshold)
                                {
                                    consolidatePayloads();
                                    ProbeHandler.consolidateDescriptors();
                                }

                            if (payloads.size() > consolidateThreshold)
                                consolidateThreshold = (int)(payloads.size() * 1.5);
                            }
                        }
                        finally
                        {
                            consolidating.set(false);
                        }
                    }
                }.start();
            }
            catch (final Throwable t)
            {
                t.printStackTrace();
                consolidating.set(false);
            }
        }
    }

    /**
     * Folds the payloads of below-median descriptors into consolidatedPayloads. Times are summed
     * per descriptor and the totals sorted, and for an even count the lower middle value is taken.
     * Totals 5, 10, 20 and 40 give a median of 10, so payloads of the 5 and 10 descriptors are
     * merged and removed from payloads. Errors are printed and leave the tables as they stood at
     * that point.
     */
    private void consolidatePayloads()
    {
        //        Choose the median instead of the average
        //        Move everything which is equal or below below to consolidated list

        try
        {
            //  step 1 - sum up TIME by DESCRIPTOR for all payloads
            final Map<ProbeDescriptor, TimeSum> times = new HashMap<ProbeDescriptor, TimeSum>();

            for (final BasePayloadInfo payload : payloads.values())
            {
                final ProbeDescriptor entry   = payload.getZendeNoDescriptor();

                TimeSum timeSum = times.get(entry);

                if (timeSum == null)
                {
                    timeSum = new TimeSum();
                    times.put(entry, timeSum);
                }

                timeSum.total += payload.getTime(4);
            }

            // With a single descriptor the median would be its own total, so every payload would
            // be consolidated; the pass stops instead.
            if (times.size() < 2)
                return;

            //  step 2 - get all times and sort them
            final long[] theTimes = new long[times.size()];

            int i = 0;

            for (final TimeSum timeSum : times.values())
            {
                theTimes[i++] = timeSum.total;
            }

            Arrays.sort(theTimes);

            //  step 3 - get the median
            final long median;

            if ((theTimes.length % 2) == 0)
                median = theTimes[(theTimes.length / 2) - 1];
            else
                median = theTimes[theTimes.length / 2];

            // Starts from the existing consolidated entries so new merges add to them, and is
            // published with one array assignment at the end.
            final Map<BasePayloadInfo, BasePayloadInfo> consolidatedNew = new HashMap<BasePayloadInfo, BasePayloadInfo>();

            for (final BasePayloadInfo payload : consolidatedPayloads)
            {
                consolidatedNew.put(payload, payload);
            }

            for (final Iterator<BasePayloadInfo> it = payloads.values().iterator(); it.hasNext(); )
            {
                final BasePayloadInfo payload = it.next();

                final TimeSum      timeSum = times.get(payload.getZendeNoDescriptor());

                // Removing through the iterator is allowed on the concurrent map and does not
                // disturb the loop.
                if (timeSum != null && timeSum.total <= median)
                {
                    mergeConsolidated(consolidatedNew, payload);
                    it.remove();
                }
            }

            consolidatedPayloads = consolidatedNew.values().toArray(new BasePayloadInfo[0]);
        }
        catch (final Throwable t)
        {
            t.printStackTrace();
        }
    }

    public boolean hasConsolidated()
    {
        // Reports nothing consolidated while callTreeEnabled is set.
        return !callTreeEnabled && (consolidatedPayloads.length > 0);
    }

    /**
     * Finds or creates the consolidated entry for the payload's type and thread, plus its call
     * tree id when callTreeEnabled, then merges the payload into it. A new entry is given count 0
     * before its first merge.
     */
    private void mergeConsolidated(final Map<BasePayloadInfo, BasePayloadInfo> consolidated, final BasePayloadInfo payload)
    {
        //  so we can have a key for looking things up in the map
        final TypedPayload keyed = new TypedPayload(payload.getType());

        keyed.setThreadId(payload.getThreadId());

        if (callTreeEnabled)
            keyed.setCallTreeId(payload.getCallTreeId());

        BasePayloadInfo merger = consolidated.get(keyed);

        if (merger == null)
        {
            merger = keyed;
            keyed.setCount(0);
            consolidated.put(merger, merger);
        }

        merger.merge(payload);
    }

    public boolean isDirectMode()
    {
        return directMode;
    }

    /**
     * With writeToCpu, the payload is also sent to the call tree when CPU and call tree recording
     * are both active. It is then recorded as in the two-argument overload.
     */
    public void addPayload(final ProbeThreadManager threadManager, final BasePayloadInfo descriptor, final boolean writeToCpu)
    {
        if (descriptor.getTimeStampMicro() <= ProbeHandler.resetTime)
            return;

        assignThread(threadManager, descriptor);

        if (writeToCpu && Agent.isCpuRecording() && InstrumentationCallee.isCallTreeRecording())
            ProbeHandler.addCallTreePayloadFinalThread(descriptor);

        recordPayload(descriptor);
    }

    private void assignThread(final ProbeThreadManager threadManager, final BasePayloadInfo descriptor)
    {
        final ProbeThreadManager realThreadManager = (threadManager == null) ? ThreadManagers.getThreadManager() : threadManager;

        descriptor.setThreadId(realThreadManager.getCarrierAggregatorThreadId());
    }

    @Override
    public void writePayload(final ProbeThreadManager threadManager, final BasePayloadInfo descriptor)
    {
        // directMode decides whether the payload also goes to the call tree.
        addPayload(threadManager, descriptor, directMode);
    }

    /**
     * Ignored once setUncappedEvents has lifted the cap. Otherwise applies newCap under lock to eventCap and to the depth
     * or limit of each buffer that exists.
     */
    public void setEventCap(final int newCap)
    {
        synchronized (lock)
        {
            if (disabled)
                return;

            this.eventCap = newCap;

            if (primaryEvents != null)
                primaryEvents.setDepth(newCap);

            if (secondaryEvents != null)
                secondaryEvents.setDepth(newCap);

            if (pendingList != null)
                pendingList.setLimit(newCap);
        }
    }

    @Override
    public boolean isRecordingEvents()
    {
        return timingEnabled;
    }

    @Override
    public boolean isSpecialRecording()
    {
        return telemetryEnabled;
    }

    public ProbeThreadManager getThreadManager()
    {
        return ZendeNoThreadManager.getZendeNoThreadManager();
    }

    @Override
    public ServletDetector getRecorderInfo()
    {
        return AgentProbeRegistrar.getInstance();
    }

    public void handleError(final Throwable throwable) throws Throwable
    {
        ProbeHandler.handleThrowable(throwable, true);
    }

    @Override
    public Object getStructure(final Object structure)
    {
        return ProbeHandler.getZendeNoDescriptor(structure);
    }

    @Override
    public void updatePayload(final BasePayloadInfo payload)
    {
        ZendeNoThreadManager.getZendeNoThreadManager().fillTiming(payload);
    }

    @Override
    public void beginPayload(final BasePayloadInfo payload)
    {
        // beginPayload stamps timing and the current depth, while removePayload below stamps
        // timing with id 0.
        ZendeNoThreadManager.getZendeNoThreadManager().fillTimingAndId(payload, currentDepth);
    }

    @Override
    public void removePayload(final BasePayloadInfo payload)
    {
        ZendeNoThreadManager.getZendeNoThreadManager().fillTimingAndId(payload, 0);
    }

    @Override
    public void endPayload(final BasePayloadInfo event)
    {
        // Reads the current timing into a per-thread scratch payload and stores the difference
        // from the start values in event, so no object is allocated per call.
        final BasePayloadInfo temp = ProbeHandler.tempPayloadTL.get();

        ZendeNoThreadManager.getZendeNoThreadManager().fillTiming(temp);

        event.calcDifference(temp, false);
    }

    public void fillTimingDifferenceWithId(final BasePayloadInfo payload, final int callTreeId)
    {
        // Same as endPayload, but the scratch payload also takes callTreeId, and calcDifference is
        // called with true.
        final BasePayloadInfo temp = ProbeHandler.tempPayloadTL.get();

        ZendeNoThreadManager.getZendeNoThreadManager().fillTimingAndId(temp, callTreeId);

        payload.calcDifference(temp, true);
    }

    public boolean isEnabled()
    {
        return InstrumentationCallee.isCallTreeRecording();
    }

    public boolean isActive()
    {
        return InstrumentationCallee.isLocalTrackableRecording();
    }

    /**
     * Applies recording state to this recorder, and to the probe itself when it is a BaseProbe.
     * Turning off keeps the buffers for a final write; with isClick it copies the previous timing
     * and telemetry flags into the pending fields and sets changed. Turning on from off clears
     * payloads and live objects and discards the events the given platforms still hold, so a new
     * session starts empty.
     */
    public final void setRecording2(final boolean recording,
                                    final boolean timingEnabled,
                                    final boolean telemetryEnabled,
                                    final boolean isClick,
                                    final ZendeNoThreadManager.Platform[] reset)
    {
        //  if there are underlying probes we need to notify them as well

        if (this.probe instanceof BaseProbe)
            ((BaseProbe)this.probe).setRecording(recording, timingEnabled, telemetryEnabled);

        if (!recording)
        {
            synchronized (lock)
            {
                final boolean wasOn = this.recording;
                this.recording    = false;

                if (wasOn && isClick)
                {
                    this.pendingTiming = this.timingEnabled;
                    this.pendingTelemetry   = this.telemetryEnabled;
                    changed            = true;
                }
            }
        }
        else
        {
            synchronized (lock)
            {
                this.timingEnabled       = timingEnabled;
                this.telemetryEnabled   = telemetryEnabled;

                if (!this.recording)
                {
                    clearDescriptors();

                    primaryEvents = null;
                    secondaryEvents = null;
                    pendingList = null;
                    objectsById.clear();

                    if (reset != null)
                    {
                        for (final ZendeNoThreadManager.Platform platform : reset)
                        {
                            // The returned events are dropped; the call only empties the
                            // platform's store.
                            platform.getAndResetEvents(this);
                        }
                    }
                }
                // Buffers are created only when missing, so turning on again while already on
                // keeps collected events. Secondary events and pending objects get four times the
                // cap, so a cap of 1000 gives 4000.
                if (primaryEvents == null)
                    primaryEvents = new LinkedEventList(eventCap);
                if (secondaryEvents == null)
                    secondaryEvents = new LinkedEventList(eventCap * 4);
                if (pendingList == null)
                    pendingList = new BoundedList<ControlObjectInfo>(eventCap * 4);

                final boolean wasOn    = this.recording;
                this.recording         = true;
                this.changed           = true;
                this.pendingRecording  = true;

                if (timingEnabled)
                    this.pendingTimingChange = true;

                if (telemetryEnabled)
                    this.pendingTelemetryChange = true;

                this.pendingTiming   = timingEnabled;
                this.pendingTelemetry     = telemetryEnabled;

                // Telemetry state is set up only on an off-to-on transition. TelemetryFiller is
                // tested first, so a probe implementing both interfaces gets the long buffer. The
                // counters are zeroed and one fresh StackTracker is made per telemetry index.
                if (!wasOn && (metaData != null) && metaData.isTelemetry())
                {
                    if (metaData.getTelemetryCount() > 0)
                    {
                        if (metaData.getCustomTelemetryCount() > 0)
                        {
                            if (probe instanceof TelemetryFiller)
                                telemetryLongs = new long[metaData.getCustomTelemetryCount()];
                            else if (probe instanceof TelemetryProbe)
                                telemetryInts  = new int[metaData.getCustomTelemetryCount()];
                        }

                        resetCounts(hitCounts);
                        resetCounts(sums);
                        resetCounts(durations);

                        telemetryCounters = new StackTracker[metaData.getTelemetryCount()];

                        for (int i = 0; i < telemetryCounters.length; i++)
                        {
                            telemetryCounters[i] = new StackTracker();
                        }
                    }
                }
            }
        }
    }

    private static void resetCounts(final AtomicIntegerArray counts)
    {
        if (counts != null)
        {
            for (int i = 0; i < counts.length(); i++)
            {
                counts.set(i, 0);
            }
        }
    }

    /**
     * Scans every tag in turn and returns 0 when no entry has the given id.
     */
    public long getTagForId(final int contextId)
    {
        for (final Map.Entry<Object, ControlObjectView> entry : objectTags.entrySet())
        {
            if (entry.getValue().getId() == contextId)
                return getTag(entry.getKey());
        }

        return 0;
    }

    /**
     * Writes a flag. When heap dumps are on, it then writes a true, id and tag triple for each tag
     * object with a nonzero tag, and a final false.
     */
    public void writeHeapTags(final DataOutputStream out) throws IOException
    {
        final boolean on    = heapDumpEnabled && Agent.hasHeapDump();

        out.writeBoolean(on);

        if (on)
        {
            for (final Map.Entry<Object, ControlObjectView> entry : objectTags.entrySet())
            {
                final long tag = getTag(entry.getKey());
                if (tag == 0)
                    continue;

                out.writeBoolean(true);
                out.writeInt(entry.getValue().getId());
                out.writeLong(tag);
            }

            //  marker for end of objects list
            out.writeBoolean(false);
        }
    }

    private static long getTag(final Object value)
    {
        // The second argument tells the agent whether the value is itself a Class.
        if (value != null)
            return Agent.getTag(value, value.getClass() == CLASS_TYPE);

        return 0;
    }

    /**
     * Writes the metadata header, then live tracked objects, closed objects, and secondary,
     * primary and platform events, each list ended by false. These are followed by the summed set
     * timestamps and the probe's special data. With clear, the buffers are swapped under lock and
     * written afterwards, so recording threads wait only for the swap. Without clear, everything
     * is written while holding lock and stays in place.
     */
    public void writeEvents(final DataOutputStream out,
                            final byte[] readBuffer,
                            final EventWriteOptions eventWriteOptions,
                            final boolean clear,
                            final DescriptorCollector<ProbeDescriptor> tracker,
                            final ZendeNoThreadManager.Platform[] platformManagers,
                            final long lastTimeStamp) throws IOException
    {
        final EventDescriptor eventDescriptor    = (metaData == null) ? null : metaData.getEventMetaData();

        MetaDataHeader.write(this.metaData, out);

        long bytes = 0;
        if (clear)
        {
            final LinkedEventList[] platformEvents;
            final BoundedList<ControlObjectInfo> trackedListLater;

            final RecordSet primaryClone;
            final RecordSet secondaryClone;

            //  need to clone the events
            synchronized (lock)
            {
                trackedListLater = pendingList;

                primaryClone = primaryEvents;
                secondaryClone = secondaryEvents;

                if (platformManagers != null)
                {
                    platformEvents = new LinkedEventList[platformManagers.length];
                    for (int i = 0; i < platformManagers.length; i++)
                    {
                        platformEvents[i] = platformManagers[i].getAndResetEvents(this);
                    }
                }
                else
                    platformEvents = null;

                // The written buffers are replaced by what copy returns, and pendingList by an
                // empty list with the same limit.
                primaryEvents    = ((primaryEvents == null) ? null : primaryEvents.copy());
                secondaryEvents  = ((secondaryEvents == null) ? null : secondaryEvents.copy());
                pendingList         = ((pendingList == null) ? null : new BoundedList<ControlObjectInfo>(pendingList.getLimit()));

                //  write out all the still tracked objects

                writeTrackedList(out, tracker, metaData, objectsById.values(), true);

                // Live objects were written with updatesOnly, so only changed ones went out; once
                // recording is off they are dropped after this final write.
                if (!recording && (objectsById.size() > 0))
                    objectsById.clear();
            }

            writeTrackedList(out, tracker, metaData, trackedListLater, false);
            bytes += writeEventBuffer(secondaryClone, eventDescriptor, readBuffer, eventWriteOptions, out, tracker);
            bytes += writeEventBuffer(primaryClone, eventDescriptor, readBuffer, eventWriteOptions, out, tracker);

            if (platformEvents != null)
            {
                for (final LinkedEventList platformEvent : platformEvents)
                {
                    bytes += writeEventBuffer(platformEvent, eventDescriptor, readBuffer, eventWriteOptions, out, tracker);
                }
            }
        }
        else
        {
            synchronized (lock)
            {
                //  write out all the still tracked objects

                writeTrackedList(out, tracker, this.metaData, objectsById.values(), false);
                writeTrackedList(out, tracker, this.metaData, pendingList, false);

                bytes += writeEventBuffer(secondaryEvents, eventDescriptor, readBuffer, eventWriteOptions, out, tracker);
                bytes += writeEventBuffer(primaryEvents, eventDescriptor, readBuffer, eventWriteOptions, out, tracker);

                if (platformManagers != null)
                {
                    for (final ZendeNoThreadManager.Platform platform : platformManagers)
                    {
                        bytes += platform.writeEventObjects(this, eventDescriptor, readBuffer, eventWriteOptions, out, tracker);
                    }
                }
            }
        }

        //  write a boolean saying that there are no more

        out.writeBoolean(false);
        // The value written here is the sum of getTimestamp over the written sets.
        out.writeLong(bytes);
        writeSpecialData2(out, readBuffer, eventWriteOptions, this.metaData, tracker, lastTimeStamp);
    }

    protected void writeSpecialData2(final DataOutputStream out,
                                     final byte[] readBuffer,
                                     final EventWriteOptions eventWriteOptions,
                                     final MetaDataImpl metaData,
                                     final DescriptorCollector<ProbeDescriptor> tracker,
                                     final long lastTimeStamp) throws IOException
    {
        if(probe instanceof BaseProbe)
            ((BaseProbe)probe).writeSpecialData(readBuffer, eventWriteOptions, metaData, out, tracker, lastTimeStamp);
    }

    /**
     * Writes true plus each object, skipping unchanged ones when updatesOnly is set, then false. A
     * null collection writes only the false end marker.
     */
    private void writeTrackedList(final DataOutputStream out,
                                  final DescriptorCollector<ProbeDescriptor> tracker,
                                  final MetaDataImpl metaData,
                                  final Collection<ControlObjectInfo> trackedList,
                                  final boolean updatesOnly) throws IOException
    {
        if (trackedList != null)
        {
            for (final ControlObjectInfo obj : trackedList)
            {
                if (updatesOnly && !obj.isChanged())
                    continue;

                out.writeBoolean(true);
                obj.write(out, metaData, tracker, updatesOnly);
            }
        }

        out.writeBoolean(false);
    }

    /**
     * Each event is preceded by true, and the caller writes the final false. When options are
     * given, the event and its secondary events are counted for the call tree filter. Returns the
     * set's timestamp, or 0 for a null set.
     */
    public long writeEventBuffer(final RecordSet set,
                                 final EventDescriptor metaData,
                                 final byte[] readBuffer,
                                 final EventWriteOptions options,
                                 final DataOutputStream out,
                                 final DescriptorCollector<ProbeDescriptor> tracker) throws IOException
    {
        if (set != null)
        {
            for (final BaseProbeEvent event :  set)
            {
                //  write a "non-end of list" marker

                out.writeBoolean(true);
                event.write(out, readBuffer, metaData, tracker);
                if(options != null)
                {
                    options.recordEvent(event);
                    final SecondaryEvent[] secondaryEvents = event.getSecondaryEvents();
                    if(secondaryEvents != null)
                        for(final SecondaryEvent secondaryEvent : secondaryEvents)
                            options.recordEvent(secondaryEvent);
                }
            }

            return set.getTimestamp();
        }

        return 0;
    }

    public void applySpec(final String spec)
    {
        final ProbeSettingsRegistry.ProbeOptions opts = ProbeSettingsRegistry.INSTANCE.getOptions(spec);
        // Starts recording from two parsed options, with telemetry and click set to true, before
        // the parsed trackings are applied.
        setRecording2(opts.captureArgs, opts.captureResult, true, true, null);

        for (final ProbeSettingsRegistry.TrackingEntry trackingItem : ProbeSettingsRegistry.INSTANCE.getEntries(spec))
        {
            setTracking(trackingItem.info, trackingItem.entryOnly, trackingItem.exitOnly);
        }
    }

    /**
     * Stops recording and drops buffers, live objects, telemetry counters and payloads under lock,
     * then all trackings under their own monitor. The two locks are taken one after the other and
     * never nested.
     */
    public void reset()
    {
        synchronized (lock)
        {
            recording = false;

            primaryEvents = null;
            secondaryEvents = null;
            objectsById.clear();
            pendingList = null;
            telemetryCounters = null;

            clearDescriptors();
        }

        synchronized (trackings)
        {
            removedTrackings.clear();
            trackings.clear();
            hotspotTracker.reset();
            controlIdTracker.reset();
            controlDescTracker.reset();
        }
    }

    public void updateSums(final long timeStamp)
    {
        try
        {
            // Skipped when not recording or when the probe context is disabled. Any error is
            // swallowed, so it never reaches the sampling caller.
            if (recording && (context.getState() != ProbeState.DISABLED))
            {
                for (final ControlObjectInfo instance : objectsById.values())
                {
                    if (instance != null)
                        instance.sample(timeStamp, weighted);
                }
            }
        }
        catch (final Throwable ignored)
        {
        }
    }

    public void expungeStale()
    {
        // The probe drops its own stale entries before the tag map is probed.
        if (probe instanceof BaseProbe)
            ((BaseProbe)probe).expungeStaleEntries();

        //  a lookup makes the map expunge stale entries
        objectTags.containsKey(new Object());
    }

    /**
     * Adds or removes one tracking. Validation runs first and may throw IllegalArgumentException
     * before any state changes. Adding an info that is already present returns without change; the
     * accumulator is created under the trackings monitor, but its listeners are registered after
     * leaving it. Removing an absent info does nothing, and with saveChanges a removed accumulator
     * is kept for the next writeTrackings.
     */
    public void setTracking(final TrackingInfo info, final boolean tracking, final boolean saveChanges)
    {
        final ProbeObjectType type = info.getObjectType();

        final ProbeValueType         valueType = info.getValueType();

        final String[] descriptions = info.getDescriptions();

        validateTracking(type, valueType);

        if (tracking)
        {
            hasTrackables = true;
            final ProbeAccumulator probeTrackedItem;

            synchronized (trackings)
            {
                if (trackings.containsKey(info))
                    return;

                probeTrackedItem = new ProbeAccumulator(info, metaData);

                trackings.put(info, probeTrackedItem);
            }

            if (type == ProbeObjectType.HOTSPOT)
            {
                hotspotTracker.addListeners(descriptions, probeTrackedItem);
            }
            else if (type == ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION)
            {
                controlDescTracker.addListeners(descriptions, probeTrackedItem);
            }
            else if (type == ProbeObjectType.CONTROL_OBJECT_FROM_ID)
            {
                controlIdTracker.addListeners(descriptions, probeTrackedItem);
            }
        }
        else
        {
            final ProbeAccumulator probeTrackedItem;

            synchronized (trackings)
            {
                probeTrackedItem = trackings.remove(info);
            }

            if (probeTrackedItem != null)
            {
                if (type == ProbeObjectType.HOTSPOT)
                    hotspotTracker.removeListeners(descriptions, probeTrackedItem);
                else if (type == ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION)
                    controlDescTracker.removeListeners(descriptions, probeTrackedItem);
                else if (type == ProbeObjectType.CONTROL_OBJECT_FROM_ID)
                    controlIdTracker.removeListeners(descriptions, probeTrackedItem);

                //  keep track in case we need to do a save on the probe later...
                if (saveChanges)
                {
                    synchronized (trackings)
                    {
                        removedTrackings.add(probeTrackedItem);
                    }
                }
            }
        }
    }

    private void validateTracking(final ProbeObjectType type, final ProbeValueType valueType)
    {
        // Throughput for hotspots is rejected even without metadata. The other checks need
        // metadata and are skipped when it is null, and the object type must be one of the
        // metadata's trackable types.
        if ((type == ProbeObjectType.HOTSPOT) && (valueType == ProbeValueType.THROUGHPUT))
            throw new IllegalArgumentException("throughput not available for hotspots");

        if (this.metaData == null)
            return;

        if ((valueType == ProbeValueType.THROUGHPUT) && (metaData.getEventMetaData().getKind() != EventKind.THROUGHPUT))
            throw new IllegalArgumentException("throughput not available");

        if (!this.metaData.getTrackableObjects().contains(type))
            throw new IllegalArgumentException(type + " not available");
    }

    /**
     * Samples every tracking with result and appends one telemetry value per index. Returns true
     * when any tracking or telemetry was sampled. expungeStale runs on every call, also when not
     * recording.
     */
    public boolean collectTelemetry(final int result)
    {
        boolean any = false;
        if (recording && (context.getState() != ProbeState.DISABLED))
        {
            synchronized (trackings)
            {
                for (final ProbeAccumulator tracking : trackings.values())
                {
                    tracking.flush(result);
                    any = true;
                }
            }

            if ((telemetryCounters != null) && (telemetryCounters.length > 0))
            {
                // The result is remembered only for the first sample since the counters were last
                // cleared; writeTrackings sends it ahead of them.
                if (telemetryCounters[0].size() == 0)
                    pendingResult = result;

                try
                {
                    fillTelemetry();
                    any = true;
                }
                catch (final Throwable t)
                {
                    //  write it to the console and silently continue
                    t.printStackTrace();
                }
            }
        }

        expungeStale();
        return any;
    }

    /**
     * Lets the probe fill its custom buffer, then appends one value per telemetry descriptor with
     * a non-negative index. Type 1 takes the next custom value in order, type 2 the live object
     * count, types 3 and 4 the hit count and throughput sum since the last call, type 5 the
     * average duration, and others 0. Reading with getAndSet zeroes the accumulators for the next
     * interval.
     */
    public void fillTelemetry()
    {
        if ((telemetryCounters != null) && (telemetryCounters.length > 0))
        {
            synchronized (lock)
            {
                if (telemetryInts != null)
                    ((TelemetryProbe)probe).fillTelemetryData(context, telemetryInts);
                else if (telemetryLongs != null)
                    ((TelemetryFiller)probe).fillTelemetryData(context, telemetryLongs);

                int customCounter = 0;

                for (final TelemetryDescriptor telemDesc : metaData.getTelemetries())
                {
                    if (telemDesc.getIndex() <= -1)
                        continue;

                    switch (telemDesc.getType())
                    {
                    case 1:
                        int value = 0;
                        if (telemetryInts != null)
                        {
                            // customCounter advances only for type 1 descriptors, so custom values
                            // match them in descriptor order. MIN_VALUE means no value and is
                            // stored as 0.
                            value = telemetryInts[customCounter++];
                            if (value == Integer.MIN_VALUE)
                                value = 0;
                        }
                        else if (telemetryLongs != null)
                        {
                            final long val = telemetryLongs[customCounter++];
                            if (val == Long.MIN_VALUE)
                                value = 0;
                            else
                                value = (int)val;
                        }
                        telemetryCounters[telemDesc.getIndex()].add(value);
                        break;
                    case 2:
                        telemetryCounters[telemDesc.getIndex()].add((objectsById == null) ? 0 : objectsById.size());
                        break;
                    case 3:
                        telemetryCounters[telemDesc.getIndex()].add(hitCounts.getAndSet(telemDesc.getIndex(), 0));
                        break;
                    case 4:
                        telemetryCounters[telemDesc.getIndex()].add(sums.getAndSet(telemDesc.getIndex(), 0));
                        break;
                    case 5:
                        final int hits = hitCounts.getAndSet(telemDesc.getIndex(), 0);
                        final int sum = durations.getAndSet(telemDesc.getIndex(), 0);
                        // Integer average of the durations since the last fill: 4 hits and 10 in
                        // durations give 2, and no hits gives 0 instead of a division by zero.
                        if (hits > 0)
                        {
                            telemetryCounters[telemDesc.getIndex()].add(sum / hits);
                        }
                        else
                        {
                            telemetryCounters[telemDesc.getIndex()].add(0);
                        }
                        break;
                    default:
                        telemetryCounters[telemDesc.getIndex()].add(0);
                    }
                }
            }
        }
    }

    /**
     * Writes pendingResult and the telemetry counters, then true and data for each active and each
     * removed accumulator, then false. With saveChanges, the counters, pendingResult and the
     * removed list are reset after writing.
     */
    public void writeTrackings(final DataOutputStream out, final boolean saveChanges) throws IOException
    {
        out.writeInt(pendingResult);
        writeTelemetryCounters(out, telemetryCounters, saveChanges);
        if (saveChanges)
            pendingResult = 0;

        synchronized (trackings)
        {
            for (final ProbeAccumulator probe : trackings.values())
            {
                out.writeBoolean(true);
                probe.write(out, saveChanges);
            }

            for (final ProbeAccumulator probe : removedTrackings)
            {
                out.writeBoolean(true);
                probe.write(out, saveChanges);
            }

            if (saveChanges)
                removedTrackings.clear();

            out.writeBoolean(false);
        }
    }

    /**
     * Reads what writeTelemetryCounters writes: a count, then each counter's length and its int
     * values.
     */
    public static StackTracker[] readTelemetryCounters(final DataInput in) throws IOException
    {
        final int length = in.readInt();
        final StackTracker[] telemetryCounters = new StackTracker[length];

        for (int i = 0; i < length; i++)
        {
            final int counterLength = in.readInt();
            telemetryCounters[i] = new StackTracker(counterLength);
            for (int j = 0; j < counterLength; j++)
            {
                telemetryCounters[i].add(in.readInt());
            }
        }

        return telemetryCounters;
    }

    public static void writeTelemetryCounters(final DataOutput out, final StackTracker[] telemetryCounters, final boolean reset) throws IOException
    {
        // A null array is written as count 0, which reads back as an empty array.
        if (telemetryCounters == null)
        {
            out.writeInt(0);
        }
        else
        {
            out.writeInt(telemetryCounters.length);
            for (final StackTracker stats : telemetryCounters)
            {
                out.writeInt(stats.size());
                for (int j = 0; j < stats.size(); j++)
                {
                    out.writeInt(stats.get(j));
                }

                if (reset)
                {
                    stats.clear();
                }
            }
        }
    }

    /**
     * True when the first telemetry counter holds samples or when any tracking, active or removed,
     * exists.
     */
    public boolean hasData()
    {
        return ((telemetryCounters != null) && (telemetryCounters.length > 0) && (telemetryCounters[0] != null) && (telemetryCounters[0].size() > 0))
            || (trackings.size() > 0) || (removedTrackings.size() > 0);
    }

    /**
     * Pending mode asks only whether recording was ever requested. Otherwise an update is needed
     * while recording or after an unreported change.
     */
    public boolean needsUpdate(final boolean pending)
    {
        if (pending)
            return pendingRecording;
        else
            return recording || changed;
    }

    /**
     * Pending mode writes the four volatile request flags. Otherwise it writes the current state
     * and the pending change flags, plus the telemetry pair after a short 1 when the metadata has
     * special events, else a short 0. changed and pendingTiming are then cleared, so the next call
     * reports only newer changes.
     */
    public void writeFlags(final DataOutputStream out, final boolean pending) throws IOException
    {
        if (pending)
        {
            out.writeBoolean(pendingRecording);
            out.writeBoolean(pendingTimingChange);
            out.writeBoolean(pendingTelemetryChange);
            out.writeBoolean(hasTrackables);
        }
        else
        {
            out.writeBoolean(recording);
            out.writeBoolean(changed);
            out.writeBoolean(timingEnabled);
            out.writeBoolean(pendingTiming);

            if ((metaData == null) || (metaData.getSpecialEventMetaData().size() <= 0))
                out.writeShort(0);
            else
            {
                out.writeShort(1);

                out.writeBoolean(telemetryEnabled);
                out.writeBoolean(pendingTelemetry);
            }

            changed = false;
            pendingTiming   = false;
        }
    }

    public void clearDescriptors()
    {
        // Holding lock keeps this from interleaving with a consolidation pass, which also runs
        // under lock.
        synchronized (lock)
        {
            payloads.clear();
            consolidatedPayloads = new BasePayloadInfo[0];
        }
    }

    public void forEachPayload(final PayloadVisitor method)
    {
        // Visits live payloads first, then one snapshot of the consolidated array.
        for (final BasePayloadInfo searched : payloads.values())
        {
            method.visit(searched);
        }

        final BasePayloadInfo[] copy = consolidatedPayloads;

        for (final BasePayloadInfo searched : copy)
        {
            method.visit(searched);
        }
    }

    public void writePayloads(final DataOutputStream out) throws IOException
    {
        // Same order as forEachPayload. The stream ends with false and a flag telling whether
        // consolidated entries are present.
        for (final BasePayloadInfo searched : payloads.values())
        {
            writePayload(out, searched);
        }

        final BasePayloadInfo[] copy = consolidatedPayloads;

        for (final BasePayloadInfo searched : copy)
        {
            writePayload(out, searched);
        }

        out.writeBoolean(false);
        out.writeBoolean(hasConsolidated());
    }

    private void writePayload(final DataOutputStream out, final BasePayloadInfo payload) throws IOException
    {
        // Payloads with a count of 0 are not written at all.
        if (payload.getCount() > 0)
        {
            out.writeBoolean(true);
            payload.save(out, this.metaData.isSecondaryPayloads());
        }
    }

    /**
     * Moves payloads to new call tree ids given by the parallel arrays from and to, where from[i]
     * maps to to[i]. A lookup result of 0 means no mapping, so those payloads stay. Matching
     * payloads are removed before the id changes and put back afterwards. In direct mode they are
     * merged into any equal stored payload without starting consolidation; otherwise put replaces
     * it. In async mode deferred payloads are skipped.
     */
    public void remapCallTreeIds(final int[] from, final int[] to, final boolean direct)
    {
        final FilterDecisionCache remapContainer = new ArrayFilterDecisionCache();

        for (int i = 0; i < from.length; i++)
        {
            remapContainer.put(from[i], to[i]);
        }

        final List<BasePayloadInfo> shuffled = new ArrayList<BasePayloadInfo>();

        for (final Iterator<BasePayloadInfo> it = payloads.values().iterator(); it.hasNext(); )
        {
            final BasePayloadInfo shuffling = it.next();

            if ((shuffling != null) && (!async || !shuffling.isDeferred()))
            {
                final int shuffleTo = remapContainer.get(shuffling.getCallTreeId());

                if (shuffleTo != 0)
                {
                    it.remove();
                    shuffling.setCallTreeId(shuffleTo);
                    shuffled.add(shuffling);
                }
            }
        }

        for (int i = 0; i < shuffled.size(); i++)
        {
            final BasePayloadInfo searched = shuffled.get(i);

            if (direct)
                storePayload(searched, false);
            else
                payloads.put(searched, searched);
        }
    }

    public void setDirectMode(final boolean directMode)
    {
        // Direct mode makes beginPayload stamp depth 0; leaving it restores the default depth.
        currentDepth = directMode ? 0 : defaultDepth;

        this.directMode = directMode;
    }

    /**
     * Attaches the map to every payload already stored; payloads added later get it in addPayload
     * or storePayload.
     */
    public void setDescriptors(final ConcurrentHashMap<String, ProbeDescriptor> descriptors)
    {
        this.descriptors = descriptors;

        for (final BasePayloadInfo descriptor : payloads.values())
        {
            descriptor.addAllDescriptors(descriptors);
        }
    }

    public void unsetDescriptors()
    {
        descriptors = null;
    }

    public boolean isOverflowed()
    {
        return overflowed;
    }

    public void setOverflowed(final boolean overflowed)
    {
        this.overflowed = overflowed;
    }

    public boolean isSampled()
    {
        return sampled;
    }

    public void setSampled(final boolean sampled)
    {
        this.sampled = sampled;
    }

    /**
     * Moves the events a platform holds for this recorder into the primary buffer and adds the
     * platform's timestamp to the buffer's. Does nothing until recording has created the buffers.
     */
    public void drainPlatformEvents(final ZendeNoThreadManager.Platform platformProfiler)
    {
        synchronized (lock)
        {
            if (primaryEvents == null)
                return;

            final LinkedEventList remove = platformProfiler.removeEvents(this);

            if (remove != null)
            {
                for (final BaseProbeEvent event :  remove)
                {
                    primaryEvents.add(event);
                }

                this.primaryEvents.setTimestamp(this.primaryEvents.getTimestamp() + remove.getTimestamp());
            }
        }
    }

    /**
     * Uncapped sets the cap to 0 (no limit) directly, bypassing setEventCap, which ignores new caps
     * from then on.
     */
    public void setUncappedEvents(final boolean uncapped)
    {
        disabled = uncapped;
        if (uncapped)
            eventCap = 0;
    }

    public void setUntimed(final boolean weighted)
    {
        this.weighted = weighted;
    }

    public void setHeapWalkerControlObject(final boolean enabled)
    {
        heapDumpEnabled = enabled;
    }

    /**
     * Stores the view only when the instance has no entry yet, and reports whether it stored it.
     */
    public boolean putIfAbsentTag(final Object instance, final ControlObjectView object)
    {
        if ((objectTags.get(instance)) == null)
        {
            objectTags.put(instance, object);

            return true;
        }

        return false;
    }

    /**
     * Affects all instances, since the threshold is static.
     */
    public static void setConsolidationThreshold(final int amount)
    {
        consolidateThreshold = amount;
    }

    public static void setCallTreeEnabled(final boolean enable)
    {
        callTreeEnabled = enable;
    }

    public void setUncappedPayloads(final boolean disabled)
    {
        consolidationDisabled = disabled;
    }

    /**
     * Custom probes (a ProbeProvider's, embedded ones) record payloads from their own events; the
     * hotspot view is told so by isEventBased.
     */
    public void setCustom(final boolean custom)
    {
        this.custom = custom;
    }

    public boolean isEventBased()
    {
        return custom;
    }

    /**
     * Script probes from the session config; JavaCollector.removeScriptProbes drops their contexts
     * when the scripts are loaded again.
     */
    public void setScript(final boolean script)
    {
        this.script = script;
    }

    public boolean isScript()
    {
        return script;
    }

    public void setProbeName(final String probeName)
    {
        this.probeName = probeName;
    }

    /**
     * Moves the events that the calling thread's manager still holds for this writer into the
     * primary buffer.
     */
    public void flush()
    {
        final ZendeNoThreadManager threadManager = ZendeNoThreadManager.getZendeNoThreadManager();

        if (threadManager instanceof ZendeNoThreadManager.Platform)
            drainPlatformEvents((ZendeNoThreadManager.Platform)threadManager);
    }

    /**
     * Whether the tag is tracked as the same control object as the given view, for example a
     * pooled physical connection and the logical connection that wraps it.
     */
    public boolean matches(final Object tag, final ControlObjectView view)
    {
        final ControlObjectView tracked = peekTracked(tag);

        return (tracked != null) && (view != null) && (tracked.getInfo() == view.getInfo());
    }

    public static interface PayloadVisitor
    {
        void visit(BasePayloadInfo payload);
    }

    /**
     * A mutable total lets each payload add to its descriptor's sum with one map lookup.
     */
    private static class TimeSum
    {
        long total;

        @Override
        public String toString()
        {
            return String.valueOf(total);
        }
    }

    public static abstract class EventCreator
    {
        /**
         * onOpen is called after a created object is registered in objectsById; by default it does
         * nothing.
         */
        public void onOpen()
        {
        }

        public abstract ProbeEvent createEvent(final Object context, final ControlObjectInfo info);
    }

    private class DefaultEventCreator extends EventCreator
    {
        @Override
        public ProbeEvent createEvent(final Object context, final ControlObjectInfo info)
        {
            // Opens the event through the probe context with a fixed placeholder description.
            return EventKey.this.context.openEvent("<no creation info available>", info);
        }

    }

    /**
     * Serves as both lookup key and merge target for consolidated entries. It uses the shared
     * consolidated descriptor and reports the type it was built with.
     */
    public static class TypedPayload extends BasePayloadInfo
    {
        private final int type;

        public TypedPayload(final int type)
        {
            super(ProbeDescriptor.CONSOLIDATED_ENTRIES);
            this.type = type;
        }

        @Override
        public int getType()
        {
            return type;
        }
    }

    /**
     * Collects call tree statistics while events are written: each accepted event adds its call
     * tree id to the count sink and its thread id to the value sink.
     */
    public static class EventWriteOptions
    {
        private IndexSet filter;
        private CountSink countSink = new StackTracker();
        private LongSet valueSink = new ArrayLongSet();

        public EventWriteOptions(final IndexSet filter)
        {
            this.filter = filter;
        }

        public CountSink getCounts()
        {
            return countSink;
        }

        public LongSet getValues()
        {
            return valueSink;
        }

        public void recordEvent(final BaseProbeEvent event)
        {
            final int callTreeId = event.getCallTreeId();
            // Events without a thread id or call tree id, or whose call tree id is not in the
            // filter, are ignored.
            if (event.getThreadId() != 0 && callTreeId != 0 && accepts(callTreeId))
                addSample(callTreeId, event.getThreadId());
        }

        public void addSample(final int callTreeId, final long threadId)
        {
            countSink.add(callTreeId);
            valueSink.add(threadId);
        }

        public boolean accepts(final int callTreeId)
        {
            return filter.contains(callTreeId);
        }
    }
}
