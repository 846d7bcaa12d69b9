/*
 * Attaches bookkeeping entries to Kotlin coroutine continuation objects so that time spent
 * suspended and the resumption of a frame can be reported against call sites. The hooks built in
 * getInterceptionMethods feed recordSuspend and recordResume, which pick an Entry variant in
 * recordEntry and store it on the continuation, inside the object when it implements
 * ZendeNoCacheHolder and otherwise in a shared map. When a continuation runs again,
 * enterContinuation looks its entry up, reports elapsed suspended time and enters a special method
 * on the thread manager. finishContinuation then pops that record and, from the returned value,
 * decides whether timing restarts. recordSuspend reads the label that setLabel or setLabelFor last
 * stored in the per-thread state, so those calls must come first for the label to be current.
 */
package com.zendeno.agent.probe.controller;

import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.callee.ZendeNoCacheHolder;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.payload2.FilterStateCache;
import com.zendeno.agent.util.InterceptionCategory;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.ReflectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CoroutineProbe extends RecordingProbe {
    /**
     * Used as the priority of every subclass constructor hook added by addSubclassHooks.
     */
    private static final int MAX_SUB_DEPTH = 100;
    /**
     * True unless the system property is set to true; when false, TimedEntry always reports
     * through a resolved method id instead of the short site id.
     */
    private static final boolean trackingLineNumbers = !Boolean.getBoolean("zendeno.trackingSuspendedNoLineNumbers");
    /**
     * Nothing shown sets this to true, so a state-1 suspend with no outer entry and thread time
     * enabled only raises suspendPending.
     */
    boolean coroutineStarted = false;
    /**
     * Set by recordEntry and cleared by resetState.
     */
    boolean suspendPending;
    boolean resumePending;
    private static final String BASE_CONTINUATION_CLASS = "kotlin/coroutines/jvm/internal/BaseContinuationImpl";
    /**
     * Per-thread state shared with the constructing code: exitCount holds the last label,
     * coroutineDepth the nesting depth, and a stack of interception records pairs enter and exit.
     */
    private final ThreadLocal<ThreadTrackingProbe.ThreadState> threadStates;
    /**
     * Fallback store for entries of continuations that do not implement ZendeNoCacheHolder; the
     * builder is asked for weak keys, and findContext and cacheContext are the only readers and
     * writers.
     */
    private static final Map<Object, Entry> continuation2entry = new com.zendeno.agent.util.collections.CacheBuilder().weakKeys().buildMap();
    /**
     * Baseline shared by all instances; resetState moves it to now, and TimedEntry clamps any
     * earlier start time to it so time before the last reset is not reported.
     */
    private static long startNanos = Long.MIN_VALUE;
    /**
     * Class names handed to FilterStateCache.resolveState when a suspend is classified.
     */
    private static final String[] KTOR_HANDLER_CLASSES = new String[]{"io.ktor.server.netty.NettyApplicationCallHandler", "io.ktor.server.jetty.JettyKtorHandler", "io.ktor.server.servlet.KtorServlet", "io.ktor.server.routing.Route$buildPipeline$1$1"};

    /**
     * The thread-state holder and the possibleTracking flag array are shared with the caller, not
     * copied; markPossibleTracking writes index 8 of that array.
     */
    public CoroutineProbe(ThreadLocal<ThreadTrackingProbe.ThreadState> threadStates, boolean[] possibleTracking) {
        super(true);
        this.threadStates = threadStates;
        this.possibleTracking = possibleTracking;
    }

    /**
     * Builds the hook list: base continuation construction and invokeSuspend, dispatcher dispatch
     * and delayed resume (both routed to the same target name), two Ktor SuspendFunctionGun
     * execute variants under the coroutines filter, the Ktor continuation resume, then the same
     * subclass hook set for each of four continuation base classes.
     */
    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        List<InterceptionDefinition> result = new ArrayList<>();
        result.add(new InterceptionDefinition("kotlin/coroutines/jvm/internal/BaseContinuationImpl", "<init>", "(Lkotlin/coroutines/Continuation;)V", 38655768576L).setTargetMethodName("initBase").setEnterParameterIndices(new int[]{0}));
        result.add(new InterceptionDefinition("kotlin/coroutines/jvm/internal/BaseContinuationImpl", "<init>", null, 2104320L));
        result.add(new InterceptionDefinition("kotlin/coroutines/jvm/internal/BaseContinuationImpl", "invokeSuspend", "(Ljava/lang/Object;)Ljava/lang/Object;", 34426871826L).setTargetMethodName("invokeSuspend"));
        result.add(new InterceptionDefinition("kotlinx/coroutines/CoroutineDispatcher", "dispatch", "(Lkotlin/coroutines/CoroutineContext;Ljava/lang/Runnable;)V", 24848L).setTargetMethodName("dispatch"));
        result.add(new InterceptionDefinition("kotlinx/coroutines/Delay", "scheduleResumeAfterDelay", "(JLjava/util/concurrent/TimeUnit;Lkotlinx/coroutines/CancellableContinuation;)V", 24848L).setTargetMethodName("dispatch"));
        result.add(new InterceptionDefinition("io.ktor.util.pipeline.SuspendFunctionGun", "execute", "(Ljava/lang/Object;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 38658914304L).setTargetMethodName("ktorExecute").setEnterParameterIndices(new int[]{1}).setFilter(InterceptionCategory.COROUTINES));
        result.add(new InterceptionDefinition("io.ktor.util.pipeline.SuspendFunctionGun", "execute$ktor_utils", "(Ljava/lang/Object;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 38658914304L).setTargetMethodName("ktorExecute").setEnterParameterIndices(new int[]{1}).setFilter(InterceptionCategory.COROUTINES));
        result.add(new InterceptionDefinition("io.ktor.util.pipeline.SuspendFunctionGun$continuation$1", "resumeWith", "(Ljava/lang/Object;)V", 34359762946L).setTargetMethodName("ktorResume"));
        addSubclassHooks("kotlin/coroutines/jvm/internal/ContinuationImpl", result);
        addSubclassHooks("kotlin/coroutines/jvm/internal/SuspendLambda", result);
        addSubclassHooks("kotlin/coroutines/jvm/internal/RestrictedContinuationImpl", result);
        addSubclassHooks("kotlin/coroutines/jvm/internal/RestrictedSuspendLambda", result);
        return result.toArray(new InterceptionDefinition[0]);
    }

    /**
     * Appends nine definitions for one continuation base class; the first two constructor
     * descriptors are fragments, one beginning and one ending with a Continuation parameter,
     * capturing parameter index 0 and -1 respectively, and the last five hooks share one flag
     * value.
     */
    public void addSubclassHooks(String subClass, List<InterceptionDefinition> result) {
        result.add(new InterceptionDefinition(subClass, "<init>", "(Lkotlin/coroutines/Continuation;", 583022592L).setTargetMethodName("initSubParam").setPriority(MAX_SUB_DEPTH).setEnterParameterIndices(new int[]{0}));
        result.add(new InterceptionDefinition(subClass, "<init>", "Lkotlin/coroutines/Continuation;)V", 566245376L).setTargetMethodName("initSubParam").setPriority(MAX_SUB_DEPTH).setEnterParameterIndices(new int[]{-1}));
        result.add(new InterceptionDefinition(subClass, "<init>", null, 549468160L).setTargetMethodName("initSub").setPriority(MAX_SUB_DEPTH));
        result.add(new InterceptionDefinition(subClass, "<init>", null, 2104320L));
        long flags = 547372032L;
        result.add(new InterceptionDefinition(subClass, "getLabel", null, flags));
        result.add(new InterceptionDefinition(subClass, "setLabel", null, flags));
        result.add(new InterceptionDefinition(subClass, "<init>", null, flags));
        result.add(new InterceptionDefinition(subClass, "create", null, flags));
        result.add(new InterceptionDefinition(subClass, "invoke", null, flags));
    }

    /**
     * Stores the label in the per-thread exitCount, where recordSuspend reads it; the continuation
     * is only checked for null.
     */
    public void setLabelFor(Object continuation, int label) {
        if (!isTrackingActive() || continuation == null) return;
        threadStates.get().exitCount = label;
    }

    /**
     * Same as setLabelFor without a continuation argument.
     */
    public void setLabel(int label) {
        if (!isTrackingActive()) return;
        threadStates.get().exitCount = label;
    }

    /**
     * Records that currentContinuation suspended while called from next: the entry found for next
     * decides whether the new entry wraps it, and the per-thread label plus the resolved state
     * choose the entry kind in recordEntry.
     */
    public void recordSuspend(Class continuationClass, Object currentContinuation, Object next) {
        if (currentContinuation == null) return;
        if (next == null) return;
        // Flags possible tracking even when tracking itself is off, then continues only if
        // tracking is on.
        if (!markPossibleTracking()) return;
        boolean addThreadTime = true;
        Entry currentEntry = findContext(next);
        if (currentEntry == null) {
            // With no entry for next, a caller of the same continuation class is skipped entirely.
            if (continuationClass.isInstance(next)) return;
            // ignore RestrictedSuspendLambda/RestrictedContinuationImpl delegation
            Class superclass = currentContinuation.getClass().getSuperclass();
            if (superclass != null) {
                String superclassName = superclass.getName();
                if (superclassName == "kotlin.coroutines.jvm.internal.RestrictedContinuationImpl" || superclassName == "kotlin.coroutines.jvm.internal.RestrictedSuspendLambda") {
                    addThreadTime = false;
                }
            }
        }
        int label = threadStates.get().exitCount;
        // Classifies the suspend from the continuation class, the label and the Ktor handler class
        // list; recordEntry treats state 1 and state 3 specially.
        byte state = FilterStateCache.resolveState(currentContinuation.getClass(), label, KTOR_HANDLER_CLASSES);
        recordEntry(state, label, currentContinuation, currentEntry, addThreadTime);
    }

    /**
     * Records a resume of the continuation held in the "continuation" field of
     * currentContinuation, but only when next already has an entry; DepthSlot caches that field's
     * unsafe offset per caller so reflection runs once.
     */
    public void recordResume(Class continuationClass, DepthSlot depthSlot, Object currentContinuation, Object next, int label) {
        if (currentContinuation == null) return;
        if (next == null) return;
        if (!isTrackingActive()) return;
        Entry currentEntry = findContext(next);
        if (currentEntry == null) return;
        int				offset	= depthSlot.getDepth();
        if (offset == DepthSlot.UNSET_DEPTH) {
            try {
                java.lang.reflect.Field	field	= continuationClass.getDeclaredField("continuation");
                long	fieldOffset	= ReflectionUtil.objectFieldOffset2(field);
                // Both bounds are strict, so a real offset can never equal either sentinel
                // UNSET_DEPTH or MAX_DEPTH.
                if (fieldOffset > Integer.MIN_VALUE && fieldOffset < Integer.MAX_VALUE) {
                    offset = (int) fieldOffset;
                } else {
                    // MAX_DEPTH marks the field as unusable; later calls with this slot return at
                    // the check below without retrying reflection.
                    offset = DepthSlot.MAX_DEPTH;
                }
            } catch(Throwable t) {
                offset = DepthSlot.MAX_DEPTH;
            }
            depthSlot.setDepth(offset);
        }
        if (offset == DepthSlot.MAX_DEPTH) return;
        // Reads the nested continuation at the cached offset and records it as a wrapped entry
        // with state 2.
        recordEntry((byte) 2, label, ReflectionUtil.getObject2(currentContinuation, offset), currentEntry, true);
    }

    /**
     * Chooses and stores an entry for target. With an outer entry it always builds a WrappedEntry;
     * without one, addThreadTime picks between a timed entry and untimed Plain or Skipped entries,
     * for example a restricted delegate in state 1 gets a SkippedEntry.
     */
    private void recordEntry(byte state, int label, Object target, Entry currentEntry, boolean addThreadTime) {
        if (currentEntry == null) {
            if (addThreadTime) {
                if (!coroutineStarted && state == 1) {
                    suspendPending = true;
                } else {
                    boolean selected = true;
                    // createCallSiteId may return 0, in which case nothing is cached and the
                    // continuation stays without an entry.
                    int id = ThreadTrackingProbe.createCallSiteId(true, selected, false, false);
                    if (id != 0) {
                        // The label is passed as the remote site id and the skipped-state flag as
                        // the remote flag.
                        cacheContext(target, new TimedEntry(id, label, FilterStateCache.isSkippedState(state)));
                    }
                }
            } else {
                if (state != 1) {
                    cacheContext(target, new PlainEntry(label, FilterStateCache.isSkippedState(state)));
                } else {
                    cacheContext(target, new SkippedEntry(label));
                }
            }
        } else {
            // Only state 3 marks the new call site as selected.
            boolean selected			= state == 3;
            boolean addStartEndEvents	= true;
            int id = ThreadTrackingProbe.createCallSiteId(true, addStartEndEvents, selected, false);
            if (id != 0) {
                // The outer entry is passed in so timing calls on the new entry reach it.
                cacheContext(target, new WrappedEntry(id, label, FilterStateCache.isSkippedState(state), currentEntry));
            }
        }
    }

    /**
     * Must use the same storage rule as findContext, otherwise stored entries would not be found
     * again.
     */
    private static void cacheContext(Object target, Entry entry) {
        if (target instanceof ZendeNoCacheHolder) {
            ((ZendeNoCacheHolder) target).__ejt_transient_cache(entry);
        } else {
            continuation2entry.put(target, entry);
        }
    }

    /**
     * Returns false without touching the flag array when local recording is off.
     */
    private boolean markPossibleTracking() {
        if (!InstrumentationCallee.isLocalTrackableRecording()) return false;
        possibleTracking[8] = true;
        return tracking;
    }

    private boolean isTrackingActive() {
        return InstrumentationCallee.isLocalTrackableRecording() && tracking;
    }

    /**
     * Moves the shared timing baseline to now and clears both pending flags.
     */
    public void resetState() {
        startNanos = System.nanoTime();
        suspendPending = false;
        resumePending = false;
    }

    public void resumeContinuation(Object continuation) {
        enterContinuation(continuation);
    }

    public void exitContinuation() {
        finishContinuation(false, null);
    }

    public void exitContinuationWith(Object result) {
        finishContinuation(true, result);
    }

    /**
     * Undoes one enterContinuation: pops the pushed record, exits the special method if one was
     * entered, and optionally restarts or stops the entry's suspension timer from the invocation's
     * result.
     */
    public void finishContinuation(boolean processResult, Object result) {
        ThreadTrackingProbe.ThreadState threadState = threadStates.get();
        ThreadTrackingProbe.InterceptionEntry interceptionEntry = threadState.popInterception();
        // A null record is what enterContinuation pushes when tracking is off, no entry exists or
        // the entry is terminal.
        if (interceptionEntry == null) return; // enterContinuation was not successful
        long methodId = interceptionEntry.interceptionId;
        if (methodId != 0) {
            threadState.threadManager.exitInterceptionMethod(methodId, null);
        }
        if (processResult) {
            Entry entry = interceptionEntry.callSite;
            if (entry != null) {
                // A CoroutineSingletons result means the frame suspended again, so the timer
                // restarts; any other result, including null, stops it.
                boolean result1 = result != null && result.getClass().getName() == "kotlin.coroutines.intrinsics.CoroutineSingletons";
                entry.setTiming(result1);
            }
        }
    }

    /**
     * Always pushes exactly one record, null when nothing was entered, so the pop in
     * finishContinuation stays balanced with this call.
     */
    public void enterContinuation(Object continuation) {
        ThreadTrackingProbe.ThreadState threadState = threadStates.get();
        ThreadTrackingProbe.InterceptionEntry interceptionEntry = null;
        if (isTrackingActive() && continuation != null) {
            Entry entry = findContext(continuation);
            if (entry != null) {
                if (!entry.isTerminal()) {
                    // Suspended time is reported before entering the method, and recordElapsed
                    // clears the start time so the same suspension is not counted twice.
                    entry.recordElapsed(threadState.managerPointer);
                    long methodId = entry.resolveMethodId();
                    int depth = entry.kind();
                    // claimOnce is true only on the first resume of this entry.
                    threadState.threadManager.enterSpecialMethod(methodId, depth, entry.claimOnce(), true);
                    interceptionEntry = new ThreadTrackingProbe.InterceptionEntry(methodId, entry);
                }
            } else {
                // A resume of an unknown continuation only raises resumePending.
                resumePending = true;
            }
        }
        threadState.pushInterception(interceptionEntry);
    }

    private static Entry findContext(Object continuation) {
        if (continuation instanceof ZendeNoCacheHolder) {
            return (Entry) ((ZendeNoCacheHolder) continuation).__ejt_transient_cache();
        } else {
            return continuation2entry.get(continuation);
        }
    }

    public void incrementDepth() {
        threadStates.get().coroutineDepth++;
    }

    /**
     * Never lets the depth go below zero, so an extra decrement is ignored.
     */
    public void decrementDepth() {
        ThreadTrackingProbe.ThreadState threadState = threadStates.get();
        int depth = threadState.coroutineDepth;
        if (depth > 0) {
            threadState.coroutineDepth = depth - 1;
        }
    }

    /**
     * Per-continuation record: siteId names the local call site, remoteSiteId is used only when
     * remote is true, and subclasses decide timing and the kind code passed to the thread manager.
     */
    static abstract class Entry {
        final int siteId;
        private final int remoteSiteId;
        protected final boolean remote;
        /**
         * Zero means not yet resolved; a lookup that returns 0 is therefore repeated on the next
         * call.
         */
        private long cachedMethodId;
        private boolean claimed;

        public Entry(int siteId, int remoteSiteId, boolean remote) {
            this.siteId = siteId;
            this.remoteSiteId = remoteSiteId;
            this.remote = remote;
        }

        public abstract void setTiming(boolean result);

        public abstract void recordElapsed(long managerPointer);

        /**
         * Builds the call-site string from siteId and, only for remote entries, remoteSiteId, then
         * caches the looked-up method id.
         */
        public long resolveMethodId() {
            long methodId = cachedMethodId;
            if (methodId == 0) {
                String string = CallSite.getLocalString(this.siteId, this.remote ? this.remoteSiteId : 0, 0);
                methodId = ProbeHandler.getLocalCallSiteMethodId(this.siteId, string, 7);
                cachedMethodId = methodId;
            }
            return methodId;
        }

        /**
         * Returns true the first time and false on every later call.
         */
        public boolean claimOnce() {
            boolean result = !claimed;
            claimed = true;
            return result;
        }

        public abstract int kind();

        public boolean isTerminal() {
            return false;
        }
    }

    /**
     * Maps true to 7 and false to 9.
     */
    private static int selectDepthCode(boolean selected) {
        return selected ? 7 : 9;
    }

    /**
     * Entry for a continuation whose caller already had an entry; it keeps its own site id for
     * method lookup but delegates timing to the entry it wraps.
     */
    private static final class WrappedEntry extends Entry {
        private final Entry inner;

        @Override
        public int kind() {
            return remote ? 8 : 10;
        }

        public WrappedEntry(int siteId, int remoteSiteId, boolean remote, Entry inner) {
            super(siteId, remoteSiteId, remote);
            // Flattening one level is enough: any wrapped entry's inner is itself never a
            // WrappedEntry, so every chain of wraps points straight at the original non-wrapped
            // entry.
            this.inner = inner instanceof WrappedEntry ? ((WrappedEntry) inner).inner : inner;
        }

        @Override
        public void setTiming(boolean result) {
            inner.setTiming(result);
        }

        @Override
        public void recordElapsed(long managerPointer) {
            inner.recordElapsed(managerPointer);
        }
    }

    /**
     * Entry that measures how long its continuation stays suspended, started by setTiming(true)
     * and reported once by recordElapsed.
     */
    private static final class TimedEntry extends Entry {
        private long startTime;
        private long cachedMethodId2 = 0;

        public TimedEntry(int siteId, int remoteSiteId, boolean remote) {
            super(siteId, remoteSiteId, remote);
        }

        @Override
        public int kind() {
            return selectDepthCode(remote);
        }

        /**
         * Reports microseconds since startTime, for example a start of 5,000,000 ns read at
         * 7,500,000 ns reports 2500; short site ids go out directly when line-number tracking is
         * on, others through a lazily resolved method id.
         */
        @Override
        public void recordElapsed(long managerPointer) {
            long startTime = this.startTime;
            if (startTime != 0) {
                long startTime1 = CoroutineProbe.startNanos;
                // A start before the last resetState is moved up to the reset time.
                if (startTime - startTime1 < 0) startTime = startTime1;
                long elapsed = System.nanoTime() - startTime;
                int siteId = this.siteId;
                if (siteId < Short.MAX_VALUE && trackingLineNumbers) {
                    ProbeHandler.recordTrackingSuspendedTime(0, (short) siteId, elapsed / 1000, managerPointer);
                } else {
                    long methodId2 = cachedMethodId2;
                    if (methodId2 == 0) {
                        methodId2 = ProbeHandler.getTrackingSuspendedMethodId(CallSite.getLocalString(siteId, 0, 0));
                        cachedMethodId2 = methodId2;
                    }
                    ProbeHandler.recordTrackingSuspendedTime(methodId2, (short) 0, elapsed / 1000, managerPointer);
                }
                this.startTime = 0;
            }
        }

        @Override
        public void setTiming(boolean result) {
            if (result) {
                startTime = System.nanoTime();
            } else {
                startTime = 0;
            }
        }
    }

    /**
     * Untimed entry with site id 0, used when a restricted delegate is not in state 1.
     */
    private static final class PlainEntry extends Entry {
        public PlainEntry(int remoteSiteId, boolean remote) {
            super(0, remoteSiteId, remote);
        }

        @Override
        public int kind() {
            return selectDepthCode(this.remote);
        }

        @Override
        public void recordElapsed(long managerPointer) {
        }

        @Override
        public void setTiming(boolean result) {
        }
    }

    /**
     * Untimed entry whose isTerminal makes enterContinuation skip it, so no special method is
     * entered for it.
     */
    private static final class SkippedEntry extends Entry {
        public SkippedEntry(int remoteSiteId) {
            super(0, remoteSiteId, false);
        }

        @Override
        public int kind() {
            return selectDepthCode(true);
        }

        @Override
        public void recordElapsed(long managerPointer) {
        }

        @Override
        public void setTiming(boolean result) {
        }

        @Override
        public boolean isTerminal() {
            return true;
        }
    }


    /**
     * Caller-held int slot that recordResume uses to cache a field offset; UNSET_DEPTH means not
     * yet resolved and MAX_DEPTH means resolution failed.
     */
    public interface DepthSlot {
        int UNSET_DEPTH = Integer.MIN_VALUE;
        int MAX_DEPTH = Integer.MAX_VALUE;

        int getDepth();

        void setDepth(int offset);
    }

}
