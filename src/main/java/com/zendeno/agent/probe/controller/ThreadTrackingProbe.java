/*
 * Wraps tasks handed to executors, schedulers, AWT invocation events and SWT displays in tracking
 * objects that carry a call-site id, so work run on another thread can be tied back to where it
 * was submitted. Each intercepted entry method bumps a per-thread nesting depth in ThreadState,
 * and only the outermost call on a thread wraps anything; every entry must be followed by its
 * matching exit so the depth returns to zero. A static enabledTypes array, indexed by the TYPE_
 * constants, gates each kind of tracking and is rebuilt by applyTypes, which also forwards the
 * same flags to the RMI, gRPC, HTTP, EJB, thread and coroutine probes. Each tracking point marks
 * usedTypes, and writeState serializes both arrays plus a few recording flags.
 */
package com.zendeno.agent.probe.controller;

import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.RuntimeSupportHolder;
import com.zendeno.agent.ThreadLocalFactory;
import com.zendeno.agent.callee.CallableTracking;
import com.zendeno.agent.callee.RunnableTracking;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.InterceptorProbeBase;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.classloading.ProbeState;
import com.zendeno.agent.probe.wrapper.PayloadAccess;
import com.zendeno.agent.probe.grpc.GrpcProbe;
import com.zendeno.agent.probe.grpc.RmiProbe;
import com.zendeno.agent.probe.apache.http.HttpRequestProbe;
import com.zendeno.agent.probe.servlet.ServletProbe2;
import com.zendeno.agent.probe.servlet.WebServiceProbe;
import com.zendeno.agent.util.InterceptionCategory;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.JavaVersion;
import com.zendeno.agent.util.collections.primitive.StackTracker;
import com.zendeno.agent.util.collections.CacheBuilder;
import com.zendeno.agent.util.ReflectionUtil;
import com.zendeno.api.agent.TrackingOptions;

import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class ThreadTrackingProbe extends InterceptorProbeBase {
	/**
	 * Internal class name whose handle method is among the intercepted methods in
	 * getInterceptionMethods.
	 */
	public static final String VERTX_HANDLER_CLASS = "com/zendeno/agent/callee/VertxHandler";

	/**
	 * Set by install and read by the static entry points; the static enable methods return early
	 * while it is still null.
	 */
	private static volatile ThreadTrackingProbe instance;

	/**
	 * Method names shared by several interception definitions below.
	 */
	private static final String submitName = "submit";
	private static final String invokeAllName = "invokeAll";
	private static final String invokeAnyName = "invokeAny";
	private static final String scheduleName = "schedule";

	/**
	 * Each TYPE_ value is an index into enabledTypes and usedTypes; TYPE_ALIAS shares index 1 with
	 * TYPE_PLATFORM_THREAD.
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_PLATFORM_THREAD = 1;
	public static final int TYPE_PLATFORM_THREAD_ALIAS = 1;
	public static final int TYPE_EXECUTORS = 2;
	public static final int TYPE_AWT = 3;
	public static final int TYPE_SWT = 4;
	public static final int TYPE_RMI = 5;
	public static final int TYPE_REMOTE_EJB = 6;
	public static final int TYPE_HTTP = 7;
	public static final int TYPE_KOTLIN_COROUTINES = 8;
	public static final int TYPE_VIRTUAL_THREAD = 9;
	public static final int TYPE_GRPC = 10;
	/**
	 * Length of the flag arrays; applyTypes ignores any id outside 0 to TYPE_COUNT - 1.
	 */
	public static final int TYPE_COUNT = 11;

	/**
	 * Boolean.getBoolean is true only when the system property equals "true", ignoring case; when
	 * true, applyTypes keeps skipVirtualThreads false even with virtual-thread tracking on.
	 */
	private static final boolean unconditionalThreadPerTaskTracking = Boolean.getBoolean(
			"zendeno.unconditionalThreadPerTaskTracking");

	/**
	 * Collaborating probes that receive their enabled flag, the shared usedTypes array and their
	 * type index from applyTypes.
	 */
	private final RmiProbe rmiTracker;
	private final WebServiceProbe httpClientTracker;
	private final HttpRequestProbe httpServerTracker;
	private final ServletProbe2 httpContextTracker;
	private final RemoteProbe ejbTracker;

	private final ThreadProbe platformThreadTracker;
	private final NewThreadProbe virtualThreadTracker;
	private final GrpcProbe grpcTracker;
	private final CoroutineProbe kotlinTracker;
	// call sites recorded when an AWT invocation event is created, consumed when it is dispatched
	private static final Map<Object, Integer> pendingCallSites = new CacheBuilder().weakKeys().buildMap();
	/**
	 * Per-thread nesting and interception state; each thread gets its own ThreadState from the
	 * initializer built in the constructor.
	 */
	private final ThreadLocal<ThreadState> threadState;

	/**
	 * Shared by all threads and also used as the lock in applyTypes and setConfiguration.
	 */
	private static final boolean[] enabledTypes = new boolean[TYPE_COUNT];
	/**
	 * Set once applyTypes accepts a configuration, letting setConfiguration keep an explicitly
	 * applied type set.
	 */
	private boolean configured = false;
	private boolean extendedTracking = false;

	/**
	 * Clears the skipped-tracking flag and the coroutine probe's state between recordings; needs
	 * install to have run first.
	 */
	public static void resetRecording() {
		instance.skippedTracking = false;
		instance.kotlinTracker.resetState();
	}

	/**
	 * Reads two private static fields of java.lang.VirtualThread by reflection so the guarded
	 * track methods can recognise those objects by identity and leave their tasks unwrapped. Below
	 * Java 19, or if a lookup fails, the field stays null.
	 */
	public static class VirtualThreadFields {

		private static final Object unparker;
		private static final Object defaultScheduler;

		static {
			Object localUnparker = null;
			Object localDefaultScheduler = null;
			if (JavaVersion.JAVA_MAJOR_VERSION >= 19) {
				try {
					Field unparkerField = Class.forName("java.lang.VirtualThread").getDeclaredField("UNPARKER");
					ReflectionUtil.makeAccessible(unparkerField);
					localUnparker = unparkerField.get(null);
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
				try {
					Field defaultSchedulerField = Class.forName("java.lang.VirtualThread").getDeclaredField(
							"DEFAULT_SCHEDULER");
					ReflectionUtil.makeAccessible(defaultSchedulerField);
					localDefaultScheduler = defaultSchedulerField.get(null);
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
			}
			unparker = localUnparker;
			defaultScheduler = localDefaultScheduler;
		}
	}

	/**
	 * Per-thread bookkeeping; one instance exists for each thread through the threadState thread
	 * local.
	 */
	static class ThreadState {
		/**
		 * Number of intercepted submit-style calls currently open on this thread; wrapping happens
		 * only at the 0 to 1 step.
		 */
		int nestingDepth;
		public int exitCount;
		/**
		 * A positive value makes isExcluded skip executor tracking while coroutine tracking is
		 * enabled.
		 */
		public int coroutineDepth;

		ZendeNoThreadManager threadManager;
		/**
		 * Copied once from the thread manager at construction.
		 */
		long managerPointer;
		/**
		 * Stack of open interceptions; null entries are pushed on purpose so each exit pops
		 * exactly one element.
		 */
		ArrayList<InterceptionEntry> interceptions;
		/**
		 * Saved nesting depths, pushed by saveDepth and popped by restoreDepth.
		 */
		StackTracker depthStack;

		ThreadState() {
			this.threadManager = ZendeNoThreadManager.getZendeNoThreadManager();
			this.managerPointer = threadManager.threadManagerPointer;
			this.interceptions = new ArrayList<InterceptionEntry>(2);
			this.depthStack = new StackTracker(5);
		}

		public void pushInterception(InterceptionEntry entry) {
			interceptions.add(entry);
		}

		/**
		 * Returns null when the stack is empty, which exitInterception treats as nothing to exit.
		 */
		public InterceptionEntry popInterception() {
			int count = interceptions.size();
			if (count == 0) {
				return null;
			}
			return interceptions.remove(count - 1);
		}

		/**
		 * True only when the depth was zero: depth 0 returns true and becomes 1, while a nested
		 * call then sees 1, returns false and becomes 2.
		 */
		public boolean enterDepth() {
			return nestingDepth++ == 0;
		}

		/**
		 * Clamped at zero, so an unmatched exit cannot drive the depth negative.
		 */
		public void leaveDepth() {
			if (nestingDepth > 0) {
				nestingDepth--;
			}
		}

		/**
		 * Pushes the current depth and resets it to zero, so task code running inside an
		 * interception scope counts as outermost again.
		 */
		public void saveDepth() {
			depthStack.add(nestingDepth);
			nestingDepth = 0;
		}

		/**
		 * No-op when nothing was saved.
		 */
		public void restoreDepth() {
			if (depthStack.size() > 0) {
				nestingDepth = depthStack.pop();
			}
		}
	}

	/** Probe types that were hit while recording. */
	private static final boolean[] usedTypes = new boolean[ThreadTrackingProbe.TYPE_COUNT];
	/**
	 * Set whenever createCallSiteId returns 0 during tracking; written by writeState and cleared
	 * by resetRecording.
	 */
	private boolean skippedTracking;
	/**
	 * Computed in applyTypes; only the Checked and Nested variants, which pass checkVirtualThreads
	 * as true, return the task unwrapped when it is set.
	 */
	private boolean skipVirtualThreads;

	/**
	 * Creates the singleton and publishes it through the volatile field; a second call replaces
	 * the earlier instance.
	 */
	public static ThreadTrackingProbe install(RmiProbe rmiProbe, GrpcProbe grpcProbe,
			WebServiceProbe httpClientProbe,
			HttpRequestProbe httpServerProbe, ServletProbe2 httpProbe, RemoteProbe ejbProbe,
			ThreadProbe platformThreadProbe,
			NewThreadProbe virtualThreadProbe) {
		instance = new ThreadTrackingProbe(rmiProbe, grpcProbe, httpClientProbe, httpServerProbe, httpProbe,
				ejbProbe, platformThreadProbe, virtualThreadProbe);
		return instance;
	}

	private ThreadTrackingProbe(RmiProbe rmiTracker, GrpcProbe grpcTracker, WebServiceProbe httpClientTracker,
			HttpRequestProbe httpServerTracker,
			ServletProbe2 httpContextTracker, RemoteProbe ejbTracker,
			ThreadProbe platformThreadTracker,
			NewThreadProbe virtualThreadTracker) {
		super(true);
		this.rmiTracker = rmiTracker;
		this.grpcTracker = grpcTracker;
		this.httpClientTracker = httpClientTracker;
		this.httpServerTracker = httpServerTracker;
		this.httpContextTracker = httpContextTracker;
		this.ejbTracker = ejbTracker;
		this.platformThreadTracker = platformThreadTracker;
		this.virtualThreadTracker = virtualThreadTracker;

		// The initializer supplies a fresh ThreadState for each thread.
		threadState = RuntimeSupportHolder.getInstance().createThreadLocal(new ThreadLocalFactory.ThreadLocalInitializer() {

			public ThreadState createValue() {
				return new ThreadState();
			}

			public Object initialValue() {
				return createValue();
			}
		});

		// The coroutine probe gets the same thread local and usedTypes array, so it shares this
		// per-thread state and the usage flags.
		this.kotlinTracker = new CoroutineProbe(threadState, usedTypes);
	}

	public CoroutineProbe getTracker() {
		return kotlinTracker;
	}

	/**
	 * Asks ProbeHandler for an id tied to the current thread's manager, always passing false as
	 * the third flag; a result of 0 means no id was issued.
	 */
	static int createCallSiteId(boolean isNonNative, boolean isExtended, boolean isRoot, boolean isTimingOnly) {
		return ProbeHandler.getCallSiteId(ZendeNoThreadManager.getZendeNoThreadManager().threadManagerPointer,
				isNonNative, false, isExtended, isRoot, isTimingOnly);
	}

	/**
	 * Unlike recordAndCheck, it does not mark the type as used.
	 */
	private boolean isEnabled(int probeType) {
		return InstrumentationCallee.isLocalTrackableRecording() && enabledTypes[probeType];
	}

	/**
	 * Marks the type as used whenever recording is local, even if that type is disabled, so
	 * usedTypes records every hit no matter how the types are configured.
	 */
	private boolean recordAndCheck(int probeType) {
		boolean localRecording = InstrumentationCallee.isLocalTrackableRecording();
		if (localRecording) {
			usedTypes[probeType] = true;
			return enabledTypes[probeType];
		}
		return false;
	}

	/**
	 * Pops this thread's top interception and, if it is non-null, tells the thread manager it has
	 * ended; the state is returned so callers can restore the depth as well.
	 */
	private ThreadState exitInterception() {
		ThreadState state = threadState.get();
		InterceptionEntry entry = state.popInterception();
		if (entry != null) {
			state.threadManager.exitInterceptionMethod(entry.interceptionId, null);
		}
		return state;
	}

	public Object trackCollection(Object self, Collection argsInput) {
		return trackCollectionInternal(self, argsInput, false);
	}

	/**
	 * Returns a new list in the same order with every Callable wrapped under one shared call-site
	 * id and every other element kept as is. For example, [c1, r, c2] becomes [wrap(c1), r,
	 * wrap(c2)]. The extended flag is always false here, unlike the single-task path.
	 */
	private Collection trackCollectionInternal(Object self, Collection argsInput, boolean checkVirtualThreads) {
		ThreadState state = threadState.get();
		// enterDepth runs first, so the depth rises even on an early return, and the matching exit
		// method must still be called.
		if (!state.enterDepth() || !recordAndCheck(TYPE_EXECUTORS)) {
			return argsInput;
		}
		// Null or empty input, excluded receivers and the virtual-thread skip all return the
		// original collection.
		if (isExcluded(state, self) || argsInput == null || argsInput.isEmpty() || (checkVirtualThreads
				&& skipVirtualThreads)) {
			return argsInput;
		}
		int callSiteId = createCallSiteId(true, false, false, true);
		// No call-site id: the input is returned and the skip is recorded for writeState.
		if (callSiteId == 0) {
			skippedTracking = true;
			return argsInput;
		}
		List args = new ArrayList(argsInput.size());
		Iterator it = argsInput.iterator();
		while (it.hasNext()) {
			Object value = it.next();
			if (!(value instanceof Callable)) {
				args.add(value);
				continue;
			}
			args.add(new CallableTracking((Callable) value, callSiteId, this, TYPE_EXECUTORS));
		}
		return args;
	}

	// tasks submitted inside tracked coroutines and Oracle UCP pools are not tracked
	private boolean isExcluded(ThreadState state, Object self) {
		// The receiver test uses the runtime class name, so any class whose name has that prefix
		// is excluded.
		return (state.coroutineDepth > 0 && enabledTypes[TYPE_KOTLIN_COROUTINES])
				|| (self != null && self.getClass().getName().startsWith("oracle.ucp"));
	}

	/**
	 * Each exit method only lowers this thread's depth; the different names only mark which entry
	 * they close.
	 */
	public void exitExecute() {
		ThreadState state = threadState.get();
		state.leaveDepth();
	}

	public Object trackCollectionChecked(Object self, Collection argsInput) {
		return trackCollectionInternal(self, argsInput, true);
	}

	public void exitSubmit() {
		ThreadState state = threadState.get();
		state.leaveDepth();
	}

	public Object trackCallable(Object self, Object arg) {
		return trackCallableInternal(self, arg, false);
	}

	/**
	 * Already wrapped tasks pass through so a task is never wrapped twice; a non-null arg is cast
	 * to Callable.
	 */
	private Object trackCallableInternal(Object self, Object arg, boolean checkVirtualThreads) {
		ThreadState state = threadState.get();
		if (!state.enterDepth() || !recordAndCheck(TYPE_EXECUTORS)) {
			return arg;
		}
		if (isExcluded(state, self) || arg == null || arg instanceof CallableTracking || (checkVirtualThreads
				&& skipVirtualThreads)) {
			return arg;
		}
		// The extended flag follows the last value passed to applyTypes.
		int callSiteId = createCallSiteId(true, extendedTracking, false, true);
		if (callSiteId == 0) {
			skippedTracking = true;
			return arg;
		}
		return new CallableTracking((Callable) arg, callSiteId, this, TYPE_EXECUTORS);
	}

	public void exitInvokeAll() {
		ThreadState state = threadState.get();
		state.leaveDepth();
	}

	public Object trackCallableNested(Object self, Object arg) {
		return trackCallableInternal(self, arg, true);
	}

	public void exitInvokeAny() {
		ThreadState state = threadState.get();
		state.leaveDepth();
	}

	/**
	 * Tasks handed to the VirtualThread unparker bypass tracking and enterDepth entirely, so
	 * exitGuarded must apply the same test to keep the depth balanced.
	 */
	public Object trackCallableGuarded(Object self, Object arg) {
		if (self != VirtualThreadFields.unparker) {
			return trackCallable(self, arg);
		}
		return arg;
	}

	/**
	 * Mirrors the test in trackCallableGuarded so depth is lowered only when it was raised.
	 */
	public void exitGuarded(Object self) {
		if (self != VirtualThreadFields.unparker) {
			exitInvokeAll();
		}
	}

	/**
	 * Passes the receiver on so isExcluded can test it.
	 */
	public Object trackRunnable(Object self, Object arg) {
		return trackRunnableImpl(arg, self, TYPE_EXECUTORS, extendedTracking, false);
	}

	public void exitSchedule() {
		exitExecute();
	}

	public Object trackRunnableNested(Object self, Object arg) {
		return trackRunnableImpl(arg, self, TYPE_EXECUTORS, extendedTracking, true);
	}

	public void exitRunnable() {
		ThreadState state = threadState.get();
		state.leaveDepth();
	}

	/**
	 * Tasks given to the VirtualThread default scheduler are left unwrapped, and the depth is not
	 * touched.
	 */
	public Object trackRunnableGuarded(Object self, Object arg) {
		if (self != VirtualThreadFields.defaultScheduler) {
			return trackRunnableImpl(arg, self, TYPE_EXECUTORS, extendedTracking, false);
		}
		return arg;
	}

	/**
	 * Same identity test as trackRunnableGuarded, keeping enter and exit paired.
	 */
	public void exitRunnableGuarded(Object self) {
		if (self != VirtualThreadFields.defaultScheduler) {
			exitExecute();
		}
	}

	/**
	 * Same pattern as trackCallableGuarded, but for Runnables.
	 */
	public Object trackRunnableChecked(Object self, Object arg) {
		if (self != VirtualThreadFields.unparker) {
			return trackRunnable(self, arg);
		}
		return arg;
	}

	public void exitRunnableChecked(Object self) {
		if (self != VirtualThreadFields.unparker) {
			exitSchedule();
		}
	}

	/**
	 * Called when an AWT invocation event is created: records the call-site id keyed by the event
	 * object, to be consumed at dispatch. This path never touches the nesting depth.
	 */
	public void recordCallSite(Object self) {
		if (recordAndCheck(TYPE_AWT)) {
			int callSiteId = createCallSiteId(true, false, false, true);
			if (callSiteId != 0) {
				pendingCallSites.put(self, callSiteId);
			} else {
				skippedTracking = true;
			}
		}
	}

	/**
	 * Removes the id, so each recorded call site is replayed at most once. An entry is pushed even
	 * when null so exitCurrentInterception always pops exactly one. It uses isEnabled, so dispatch
	 * does not mark AWT as used.
	 */
	public void resumeCallSite(Object self) {
		ThreadState state = threadState.get();
		InterceptionEntry entry = null;
		if (self != null && isEnabled(TYPE_AWT)) {
			Integer callSiteId = pendingCallSites.remove(self);
			if (callSiteId != null) {
				long interceptionId = state.threadManager.enterInterceptionMethod(callSiteId,
						CallSite.getLocalString(callSiteId, 0, 0), 3, false);
				entry = new InterceptionEntry(interceptionId);
			}
		}
		state.pushInterception(entry);
	}

	public void exitCurrentInterception() {
		exitInterception();
	}

	/**
	 * SWT tasks have no receiver, so the executor exclusions never apply, and the extended flag is
	 * always false.
	 */
	public Object trackTaskStart(Object runnable) {
		return trackRunnableImpl(runnable, null, TYPE_SWT, false, false);
	}

	public void exitTask() {
		ThreadState state = threadState.get();
		state.leaveDepth();
	}

	/**
	 * Only saves while recording is local; restoreThreadState checks recording again on its own.
	 */
	public void saveThreadState() {
		if (InstrumentationCallee.isLocalTrackableRecording()) {
			ThreadState state = threadState.get();
			state.saveDepth();
		}
	}

	public void restoreThreadState() {
		if (InstrumentationCallee.isLocalTrackableRecording()) {
			ThreadState state = threadState.get();
			state.restoreDepth();
		}
	}

	/**
	 * Closes a scope opened by beginInterception or recordProbeType: pops the interception and
	 * restores the depth saved there.
	 */
	public void exitInterceptionScope() {
		exitAndRestore();
	}

	/**
	 * Lets the accessor produce the tracked object for the given call-site id; objects that
	 * already implement PayloadAccess and null targets are returned unchanged. Nesting depth is
	 * not used here.
	 */
	public Object trackProbeObject(IndexedAccessor indexProvider, Object target) {
		if (recordAndCheck(TYPE_EXECUTORS) && target != null && !(target instanceof PayloadAccess)) {
			int callSiteId = createCallSiteId(true, extendedTracking, false, true);
			if (callSiteId != 0) {
				return indexProvider.getValueAt(target, callSiteId);
			}
			skippedTracking = true;
		}
		return target;
	}

	/**
	 * The receiver must implement PayloadAccess; the type it reports is used as the call-site id
	 * of the interception opened here.
	 */
	public void recordProbeType(Object self) {
		PayloadAccess payloadAccess = (PayloadAccess) self;
		beginInterception(payloadAccess.__ejt_getType(), TYPE_EXECUTORS);
	}

	/**
	 * Pops the interception before restoring the depth, undoing beginInterception's push and save.
	 */
	public void exitAndRestore() {
		ThreadState state = exitInterception();
		state.restoreDepth();
	}

	/**
	 * Holds the id returned by enterInterceptionMethod so the matching exit can close it; entries
	 * created in this class carry no coroutine call site.
	 */
	static class InterceptionEntry {
		final long interceptionId;
		final CoroutineProbe.Entry callSite;

		InterceptionEntry(long interceptionId, CoroutineProbe.Entry callSite) {
			this.interceptionId = interceptionId;
			this.callSite = callSite;
		}

		private InterceptionEntry(long interceptionId) {
			this.interceptionId = interceptionId;
			this.callSite = null;
		}
	}

	/**
	 * Checks run in order: depth and recording, then null or already wrapped tasks, then executor
	 * exclusions (only for TYPE_EXECUTORS), then the virtual-thread skip, then id creation. The
	 * config argument becomes the extended flag of the call-site id.
	 */
	private Object trackRunnableImpl(Object arg, Object self, int probeType, boolean config, boolean checkVirtualThreads) {
		ThreadState state = threadState.get();
		if (!state.enterDepth() || !recordAndCheck(probeType)) {
			return arg;
		}
		if (arg == null || arg instanceof RunnableTracking) {
			return arg;
		}
		if (probeType == TYPE_EXECUTORS && isExcluded(state, self)) {
			return arg;
		}
		if (checkVirtualThreads && skipVirtualThreads) {
			return arg;
		}
		int callSiteId = createCallSiteId(true, config, false, true);
		if (callSiteId == 0) {
			skippedTracking = true;
			return arg;
		}
		return new RunnableTracking((Runnable) arg, callSiteId, this, probeType);
	}

	/**
	 * A name of 0 or a disabled type still pushes a null entry, and the depth is always saved, so
	 * exitAndRestore must follow to undo both.
	 */
	public void beginInterception(int name, int probeType) {
		ThreadState state = threadState.get();
		InterceptionEntry entry = null;
		if (isEnabled(probeType) && name != 0) {
			long interceptionId = state.threadManager.enterInterceptionMethod(name, CallSite.getLocalString(name, 0, 0),
					3, false);
			entry = new InterceptionEntry(interceptionId);
		}
		state.pushInterception(entry);
		state.saveDepth();
	}

	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		// Flag words are combined with bitwise OR, so interfaceFlags contains every bit of
		// scheduledFlags, which contains every bit of jcaFlags.
		long jcaFlags = 34359763200L;
		long scheduledFlags = 0x10L | jcaFlags;
		long interfaceFlags = scheduledFlags | 0x80000L;
		// The enter parameter index and filter index point at the task argument of each method: 0
		// for most, 1 for SWT timerExec and the first two Vert.x scheduleTimeout forms, and 5 for
		// the third. ForkJoinPool, ThreadPerTaskExecutor and ScheduledThreadPoolExecutor have
		// their own definitions with separate target method names.
		return new InterceptionDefinition[]{
				new InterceptionDefinition(
						"java/util/concurrent/Executor|-java.util.concurrent.ForkJoinPool,-java.util.concurrent.ThreadPerTaskExecutor",
						"execute", "(Ljava/lang/Runnable;)V",
						interfaceFlags)
						.setTargetMethodName("executorRunnable")
						.setEnterParameterIndices(new int[]{0})
						.setFilterIndex(0),
				new InterceptionDefinition("java/util/concurrent/ForkJoinPool", "execute",
						"(Ljava/lang/Runnable;)V", jcaFlags | 0x10000L)
						.setTargetMethodName("forkJoinRunnable")
						.setEnterParameterIndices(new int[]{0})
						.setFilterIndex(0),
				new InterceptionDefinition("java/util/concurrent/ThreadPerTaskExecutor", "execute",
						"(Ljava/lang/Runnable;)V", jcaFlags)
						.setTargetMethodName("tptExecutorRunnable")
						.setEnterParameterIndices(new int[]{0})
						.setFilterIndex(0),
				new InterceptionDefinition(
						"java/util/concurrent/ExecutorService|-java.util.concurrent.ThreadPerTaskExecutor",
						submitName, "(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;",
						interfaceFlags)
						.setTargetMethodName("executorCallable")
						.setEnterParameterIndices(new int[]{0})
						.setFilterIndex(0),
				new InterceptionDefinition(
						"java/util/concurrent/ExecutorService|-java.util.concurrent.ThreadPerTaskExecutor",
						submitName,
						"(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/Future;",
						interfaceFlags)
						.setTargetMethodName("executorRunnable")
						.setEnterParameterIndices(new int[]{0})
						.setFilterIndex(0),
				new InterceptionDefinition(
						"java/util/concurrent/ExecutorService|-java.util.concurrent.ThreadPerTaskExecutor",
						submitName, "(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;",
						interfaceFlags)
						.setTargetMethodName("executorRunnable")
						.setEnterParameterIndices(new int[]{0})
						.setFilterIndex(0),
				new InterceptionDefinition(
						"java/util/concurrent/ExecutorService|-java.util.concurrent.ThreadPerTaskExecutor",
						invokeAllName, "(Ljava/util/Collection;)Ljava/util/List;",
						interfaceFlags)
						.setTargetMethodName("invokeMany")
						.setEnterParameterIndices(new int[]{0})
						.setFilterIndex(0),
				new InterceptionDefinition(
						"java/util/concurrent/ExecutorService|-java.util.concurrent.ThreadPerTaskExecutor",
						invokeAllName,
						"(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)Ljava/util/List;",
						interfaceFlags)
						.setTargetMethodName("invokeMany")
						.setEnterParameterIndices(new int[]{0})
						.setFilterIndex(0),
				new InterceptionDefinition(
						"java/util/concurrent/ExecutorService|-java.util.concurrent.ThreadPerTaskExecutor",
						invokeAnyName, "(Ljava/util/Collection;)Ljava/lang/Object;",
						interfaceFlags)
						.setTargetMethodName("invokeMany")
						.setEnterParameterIndices(new int[]{0})
						.setFilterIndex(0),
				new InterceptionDefinition(
						"java/util/concurrent/ExecutorService|-java.util.concurrent.ThreadPerTaskExecutor",
						invokeAnyName,
						"(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)Ljava/lang/Object;",
						interfaceFlags)
						.setTargetMethodName("invokeMany")
						.setEnterParameterIndices(new int[]{0})
						.setFilterIndex(0),
				new InterceptionDefinition("java/util/concurrent/ThreadPerTaskExecutor", submitName,
						"(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;", jcaFlags)
						.setTargetMethodName("tptExecutorCallable")
						.setEnterParameterIndices(new int[]{0})
						.setFilterIndex(0),
				new InterceptionDefinition("java/util/concurrent/ThreadPerTaskExecutor", submitName,
						"(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/Future;", jcaFlags)
						.setTargetMethodName("tptExecutorRunnable")
						.setEnterParameterIndices(new int[]{0})
						.setFilterIndex(0),
				new InterceptionDefinition("java/util/concurrent/ThreadPerTaskExecutor", submitName,
						"(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;", jcaFlags)
						.setTargetMethodName("tptExecutorRunnable")
						.setEnterParameterIndices(new int[]{0})
						.setFilterIndex(0),
				new InterceptionDefinition("java/util/concurrent/ThreadPerTaskExecutor", invokeAllName,
						"(Ljava/util/Collection;)Ljava/util/List;", jcaFlags)
						.setTargetMethodName("tptInvokeMany")
						.setEnterParameterIndices(new int[]{0})
						.setFilterIndex(0),
				new InterceptionDefinition("java/util/concurrent/ThreadPerTaskExecutor", invokeAllName,
						"(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)Ljava/util/List;",
						jcaFlags)
						.setTargetMethodName("tptInvokeMany")
						.setEnterParameterIndices(new int[]{0})
						.setFilterIndex(0),
				new InterceptionDefinition("java/util/concurrent/ThreadPerTaskExecutor", invokeAnyName,
						"(Ljava/util/Collection;)Ljava/lang/Object;", jcaFlags)
						.setTargetMethodName("tptInvokeMany")
						.setEnterParameterIndices(new int[]{0})
						.setFilterIndex(0),
				new InterceptionDefinition("java/util/concurrent/ThreadPerTaskExecutor", invokeAnyName,
						"(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)Ljava/lang/Object;",
						jcaFlags)
						.setTargetMethodName("tptInvokeMany")
						.setEnterParameterIndices(new int[]{0})
						.setFilterIndex(0),
				new InterceptionDefinition(
						"java/util/concurrent/ScheduledExecutorService|-java.util.concurrent.ScheduledThreadPoolExecutor",
						scheduleName,
						"(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;",
						interfaceFlags)
						.setTargetMethodName("executorRunnable")
						.setEnterParameterIndices(new int[]{0})
						.setFilterIndex(0),
				new InterceptionDefinition(
						"java/util/concurrent/ScheduledExecutorService|-java.util.concurrent.ScheduledThreadPoolExecutor",
						scheduleName,
						"(Ljava/util/concurrent/Callable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;",
						interfaceFlags)
						.setTargetMethodName("executorCallable")
						.setEnterParameterIndices(new int[]{0})
						.setFilterIndex(0),
				new InterceptionDefinition("java/util/concurrent/ScheduledThreadPoolExecutor",
						scheduleName,
						"(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;",
						jcaFlags | 0x10000L)
						.setTargetMethodName("scheduledThreadPoolExecutorRunnable")
						.setEnterParameterIndices(new int[]{0})
						.setFilterIndex(0),
				new InterceptionDefinition("java/util/concurrent/ScheduledThreadPoolExecutor",
						scheduleName,
						"(Ljava/util/concurrent/Callable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;",
						jcaFlags | 0x10000L)
						.setTargetMethodName("scheduledThreadPoolExecutorCallable")
						.setEnterParameterIndices(new int[]{0})
						.setFilterIndex(0),
				new InterceptionDefinition("java/util/concurrent/ScheduledExecutorService",
						"scheduleAtFixedRate",
						"(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;",
						scheduledFlags)
						.setTargetMethodName("executorRunnable")
						.setEnterParameterIndices(new int[]{0})
						.setFilterIndex(0),
				new InterceptionDefinition("java/util/concurrent/ScheduledExecutorService",
						"scheduleWithFixedDelay",
						"(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;",
						scheduledFlags)
						.setTargetMethodName("executorRunnable")
						.setEnterParameterIndices(new int[]{0})
						.setFilterIndex(0),
				// Vert.x
				new InterceptionDefinition("io/vertx/core/impl/TaskQueue", "execute",
						"(Ljava/lang/Runnable;Ljava/util/concurrent/Executor;)V", jcaFlags)
						.setTargetMethodName("executorRunnable")
						.setEnterParameterIndices(new int[]{0})
						.setFilterIndex(0),
				new InterceptionDefinition("io/vertx/core/impl/VertxImpl", "scheduleTimeout",
						"(Lio/vertx/core/impl/ContextImpl;Lio/vertx/core/Handler;JZ)J",
						14592L)
						.setTargetMethodName("vertxSchedule")
						.setEnterParameterIndices(new int[]{1})
						.setFilterIndex(1)
						.setFilter(InterceptionCategory.VERTX),
				new InterceptionDefinition("io/vertx/core/impl/VertxImpl", "scheduleTimeout",
						"(Lio/vertx/core/impl/ContextInternal;Lio/vertx/core/Handler;JZ)J",
						14592L)
						.setTargetMethodName("vertxSchedule")
						.setEnterParameterIndices(new int[]{1})
						.setFilterIndex(1)
						.setFilter(InterceptionCategory.VERTX),
				new InterceptionDefinition("io/vertx/core/impl/VertxImpl", "scheduleTimeout",
						"(Lio/vertx/core/impl/ContextInternal;ZJLjava/util/concurrent/TimeUnit;ZLio/vertx/core/Handler;)J",
						14592L)
						.setTargetMethodName("vertxSchedule")
						.setEnterParameterIndices(new int[]{5})
						.setFilterIndex(5)
						.setFilter(InterceptionCategory.VERTX),
				new InterceptionDefinition(VERTX_HANDLER_CLASS, "handle", "(Ljava/lang/Object;)V",
						jcaFlags)
						.setTargetMethodName("vertxHandle"),
				new InterceptionDefinition("java/util/concurrent/CompletableFuture$", "run", "()V",
						1073766400L)
						.setTargetMethodName("completableRun"),
				new InterceptionDefinition("java/awt/event/InvocationEvent", "<init>",
						"(Ljava/lang/Object;ILjava/lang/Runnable;Ljava/lang/Object;Ljava/lang/Runnable;Z)V",
						70656L)
						.setTargetMethodName("initInvocationEvent"),
				new InterceptionDefinition("java/awt/event/InvocationEvent", "dispatch", "()V",
						34359754752L)
						.setTargetMethodName("dispatchInvocationEvent"),
				new InterceptionDefinition("org/eclipse/swt/widgets/Display", "asyncExec",
						"(Ljava/lang/Runnable;)V", 16384L)
						.setTargetMethodName("displayExec")
						.setEnterParameterIndices(new int[]{0})
						.setFilterIndex(0),
				new InterceptionDefinition("org/eclipse/swt/widgets/Display", "syncExec",
						"(Ljava/lang/Runnable;)V", 16384L)
						.setTargetMethodName("displayExec")
						.setEnterParameterIndices(new int[]{0})
						.setFilterIndex(0),
				new InterceptionDefinition("org/eclipse/swt/widgets/Display", "timerExec",
						"(ILjava/lang/Runnable;)V", 16384L)
						.setTargetMethodName("displayExec")
						.setEnterParameterIndices(new int[]{1})
						.setFilterIndex(1),
		};
	}

	/**
	 * Turns each option into its TYPE_ id and replaces the enabled set, keeping the current
	 * coroutine-started and extended-tracking values; nothing happens before install or with null
	 * options.
	 */
	public static void enableFromOptions(TrackingOptions options) {
		if (options == null || instance == null) {
			return;
		}

		List<Integer> typeList = new ArrayList<Integer>();
		if (options.isPlatformThread()) {
			typeList.add(TYPE_PLATFORM_THREAD);
		}
		if (options.isVirtualThread()) {
			typeList.add(TYPE_VIRTUAL_THREAD);
		}
		if (options.isGrpc()) {
			typeList.add(TYPE_GRPC);
		}
		if (options.isExecutors()) {
			typeList.add(TYPE_EXECUTORS);
		}
		if (options.isAwt()) {
			typeList.add(TYPE_AWT);
		}
		if (options.isSwt()) {
			typeList.add(TYPE_SWT);
		}
		if (options.isRmi()) {
			typeList.add(TYPE_RMI);
		}
		if (options.isRemoteEjb()) {
			typeList.add(TYPE_REMOTE_EJB);
		}
		if (options.isHttp()) {
			typeList.add(TYPE_HTTP);
		}
		if (options.isKotlinCoroutines()) {
			typeList.add(TYPE_KOTLIN_COROUTINES);
		}

		instance.applyTypes(typeList, true, instance.kotlinTracker.coroutineStarted, instance.extendedTracking);
	}

	/**
	 * Replaces the enabled set with the given ids and keeps the current coroutine and extended
	 * flags.
	 */
	public static void enableTypes(List<Integer> typeList) {
		if (typeList == null || instance == null) {
			return;
		}

		instance.applyTypes(typeList, true, instance.kotlinTracker.coroutineStarted, instance.extendedTracking);
	}

	/**
	 * Like enableTypes, but also sets the coroutine-started and extended-tracking flags.
	 */
	public static void enableTypesWith(List<Integer> typeList, boolean coroutineStarted, boolean extendedTracking) {
		if (typeList == null || instance == null) {
			return;
		}

		instance.applyTypes(typeList, true, coroutineStarted, extendedTracking);
	}

	/**
	 * With config true the set is applied only while the probe is enabled; the config false path
	 * used for disabling always applies. The set is replaced, not merged. For example, [2, 9, 42]
	 * turns on executors and virtual threads and ignores 42, and skipVirtualThreads becomes true
	 * unless the system property is set.
	 */
	private void applyTypes(List<Integer> typeList, boolean config, boolean coroutineStarted, boolean extendedTracking) {
		synchronized (enabledTypes) {
			if (!config || enabled) {
				configured = true;

				Arrays.fill(enabledTypes, false);
				for (Integer type : typeList) {
					if (type < 0 || type >= enabledTypes.length) {
						continue;
					}
					enabledTypes[type] = true;
				}

				// While virtual-thread tracking is on, the Checked and Nested executor variants
				// skip wrapping.
				skipVirtualThreads = !unconditionalThreadPerTaskTracking && enabledTypes[TYPE_VIRTUAL_THREAD];
				rmiTracker.tracking(enabledTypes[TYPE_RMI], usedTypes, TYPE_RMI);
				grpcTracker.tracking(enabledTypes[TYPE_GRPC], usedTypes, TYPE_GRPC);
				// The single HTTP flag drives all three HTTP-related probes.
				httpServerTracker.tracking(enabledTypes[TYPE_HTTP], usedTypes, TYPE_HTTP);
				httpClientTracker.tracking(enabledTypes[TYPE_HTTP], usedTypes, TYPE_HTTP);
				httpContextTracker.tracking(enabledTypes[TYPE_HTTP], usedTypes, TYPE_HTTP);
				ejbTracker.tracking(enabledTypes[TYPE_REMOTE_EJB], usedTypes, TYPE_REMOTE_EJB);

				platformThreadTracker.tracking(enabledTypes[TYPE_PLATFORM_THREAD], usedTypes, TYPE_PLATFORM_THREAD);
				virtualThreadTracker.tracking(enabledTypes[TYPE_VIRTUAL_THREAD], usedTypes, TYPE_VIRTUAL_THREAD);

				kotlinTracker.tracking(enabledTypes[TYPE_KOTLIN_COROUTINES], usedTypes, TYPE_KOTLIN_COROUTINES);
				kotlinTracker.coroutineStarted = coroutineStarted;
				this.extendedTracking = extendedTracking;
			}
		}
	}

	/**
	 * DISABLED clears every type. A configuration already applied explicitly is kept when config
	 * is true. Otherwise a FilterConfig supplies the ids. Java monitors are reentrant, so the
	 * nested lock taken in applyTypes does not block.
	 */
	@Override
	public void setConfiguration(ProbeConfiguration probeConfig, ProbeState probeState, boolean config) {
		super.setConfiguration(probeConfig, probeState, config);
		synchronized (enabledTypes) {
			if (probeState == ProbeState.DISABLED) {
				applyTypes(Collections.<Integer>emptyList(), false, false, false);
			} else if (config && configured) {
				// nothing to do here
			} else if (probeConfig instanceof FilterConfig) {
				FilterConfig filterConfig = (FilterConfig) probeConfig;
				// The Kotlin filter flag becomes coroutineStarted and the executor filter flag
				// becomes extendedTracking.
				enableTypesWith(filterConfig.getIds(), filterConfig.isKotlinFiltered(),
						filterConfig.isExecutorFiltered());
			}
		}
	}

	/**
	 * Writes the enabled flags, then the used flags, then five booleans in fixed order, which a
	 * reader must follow. The last one is true only when a resume is pending and no suspend is.
	 */
	public  static void writeState(DataOutput out) throws IOException {
		writeFlags(out, enabledTypes);
		writeFlags(out, usedTypes);
		out.writeBoolean(instance.kotlinTracker.coroutineStarted);
		out.writeBoolean(instance.kotlinTracker.suspendPending);
		out.writeBoolean(instance.extendedTracking);
		out.writeBoolean(instance.skippedTracking);
		out.writeBoolean(!instance.kotlinTracker.suspendPending && instance.kotlinTracker.resumePending);
	}

	/**
	 * Sparse encoding: for each set index it writes true followed by the int index, then a final
	 * false. Flags set at 2 and 9 give true, 2, true, 9, false; an all-false array gives a single
	 * false.
	 */
	protected static void writeFlags(DataOutput out, boolean[] flags) throws IOException {
		for (int i = 0; i < flags.length; i++) {
			boolean flag = flags[i];
			if (flag) {
				out.writeBoolean(true);
				out.writeInt(i);
			}
		}
		out.writeBoolean(false);
	}
}
