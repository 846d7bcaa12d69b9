/*
 * Gives each Java thread a manager bound to a native thread manager pointer, through which probes
 * enter and exit intercepted methods and call sites, fill timing payloads and record events.
 * Managers are found through a thread local. On a miss a native lookup runs, and only a real
 * result is cached; a failed lookup returns a shared initial manager with pointer 0, so the next
 * call retries. Platform managers own a reusable payload buffer, a reusable CallSite and an event
 * map guarded by the manager itself. Virtual managers own none of these and forward to a carrier
 * set through setCarrierAggregator, falling back to fresh objects or dropping events when none is
 * set.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.CallSiteInfo;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.EventKey;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.EventDescriptor;
import com.zendeno.agent.probe.structures.LinkedEventList;
import com.zendeno.agent.probe.structures.RemoteCallSite;
import com.zendeno.agent.util.ThreadUtil;
import com.zendeno.agent.util.collections.primitive.DescriptorCollector;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/*
  Thread manager to connect the agent to threads.
 */
abstract public class ZendeNoThreadManager implements ProbeThreadManager {

    public static final int NO_STACK_CALL_TREE_ID = 0x7fffff9b;
    private static final long MAIN_VIRTUAL_AGGREGATOR_THREAD_ID = -1;
    /**
     * Bit 32 of the value from getDeferredAsyncSite0 flags a first hit, and the low 32 bits carry
     * the call site id.
     */
    private static final long FIRST_DEFERRED_MASK = 1l << 32;

    public final long threadManagerPointer;
    /**
     * Read and cleared by getAndResetLineNumberHint, which enterSpecialMethod calls for tracking
     * types.
     */
    public short lineNumberHint;

    /**
     * One slot shared by both lookup methods, so whichever runs first on a thread decides which
     * manager the other one returns.
     */
    static private ThreadLocal<ZendeNoThreadManager> threadManagerLocal =
            RuntimeSupportHolder.getInstance()
                    .createThreadLocal(
                            new ThreadLocalFactory.ThreadLocalInitializer() {
                                /*
                                  No initial value; the manager is looked up lazily when the thread local is still null.
                                */
                                public ZendeNoThreadManager createInitial() {
                                    // The null initial value is what lets the lookups below detect
                                    // a thread that has no cached manager yet.
                                    return null;
                                }

                                @Override
                                public Object initialValue() {
                                    return createInitial();
                                }
                            });

    public static final class Platform extends ZendeNoThreadManager {
        final private long threadId;
        /**
         * A seven-slot buffer reused by every fill on this thread; its contents hold only until
         * the next fill.
         */
        private long[] payloadData;
        private CallSite cachedCallSite;
        /**
         * Created lazily on the first addEvent; each key maps to a list sized by the
         * maxEventsPerThread of that key's first add.
         */
        private Map<EventKey, LinkedEventList> eventCollections; // guarded by this

        /**
         * Returned uncached when the native lookup finds no manager; its pointer of 0 makes
         * LockManager skip reporting.
         */
        private static final Platform INITIAL_THREAD_MANAGER = new Platform(0, 0);

        public Platform(long threadManagerPointer, long threadId) {
            super(threadManagerPointer);
            this.threadId = threadId;
        }

        public long getCarrierAggregatorThreadId() {
            return threadId;
        }

        @Override
        protected long getThreadId() {
            return threadId;
        }

        @Override
        protected CallSite getCachedCallSite() {
            CallSite callSite = cachedCallSite;
            // Created once and then reused, so each platform thread has a single CallSite that
            // enterCallSite reinitialises on every entry.
            if (callSite == null) {
                callSite = new CallSite();
                cachedCallSite = callSite;
            }
            return callSite;
        }

        @Override
        protected long[] getPayloadData() {
            if (payloadData == null) {
                payloadData = new long[7];
            }
            return payloadData;
        }

        /**
         * A platform manager is its own aggregator, so the carrier is ignored.
         */
        @Override
        public void setCarrierAggregator(ZendeNoThreadManager carrierAggregator) {
        }

        /**
         * Returns the recording of a certain event type for a certain thread
         *
         * @param eventKey event type to look for
         * @return the recording of the event type or null if there were no such events
         */
        public LinkedEventList removeEvents(EventKey eventKey) {
            synchronized (this) {
                // Unlike getAndResetEvents, this skips the remove when the map is empty. Both hand
                // the removed list to the caller and leave the other keys in place.
                if (eventCollections != null && !eventCollections.isEmpty()) {
                    return eventCollections.remove(eventKey);
                }
            }
            return null;
        }

        public LinkedEventList getAndResetEvents(EventKey eventKey) {
            synchronized (this) {
                return eventCollections != null ? eventCollections.remove(eventKey) : null;
            }
        }

        /**
         * Writes the list for one key without removing it and returns the writeEventBuffer result,
         * or 0 when the key has no events.
         */
        public long writeEventObjects(EventKey eventKey,
                                      EventDescriptor eventDescriptor, byte[] stringIds, EventKey.EventWriteOptions writeOptions,
                                      DataOutputStream os, DescriptorCollector<ProbeDescriptor> probeDescriptorCollector) throws IOException {
            synchronized (this) {
                if (eventCollections != null) {
                    LinkedEventList events = eventCollections.get(eventKey);
                    if (events != null) {
                        return eventKey.writeEventBuffer(events, eventDescriptor, stringIds, writeOptions, os,
                                probeDescriptorCollector);
                    }
                }
                return 0;
            }
        }

        public void resetEvents() {
            synchronized (this) {
                if (eventCollections != null) {
                    eventCollections.clear();
                }
            }
        }

        @Override
        public void addEvent(EventKey eventKey, BaseProbeEvent event, int maxEventsPerThread) {
            LinkedEventList events;
            synchronized (this) {
                // The map and each list are created under the lock, so concurrent adds for a new
                // key end up in one list.
                if (eventCollections == null) {
                    eventCollections = new HashMap<EventKey, LinkedEventList>();
                }
                events = eventCollections.get(eventKey);
                if (events == null) {
                    events = new LinkedEventList(maxEventsPerThread);
                    eventCollections.put(eventKey, events);
                }
                events.add(event);
            }
        }
    }

    public static final class Virtual extends ZendeNoThreadManager {
        private ZendeNoThreadManager carrierAggregator; // manager of the platform thread data is forwarded to

        /**
         * Returned uncached when the native virtual lookup yields pointer 0; it has no carrier, so
         * any events given to it are dropped.
         */
        private static final Virtual INITIAL_THREAD_MANAGER = new Virtual(0);

        public Virtual(long threadManagerPointer) {
            super(threadManagerPointer);
        }

        @Override
        protected long getThreadId() {
            // A virtual manager always reports the fixed id -1; getCarrierAggregatorThreadId gives
            // the carrier's id instead.
            return MAIN_VIRTUAL_AGGREGATOR_THREAD_ID;
        }

        @Override
        protected long[] getPayloadData() {
            // The field is read once into a local, so a concurrent setCarrierAggregator cannot
            // change it between the null check and the call.
            ZendeNoThreadManager carrierAggregator = this.carrierAggregator;
            if (carrierAggregator != null) {
                return carrierAggregator.getPayloadData();
            }
            // Without a carrier a fresh buffer is returned each time, so separate fills never
            // share one.
            return new long[7];
        }

        public long getCarrierAggregatorThreadId() {
            ZendeNoThreadManager carrierAggregator = this.carrierAggregator;
            if (carrierAggregator != null) {
                return carrierAggregator.getThreadId();
            }
            return MAIN_VIRTUAL_AGGREGATOR_THREAD_ID;
        }

        @Override
        protected CallSite getCachedCallSite() {
            ZendeNoThreadManager carrierAggregator = this.carrierAggregator;
            if (carrierAggregator != null) {
                return carrierAggregator.getCachedCallSite();
            }
            return new CallSite();
        }

        @Override
        public void setCarrierAggregator(ZendeNoThreadManager carrierAggregator) {
            this.carrierAggregator = carrierAggregator;
        }

        @Override
        public void addEvent(EventKey eventKey, BaseProbeEvent event, int maxEventsPerThread) {
            ZendeNoThreadManager carrierAggregator = this.carrierAggregator;
            // Events from a virtual thread are stored in its carrier's map; with no carrier they
            // are discarded.
            if (carrierAggregator != null) {
                carrierAggregator.addEvent(eventKey, event, maxEventsPerThread);
            }
        }
    }

    public static ZendeNoThreadManager create(
            boolean virtual, long threadManagerPointer, long threadId) {
        // threadId is used only for platform managers; Virtual does not keep it.
        return virtual
                ? new Virtual(threadManagerPointer)
                : new Platform(threadManagerPointer, threadId);
    }

    public static ZendeNoThreadManager getZendeNoThreadManager() {
        ZendeNoThreadManager threadManager =
                threadManagerLocal.get();
        if (threadManager == null) {
            // The native result is cached only when it is non-null, so a thread without a native
            // manager repeats the lookup on every call.
            threadManager = getCurrentZendeNoThreadManager(Thread.currentThread());
            if (threadManager != null) {
                threadManagerLocal.set(threadManager);
            } else {
                threadManager = Platform.INITIAL_THREAD_MANAGER;
            }
        }
        return threadManager;
    }

    public static ZendeNoThreadManager getZendeNoVirtualThreadManager(boolean dev_create) {
        ZendeNoThreadManager threadManager =
                threadManagerLocal.get();
        if (threadManager == null) {
            Thread thread = Thread.currentThread();
            // The thread id serves as the handle passed to native code, and it is also passed to
            // create, which ignores it for virtual managers.
            long threadHandle = ThreadUtil.getThreadId(thread);
            long threadManagerPointer =
                    getCurrentZendeNoVirtualThreadManager(thread, threadHandle, dev_create);
            if (threadManagerPointer != 0) {
                // The new manager has no carrier until setCarrierAggregator is called, so until
                // then its events are dropped.
                threadManager = create(true, threadManagerPointer, threadHandle);
                threadManagerLocal.set(threadManager);
            } else {
                threadManager = Virtual.INITIAL_THREAD_MANAGER;
            }
        }
        return threadManager;
    }

    private static native ZendeNoThreadManager getCurrentZendeNoThreadManager(Thread thread);

    private static native long getCurrentZendeNoVirtualThreadManager(
            Thread thread, long handle, boolean devCreate);

    private ZendeNoThreadManager(long threadManagerPointer) {
        this.threadManagerPointer = threadManagerPointer;
    }

    public abstract void setCarrierAggregator(ZendeNoThreadManager carrierAggregator);

    public abstract void addEvent(EventKey eventKey, BaseProbeEvent event, int maxEventsPerThread);

    abstract protected CallSite getCachedCallSite();

    abstract protected long getThreadId();

    abstract protected long[] getPayloadData();

    public CallSite enterCallSite(String className, String methodName, boolean ignoreCallSite) {
        // A call site id of 0 from the native side means there is no call site, and null is
        // returned.
        int callSiteId = ProbeHandler.getCallSiteId(threadManagerPointer, true, true, false, false, false);
        if (callSiteId == 0) {
            return null;
        }
        // On a platform thread this is the same object on every call, so the caller must finish
        // with it before entering another call site on that thread.
        CallSite result = getCachedCallSite();
        result.init(callSiteId, 0);
        return result;
    }

    public void exitCallSite() {
    }

    public void fillTiming(BasePayloadInfo payloadInfo) {
        fillTiming(payloadInfo, false);
    }

    public void fillTiming(BasePayloadInfo payloadInfo, boolean desc) {
        long[] payloadData = getPayloadData();
        // The native call fills the shared buffer, and payloadInfo reads it right away, before a
        // later fill on this thread overwrites it.
        ProbeHandler.fillPayloadInfo0(payloadData, 0, false, threadManagerPointer, desc, false);
        payloadInfo.copyData(payloadData);
    }

    public void fillTimingAndId(BasePayloadInfo payloadInfo, int callSiteId) {
        long[] payloadData = getPayloadData();
        ProbeHandler.fillPayloadInfo0(payloadData, callSiteId, true, threadManagerPointer, false, false);
        payloadInfo.copyData(payloadData);
    }

    public void fillAsyncNoStack(BasePayloadInfo payloadInfo) {
        // No native call is made here: the fields are set directly from the no-stack call tree id,
        // the thread id and the agent counter. The current nanoTime then marks the start of the
        // interval that calculateAsyncTime measures.
        payloadInfo.setCallTreeId(NO_STACK_CALL_TREE_ID);
        payloadInfo.setThreadId(getThreadId());
        payloadInfo.setTimeStampMicro(Agent.getCounter());
        payloadInfo.setDeferred();
        payloadInfo.setBlockedMicro(System.nanoTime());
    }

    public void fillAsync(BasePayloadInfo payloadInfo, int callSiteId) {
        long[] payloadData = getPayloadData();
        ProbeHandler.fillPayloadInfo0(payloadData, callSiteId, true, threadManagerPointer, false, true);
        payloadInfo.copyData(payloadData);
        // Marking the payload deferred and stamping nanoTime lets calculateAsyncTime add the
        // elapsed wait later.
        payloadInfo.setDeferred();
        payloadInfo.setBlockedMicro(System.nanoTime());
    }

    public void fillAsync(CallSiteInfo callSite, BasePayloadInfo payloadInfo, int callSiteId) {
        // A captured call site with a non-zero start time supplies the payload; otherwise a fresh
        // native fill is done.
        if (callSite != null && callSite.getStartTime() != 0) {
            payloadInfo.copyData(callSite);
            payloadInfo.setDeferred();
            payloadInfo.setBlockedMicro(System.nanoTime());
        } else {
            fillAsync(payloadInfo, callSiteId);
        }
    }

    public CallSiteInfo createDeferredAsyncSite(boolean cloneStack, boolean hasPayload, int callSiteId) {
        final long[] payloadData = getPayloadData();
        long lsw;
        if (hasPayload) {
            // Example: lsw = (1L << 32) | 5 gives cs 5 with the first-hit bit set, so a
            // FirstHitCallSite is built; lsw = 5 gives a plain CallSiteInfo.
            lsw = ProbeHandler.getDeferredAsyncSite0(payloadData, cloneStack, callSiteId, threadManagerPointer);
            int cs = (int) lsw;
            long startTime = payloadData[1];
            // A site is returned when either a call site id or a start time came back; slots 0, 1
            // and 6 of the buffer supply the other constructor values.
            if (cs != 0 || startTime != 0) {
                if ((lsw & FIRST_DEFERRED_MASK) != 0) {
                    return new CallSiteInfo.FirstHitCallSite(cs, (int) payloadData[0], startTime, payloadData[6]);
                }
                return new CallSiteInfo(cs, (int) payloadData[0], startTime, payloadData[6]);
            }
        } else {
            // Without a payload only the id decides the result, and the remaining values are zero.
            lsw = ProbeHandler.getDeferredAsyncSite0(null, cloneStack, 0, threadManagerPointer);
            int cs = (int) lsw;
            if (cs != 0) {
                if ((lsw & FIRST_DEFERRED_MASK) != 0) {
                    return new CallSiteInfo.FirstHitCallSite(cs, 0, 0, 0);
                }
                return new CallSiteInfo(cs, 0, 0, 0);
            }
        }
        return null;
    }

    public CallSiteInfo createAsyncSite(boolean cloneStack, boolean hasPayload, int callSiteId) {
        int cs;
        if (hasPayload) {
            long[] payloadData = getPayloadData();
            cs = ProbeHandler.getAsyncSite0(payloadData, cloneStack, callSiteId, threadManagerPointer);
            long startTime = payloadData[1];
            // Follows the same rule as the deferred variant, but with no first-hit check, since
            // getAsyncSite0 returns a plain int id.
            if (cs != 0 || startTime != 0) {
                return new CallSiteInfo(cs, (int) payloadData[0], startTime, payloadData[6]);
            }
        } else {
            cs = ProbeHandler.getAsyncSite0(null, cloneStack, 0, threadManagerPointer);
            if (cs != 0) {
                return new CallSiteInfo(cs, 0, 0, 0);
            }
        }
        return null;
    }

    public static void restartAsyncTime(BasePayloadInfo info) {
        info.setBlockedMicro(System.nanoTime());
    }

    public static void calculateAsyncTime(BasePayloadInfo info) {
        long curTime = System.nanoTime();
        // The blocked field holds a nanoTime stamp, so the difference is divided by 1000 and added
        // to the earlier waiting total. Example: a stamp of 1,000,000 and a current time of
        // 3,500,000 add 2500. The blocked, runnable and netio fields are then reset to 0.
        info.setWaitingMicro((curTime - info.getBlockedMicro()) / 1000L + info.getWaitingMicro());
        info.setBlockedMicro(0);
        info.setRunnableMicro(0);
        info.setNetioMicro(0);
    }

    public long enterInterceptionMethod(String className, int type, boolean cloneStack) {
        // enterSpecialMethod does nothing when the id is 0, but the id is still returned to the
        // caller.
        long id = ProbeHandler.getInterceptionMethodId(className, type);
        enterSpecialMethod(id, type, true, cloneStack);
        return id;
    }

    public long enterInterceptionMethod(String className, int type, boolean needsSpecialHandling, boolean cloneStack) {
        long id = ProbeHandler.getInterceptionMethodId(className, type);
        enterSpecialMethod(id, type, cloneStack, needsSpecialHandling);
        return id;
    }

    public long enterInterceptionMethod(int internedLongString, String className, int type, boolean cloneStack) {
        long id = ProbeHandler.getLocalCallSiteMethodId(internedLongString, className, type);
        enterSpecialMethod(id, type, true, cloneStack);
        return id;
    }

    private static boolean isTrackingType(int type) {
        // The range is inclusive: types 3 and 11 return true, and type 12 returns false.
        return type >= 3 && type <= 11;
    }

    public void enterSpecialMethod(long id, int type, boolean cloneStack, boolean needsSpecialHandling) {
        if (id != 0) {
            if (isTrackingType(type)) {
                // For tracking types only, the hint is cleared and its value discarded before the
                // native entry.
                getAndResetLineNumberHint();
            }
            ProbeHandler.enterInterceptionMethod0(id, type, threadManagerPointer, cloneStack, needsSpecialHandling);
        }
    }

    public void enterPayloadSpecialMethod(long id, int type,
                                          BasePayloadInfo payloadInfo) {
        if (id != 0) {
            long[] payloadData = getPayloadData();
            // The native entry fills the shared buffer, which payloadInfo then reads.
            ProbeHandler.enterPayloadInterceptionMethod0(id, type, threadManagerPointer, payloadData);
            payloadInfo.copyData(payloadData);
        }
    }

    public long enterInterceptionMethod(RemoteCallSite remoteCallSite, int type, boolean cloneStack) {
        String className = remoteCallSite.getBaseRemoteString();
        return enterInterceptionMethod(className, type, cloneStack);
    }

    public long enterInterceptionMethod(RemoteCallSite remoteCallSite, int type, boolean needsSpecialHandling, boolean cloneStack) {
        String className = remoteCallSite.getBaseRemoteString();
        long id = ProbeHandler.getInterceptionMethodId(className, type);
        enterSpecialMethod(id, type, cloneStack, needsSpecialHandling);
        return id;
    }

    public void exitPayloadInterceptionMethod(long id, BasePayloadInfo payloadInfo) {
        // Exit methods skip only Long.MAX_VALUE, whereas enter methods skip only an id of 0.
        if (id != Long.MAX_VALUE) {
            long[] payloadData = getPayloadData();
            ProbeHandler.exitPayloadInterceptionMethod0(id, threadManagerPointer, payloadData);
            payloadInfo.calcDifference(payloadData);
        }
    }

    public boolean exitInterceptionMethod(long id, Object ex) {
        if (id != Long.MAX_VALUE) {
            ProbeHandler.exitInterceptionMethod0(id, threadManagerPointer);
        }
        // The result depends only on whether an exception object was passed, not on the id.
        return ex != null;
    }

    public boolean exitInterceptionMethod(long id, Object ex, boolean needsSpecialHandling) {
        if (id != Long.MAX_VALUE) {
            ProbeHandler.exitInterceptionMethod1(id, threadManagerPointer, needsSpecialHandling);
        }
        return ex != null;
    }

    public short getAndResetLineNumberHint() {
        // Returns the previous value and leaves 0 behind.
        short lineNumberHint = this.lineNumberHint;
        this.lineNumberHint = 0;
        return lineNumberHint;
    }
}
