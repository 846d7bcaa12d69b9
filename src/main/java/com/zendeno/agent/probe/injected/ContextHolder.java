package com.zendeno.agent.probe.injected;

import com.zendeno.agent.RuntimeSupportHolder;
import com.zendeno.agent.SplitDispatcher;
import com.zendeno.agent.ThreadLocalFactory;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.custom.ProbeBase;
import com.zendeno.agent.probe.custom.ProbeTypeConfigurer;
import com.zendeno.agent.probe.intercept.ProbeDefinition;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.probe.injected.Payload;
import com.zendeno.api.probe.injected.ProbeContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the generated context classes of injected probes (see callee.ProbeClassGenerator2). The
 * generated subclass implements the hook interface that the generated callee calls; its hook
 * methods call the static methods of the user's probe class and hand their results to the
 * per-thread State, which times, names and records the payloads and splits of the probe.
 */
public class ContextHolder extends ProbeTypeConfigurer {

    /**
     * Whether payloads of injected probes are annotated in the call tree, set from the
     * annotateCustomPayloads attribute of the probe configuration (ProbeHandler.updateProbeConfig).
     */
    public static boolean annotatePayloads;

    /**
     * Read by the generated hooks before they call a probe method that names a payload, a split
     * payload or a split; the first two follow the probe's recording.
     */
    public boolean payloadRecording;
    public boolean payloadSplitRecording;
    public boolean splitRecording = true;

    private ProbeDefinition definition;
    private int probeId;

    private final ThreadLocal<State> states = RuntimeSupportHolder.getInstance().createThreadLocal(new ThreadLocalFactory.ThreadLocalInitializer<State>() {
        public State initialValue() {
            return createState();
        }
    });

    public ContextHolder() {
    }

    /**
     * Called once the generated class has been instantiated, before the probe gets its context.
     */
    public void initialize(ProbeDefinition definition, int probeId) {
        this.definition = definition;
        this.probeId = probeId;
        metaData = definition.getMetaData();
        getTelemetries().addAll(definition.getTelemetries());
    }

    /**
     * Reports an error thrown by a method of the user's probe class.
     */
    public static void handleCustomThrowable(Throwable throwable) {
        ProbeHandler.handleThrowable(throwable);
    }

    @Override
    public ProbeMetaData getMetaData() {
        return definition == null ? null : definition.getMetaData();
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        return definition.getSignatures();
    }

    @Override
    protected Class getProbeClass() {
        try {
            return definition.loadTargetClass();
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    public void setRecording(boolean recording, boolean eventRecording, boolean specialRecording) {
        super.setRecording(recording, eventRecording, specialRecording);
        payloadRecording = recording;
        payloadSplitRecording = recording;
    }

    /**
     * The state of the current thread; the generated subclass overrides createState when its hooks
     * keep per-thread counters or argument stacks.
     */
    public State getState() {
        return states.get();
    }

    public State createState() {
        return new State(this);
    }

    /**
     * Starts the payload of an interception whose probe method returns its name.
     */
    public ProbeBase startPayload(State state) {
        return state.push(payloadRecording || payloadSplitRecording ? ProbeBase.create(contextImpl.getMetaDataId2(), null, null) : null);
    }

    /**
     * Starts the payload of an interception whose probe method returns a Payload.
     */
    public ProbeBase startEventPayload(State state) {
        return startPayload(state);
    }

    private void recordPayload(ZendeNoThreadManager threadManager, ProbeBase payload) {
        if (payload != null && payload.getName() != null) {
            ProbeEvent event = contextImpl.customEvent(threadManager, payload, payload.getEventOrdinal(), payload.getControlObject());
            contextImpl.getEventWriter().addPayload(threadManager, payload.copy(), annotatePayloads);
            contextImpl.addEvent(event);
        }
    }

    /**
     * The payloads and splits of one thread. The generated hooks set the three flags while a probe
     * method of an interception with its own payload runs, so that getOuterPayload skips it.
     */
    public static class State implements ProbeContext {
        public boolean countIncreasedOther;
        public boolean payloadReturn;
        public boolean splitPayloadReturn;

        private final ContextHolder holder;
        private final ZendeNoThreadManager threadManager = ZendeNoThreadManager.getZendeNoThreadManager();
        private final List<ProbeBase> payloads = new ArrayList<ProbeBase>();
        private final List<Long> splitIds = new ArrayList<Long>();
        private final List<Long> payloadSplitIds = new ArrayList<Long>();

        public State(ContextHolder holder) {
            this.holder = holder;
        }

        ProbeBase push(ProbeBase payload) {
            payloads.add(payload);
            payloadSplitIds.add(0L);
            return payload;
        }

        private ProbeBase current() {
            return payloads.isEmpty() ? null : payloads.get(payloads.size() - 1);
        }

        private ProbeBase pop() {
            payloadSplitIds.remove(payloadSplitIds.size() - 1);
            return payloads.remove(payloads.size() - 1);
        }

        /**
         * Timing starts after the probe method has named the payload.
         */
        public void fillTiming(ProbeBase payload) {
            if (payload != null) {
                threadManager.fillTiming(payload);
            }
        }

        public void updatePayload(String name) {
            ProbeBase payload = current();
            if (payload != null && name != null) {
                payload.setDescription(holder.contextImpl, name);
            }
        }

        public void updatePayload(Payload returned) {
            ProbeBase payload = current();
            if (payload != null && returned != null) {
                payload.update(holder.contextImpl, returned);
            }
        }

        /**
         * Splits the call tree at the named split method while splitting is on.
         */
        public void enterSplit(String name) {
            long id = 0;
            if (name != null && SplitDispatcher.enabled) {
                id = ProbeHandler.getCustomSplitMethodId(name);
                threadManager.enterSpecialMethod(id, holder.probeId, true, false);
            }
            splitIds.add(id);
        }

        public void enterSplit(Payload returned) {
            enterSplit(returned == null ? null : returned.getName());
        }

        public void exitSplit() {
            if (!splitIds.isEmpty()) {
                long id = splitIds.remove(splitIds.size() - 1);
                if (id != 0) {
                    threadManager.exitInterceptionMethod(id, null);
                }
            }
        }

        /**
         * Names the split's payload; the split method carries the payload while splitting is on,
         * otherwise the payload alone is timed.
         */
        public void enterSplitPayload(String name) {
            ProbeBase payload = current();
            if (payload != null && name != null) {
                payload.setDescription(holder.contextImpl, name);
                startSplitPayload(payload, name);
            }
        }

        public void enterSplitPayload(Payload returned) {
            ProbeBase payload = current();
            if (payload != null && returned != null) {
                payload.update(holder.contextImpl, returned);
                if (payload.getName() != null) {
                    startSplitPayload(payload, payload.getName());
                }
            }
        }

        private void startSplitPayload(ProbeBase payload, String name) {
            if (SplitDispatcher.enabled) {
                long id = ProbeHandler.getCustomSplitMethodId(name);
                payloadSplitIds.set(payloadSplitIds.size() - 1, id);
                threadManager.enterPayloadSpecialMethod(id, holder.probeId, payload);
            } else {
                threadManager.fillTiming(payload);
            }
        }

        public void exitPayloadSplit() {
            long id = payloadSplitIds.get(payloadSplitIds.size() - 1);
            ProbeBase payload = pop();
            if (payload != null && payload.getName() != null) {
                if (id != 0) {
                    threadManager.exitPayloadInterceptionMethod(id, payload);
                } else {
                    payload.calculateTime(holder.contextImpl);
                }
                holder.recordPayload(threadManager, payload);
            }
        }

        /**
         * Leaves the split; its payload is dropped.
         */
        public void exceptionPayloadSplit() {
            long id = payloadSplitIds.get(payloadSplitIds.size() - 1);
            ProbeBase payload = pop();
            if (id != 0) {
                threadManager.exitPayloadInterceptionMethod(id, payload);
            }
        }

        public void exitPayload() {
            ProbeBase payload = pop();
            if (payload != null && payload.getName() != null) {
                payload.calculateTime(holder.contextImpl);
                holder.recordPayload(threadManager, payload);
            }
        }

        /**
         * Without exceptionPayloads, the payload of a call that threw is dropped.
         */
        public void exceptionPayload() {
            pop();
        }

        public void openControlObject(Object controlObject, String name) {
            holder.contextImpl.addEvent(holder.contextImpl.openEvent(threadManager, name, controlObject));
        }

        public void closeControlObject(Object controlObject) {
            holder.contextImpl.addEvent(holder.contextImpl.closeEvent(threadManager, controlObject));
        }

        public Payload createPayload(String name, Object controlObject, Enum<?> eventType) {
            ProbeBase payload = ProbeBase.create(holder.contextImpl.getMetaDataId2(), eventType, controlObject);
            if (name != null) {
                payload.setDescription(holder.contextImpl, name);
            }
            return payload;
        }

        public Payload createPayloadWithDeferredName(Object controlObject, Enum<?> eventType) {
            return createPayload(null, controlObject, eventType);
        }

        /**
         * While a probe method of an interception with its own payload runs, that payload is the
         * innermost one and the outer payload is the one below it.
         */
        public Payload getOuterPayload() {
            int index = payloads.size() - 1 - (countIncreasedOther || payloadReturn || splitPayloadReturn ? 1 : 0);
            return index < 0 ? null : payloads.get(index);
        }

        public void restartTiming() {
            ProbeBase payload = current();
            if (payload != null) {
                threadManager.fillTiming(payload);
            }
        }

        public void restartTimingAndLocation() {
            ProbeBase payload = current();
            if (payload != null) {
                holder.contextImpl.getRecorder().beginPayload(payload);
            }
        }

        public boolean isRecording() {
            return holder.recording;
        }
    }
}
