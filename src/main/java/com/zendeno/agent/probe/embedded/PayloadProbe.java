/*
 * Bridges the embedded probe API to the agent. getInterceptionMethods routes intercepted calls on
 * the Split, Payload and ThreadState classes to the handler methods here. Each handler resolves
 * the MethodFilter for the calling probe class through its thread's ProbeState, which caches
 * recent filters and holds the per-thread stacks of open splits and payloads. Every enter call
 * pushes exactly one durations entry, even when nothing is recorded, and the matching exit pops
 * it, so splits and payloads on a thread must be exited in reverse order of entry.
 */
package com.zendeno.agent.probe.embedded;

import com.zendeno.agent.Agent;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.RuntimeSupportHolder;
import com.zendeno.agent.SplitDispatcher;
import com.zendeno.agent.ThreadLocalFactory;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.controller.ControllerProbe;
import com.zendeno.agent.probe.controller.RecordingProbe;
import com.zendeno.agent.probe.custom.ProbeBase;
import com.zendeno.agent.probe.reflect.MethodFilter;
import com.zendeno.agent.probe.reflect.ProbeRegistry;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.collections.Buffer;
import com.zendeno.agent.util.collections.BoundedList;
import com.zendeno.agent.util.collections.FixedBuffer;

public class PayloadProbe extends RecordingProbe {
    private static final String SPLIT_CLASS = "com/zendeno/api/probe/embedded/Split";
    private static final String PAYLOAD_CLASS = "com/zendeno/api/probe/embedded/Payload";
    private static final String THREAD_STATE_CLASS = "com/zendeno/api/probe/embedded/ThreadState";

    /**
     * Pushed instead of a real method id when an entry only records probe events and opens no
     * special method; 0 marks an entry that records nothing.
     */
    private static final long NO_METHOD_ID = -1;

    /**
     * Each thread gets its own ProbeState, so stacks and probe cache are never mixed between
     * threads.
     */
    private static ThreadLocal<ProbeState> states = RuntimeSupportHolder.getInstance().createThreadLocal(new ThreadLocalFactory.ThreadLocalInitializer() {
        public ProbeState create() {
            return new ProbeState();
        }

        @Override
        public Object initialValue() {
            return create();
        }
    });

    /**
     * Shared by all threads and changed only in setConfiguration; it stays true until a
     * SplittingConfig turning it off is applied.
     */
    private static boolean splitting = true;

    public PayloadProbe() {
        super(true);
    }

    @Override
    public void setConfiguration(ProbeConfiguration configuration, com.zendeno.agent.probe.classloading.ProbeState state, boolean activate) {
        super.setConfiguration(configuration, state, activate);

        if (configuration instanceof SplittingConfig) splitting = ((SplittingConfig) configuration).getSplitting();
    }

    /**
     * Chooses the method id. If split dispatching and splitting are both on, the probe's custom
     * split id and loadTime are used. Otherwise an active probe gets NO_METHOD_ID. A null
     * splitName, an unknown class or an inactive probe leave 0. finishSplit runs in finally, so
     * exitSplit always has an entry to pop even if the lookup throws.
     */
    public void enterSplit(Class hostClass, Class probeClass, String splitName) {
        ProbeState l = states.get();
        long methodId = 0;
        int loadTime = 0;
        MethodFilter probe = null;

        try {
            if (splitName != null) {
                probe = l.findProbe(hostClass, probeClass, true);

                if (probe != null) {
                    // isActive is not checked on this branch: for an inactive probe
                    // createNamedPayload returns null, and finishSplit opens a plain special
                    // method.
                    if (SplitDispatcher.enabled && splitting) {
                        probe.updateProbeClass(probeClass, false);

                        loadTime = probe.loadTime;
                        methodId = ProbeHandler.getCustomSplitMethodId(splitName);
                    } else if (probe.isActive()) {
                        probe.updateProbeClass(probeClass, false);

                        methodId = NO_METHOD_ID;
                    }
                }
            }
        } finally {
            l.finishSplit(splitName, methodId, loadTime, probe);
        }
    }

    public void exitSplit() {
        states.get().exitInterception();
    }

    public void enterPayload(Class hostClass, Class probeClass) {
        enterPayloadWithState(hostClass, probeClass, null, null);
    }

    public void enterPayloadAll(Class hostClass, Class probeClass, Object controlObject, Enum controlObjectEvent) {
        enterPayloadWithState(hostClass, probeClass, controlObject, controlObjectEvent);
    }

    /**
     * Inactive probes are dropped to null. enterPayloadState runs in finally so that each call
     * pushes one durations entry for exitPayload to pop.
     */
    private void enterPayloadWithState(Class hostClass, Class probeClass, Object controlObject, Enum controlObjectEvent) {
        ProbeState l = states.get();
        MethodFilter probe = null;
        try {
            probe = l.findProbe(hostClass, probeClass, false);
            if (probe != null) {
                if (probe.isActive()) {
                    probe.updateProbeClass(probeClass, false);
                } else {
                    probe = null;
                }
            }
        } finally {
            l.enterPayloadState(probe, controlObject, controlObjectEvent);
        }
    }

    /**
     * contextImpl is only used by finishPayload to ask whether its event writer is open.
     */
    public void exitPayload(String payloadName) {
        states.get().finishPayload(payloadName, contextImpl);
    }

    public void registerSplit(Class hostClass, Class probeClass) {
        activateProbe(hostClass, probeClass, true);
    }

    public void registerPayload(Class hostClass, Class probeClass) {
        activateProbe(hostClass, probeClass, false);
    }

    /**
     * Passing true makes the filter replace its stored probe class and reset its telemetries; no
     * per-thread stacks are touched.
     */
    private void activateProbe(Class hostClass, Class probeClass, boolean isSplitProbe) {
        ProbeState l = states.get();
        MethodFilter probe = l.findProbe(hostClass, probeClass, isSplitProbe);
        if (probe != null)
            probe.updateProbeClass(probeClass, true);
    }

    public void openControlObject(Class hostClass, Class probeClass, Object controlObject, String controlObjectEvent) {
        ProbeState l = states.get();
        MethodFilter probe = l.findProbe(hostClass, probeClass, false);

        // Open and close events are recorded only for active probes and go to the probe's own
        // context.
        if (probe != null && probe.isActive()) {
            probe.updateProbeClass(probeClass, false);

            ProbeContext2 context = probe.getContext();
            context.addEvent(context.openEvent(l.threadManager, controlObjectEvent, controlObject));
        }
    }

    public void closeControlObject(Class hostClass, Class probeClass, Object controlObject) {
        ProbeState l = states.get();
        MethodFilter probe = l.findProbe(hostClass, probeClass, false);

        if (probe != null && probe.isActive()) {
            probe.updateProbeClass(probeClass, false);

            ProbeContext2 context = probe.getContext();
            context.addEvent(context.closeEvent(l.threadManager, controlObject));
        }
    }

    public void enterThreadState(Enum threadState) {
        Agent.setOverrideThreadStatus(ControllerProbe.threadStatusCode(threadState));
    }

    public void exitThreadState() {
        Agent.resetOverrideThreadStatus();
    }

    /**
     * Each entry names an API class by internal name, a method with its JVM descriptor, the
     * handler here, and which arguments of the intercepted call are forwarded; the two
     * Payload.enter overloads go to different handlers.
     */
    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        return new InterceptionDefinition[]{
                new InterceptionDefinition(SPLIT_CLASS, "enter", "(Ljava/lang/Class;Ljava/lang/String;)V", 4294973440L)
                        .setTargetMethodName("enterSplit").setEnterParameterIndices(new int[]{0, 1}),
                new InterceptionDefinition(SPLIT_CLASS, "exit", "()V", 6144L).setTargetMethodName("exitSplit"),
                new InterceptionDefinition(SPLIT_CLASS, "register", "(Ljava/lang/Class;)V", 4294973440L).setTargetMethodName("registerSplit").setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition(PAYLOAD_CLASS, "enter", "(Ljava/lang/Class;)V", 4294973440L).setTargetMethodName("enterPayload").setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition(PAYLOAD_CLASS, "enter", "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/Enum;)V", 4294973440L).setTargetMethodName("enterPayloadAll").setEnterParameterIndices(new int[]{0, 1, 2}),
                new InterceptionDefinition(PAYLOAD_CLASS, "exit", "(Ljava/lang/String;)V", 6144L).setTargetMethodName("exitPayload").setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition(PAYLOAD_CLASS, "register", "(Ljava/lang/Class;)V", 4294973440L).setTargetMethodName("registerPayload").setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition(PAYLOAD_CLASS, "openControlObject", "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;)V", 4294973440L).setTargetMethodName("openControlObject").setEnterParameterIndices(new int[]{0, 1, 2}),
                new InterceptionDefinition(PAYLOAD_CLASS, "closeControlObject", "(Ljava/lang/Class;Ljava/lang/Object;)V", 4294973440L).setTargetMethodName("closeControlObject").setEnterParameterIndices(new int[]{0, 1}),
                new InterceptionDefinition(THREAD_STATE_CLASS, "enter", "()V", 34359744512L).setTargetMethodName("enterThreadState"),
                new InterceptionDefinition(THREAD_STATE_CLASS, "exit", "()V", 6144L).setTargetMethodName("exitThreadState"),
        };
    }

    /**
     * durations has one entry per open split or payload, holding a split id, NO_METHOD_ID or 0.
     * probeStack and payloadStack get a pair only when that entry is non-zero, so every non-zero
     * pop takes one from each.
     */
    private static class ProbeState {
        /**
         * The number of cached filters, and the starting capacity of durations; the stacks grow
         * with the nesting of splits and payloads.
         */
        private static final int CACHE_SIZE = 3;

        private final Buffer durations = new FixedBuffer(CACHE_SIZE);

        // stack of called probe filters with the same stack depth as `payloadStack`
        private final BoundedList<MethodFilter> probeStack = new BoundedList<>();

        // entries can be null
        private final BoundedList<ProbeBase> payloadStack = new BoundedList<>();

        /**
         * Newest registry result first; cache hits do not reorder entries.
         */
        private final MethodFilter[] recentProbes = new MethodFilter[CACHE_SIZE];

        private final ZendeNoThreadManager threadManager;

        public ProbeState() {
            threadManager = ZendeNoThreadManager.getZendeNoThreadManager();
        }

        /**
         * A probe already on probeStack gets methodId 0 unless payloadAllowed. In that case a
         * nested split of the same probe either records nothing, or opens a plain special method
         * without payload.
         */
        public void finishSplit(String splitName, long methodId, int loadTime, MethodFilter probe) {
            if (methodId != 0) {
                ProbeBase probeBase = null;
                if (probe != null) {
                    // a probe that is already on the stack gets no new named payload
                    if (!probeStack.contains(probe))
                        probeBase = probe.createNamedPayload(splitName);
                    else if (!probe.payloadAllowed)
                        methodId = 0;
                }

                if (methodId != 0) {
                    // now methodId != 0 means either a valid special method ID or NO_METHOD_ID

                    if (methodId == NO_METHOD_ID) {
                        // The named payload is closed at once; its exit event is written later by
                        // exitInterception.
                        if (probeBase != null) {
                            probe.getContext().getEventWriter().beginPayload(probeBase);
                        }
                    } else {
                        if (probeBase == null)
                            threadManager.enterSpecialMethod(methodId, loadTime, true, false);
                        else
                            threadManager.enterPayloadSpecialMethod(methodId, loadTime, probeBase);
                    }

                    // probe is non-null here, since enterSplit sets a non-zero id only for a found
                    // probe; probeBase may be null.
                    probeStack.push(probe);
                    payloadStack.push(probeBase);
                }
            }

            // Always pushed, 0 included, to pair with the pop in exitInterception.
            durations.push(methodId);
        }

        /**
         * An empty buffer counts as 0. For NO_METHOD_ID the payload's time is computed before its
         * exit event. A split id leaves the special method, with its payload if one was attached.
         */
        public void exitInterception() {
            long methodId = durations.pop(0);
            if (methodId != 0) {
                ProbeBase probeBase = payloadStack.pop();
                MethodFilter filter = probeStack.pop();

                if (methodId == NO_METHOD_ID) {
                    if (probeBase != null && filter != null) {
                        probeBase.calculateTime(filter.getContext());
                        filter.exitEvent(threadManager, probeBase);
                    }
                } else {
                    if (probeBase != null && filter != null) {
                        // split was called with payload info
                        threadManager.exitPayloadInterceptionMethod(methodId, probeBase);
                        filter.exitEvent(threadManager, probeBase);
                    } else {
                        // split was called as normal method
                        threadManager.exitInterceptionMethod(methodId, null);
                    }
                }
            }
        }

        /**
         * A probe already on probeStack is not entered again: a nested payload of the same probe
         * pushes 0 and records nothing. A new payload gets its timing filled in, and a non-null
         * control object also gets a structure for the event's ordinal.
         */
        public void enterPayloadState(MethodFilter probe, Object controlObject, Enum controlObjectEvent) {
            if (probe != null && !probeStack.contains(probe)) {
                durations.push(NO_METHOD_ID);
                ProbeBase newProbeBase = probe.createPayload(controlObjectEvent, controlObject);

                threadManager.fillTiming(newProbeBase, true);

                if (controlObject != null)
                    probe.getContext().startCustomState2(threadManager, controlObject, ProbeBase.ordinalOf(controlObjectEvent), true);

                probeStack.push(probe);
                payloadStack.push(newProbeBase);
            } else {
                durations.push(0);
            }
        }

        /**
         * With a name, the payload is described, written with the probe's metaId and recorded as
         * an enter event. Without a name, only the custom state of its control object is ended.
         */
        public void finishPayload(String name, ProbeContext2 context) {
            if (durations.pop(0) == 0)
                return;

            ProbeBase probeBase = payloadStack.pop();
            MethodFilter probe = probeStack.pop();

            if (probeBase != null && probe != null) {
                ProbeContext2 probeContext = probe.getContext();

                if (name != null) {
                    probeBase.setDescription(probeContext, name);
                    probeContext.getEventWriter().fillTimingDifferenceWithId(probeBase, probe.metaId);

                    probe.enterEvent(threadManager, probeBase, context.getEventWriter().isDirectMode());
                } else {
                    if (probeBase.getControlObject() != null) {
                        probeContext.endCustomState(threadManager, probeBase.getControlObject());
                    }
                }
            }
        }

        /**
         * On a miss, arraycopy shifts the cache and slot 0 takes the new filter: for [A, B, C] and
         * a miss for D, this gives [A, A, B] and then [D, A, B]. A null result is not cached.
         * isSplitProbe only matters on a miss.
         */
        public MethodFilter findProbe(Class splitClass, Class probeClass, boolean isSplitProbe) {
            String probeClassName = probeClass.getName();

            // assuming that probeClassName is interned; if this is not always true, equals() needs to be used
            for (int i = 0; i < CACHE_SIZE; i++)
                if (recentProbes[i] != null && recentProbes[i].className == probeClassName)
                    return recentProbes[i];

            MethodFilter probe = ProbeRegistry.getOrCreateProbe(splitClass, probeClass, probeClassName, isSplitProbe);

            if (probe != null) {
                // move the probe to the front of the recently used probes
                System.arraycopy(recentProbes, 0, recentProbes, 1, CACHE_SIZE - 1);
                recentProbes[0] = probe;
            }
            return probe;
        }

    }
}
