/*
 * Times JMS message handling and records it as payloads and custom events, for both the javax and
 * jakarta JMS packages. Listener delivery (onMessage) counts as asynchronous and consumer receive
 * calls as synchronous. Each begin method raises a per-thread nesting level kept in JmsCallState
 * and, when recording is enabled, attaches a payload if none is open. Each end method lowers the
 * level and records the payload, with an event typed TYPE_SYNC or TYPE_ASYNC, when the level that
 * opened it is left; cancel methods lower the level without recording. Every begin must be matched
 * by exactly one end or cancel on the same thread, or later calls on that thread see the wrong
 * depth.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.GlobalScriptContext;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.RuntimeSupportHolder;
import com.zendeno.agent.ThreadManagers;
import com.zendeno.agent.probe.InterceptorProbeBase;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.classloading.ProbeState;
import com.zendeno.agent.scripts.JmsScript;
import com.zendeno.agent.ThreadLocalFactory.ThreadLocalInitializer;
import com.zendeno.agent.util.InterceptionCategory;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.PayloadInfo;
import com.zendeno.api.agent.probe.ProbeMetaData;

public class JmsProbe extends InterceptorProbeBase {
    private static final String javaxListenerClass = "javax.jms.MessageListener";
    private static final String javaxConsumerClass = "javax.jms.MessageConsumer";
    private static final String jakartaListenerClass = "jakarta.jms.MessageListener";
    private static final String jakartaConsumerClass = "jakarta.jms.MessageConsumer";
    /**
     * These values index the names given to customTypeNames in getMetaData, in the same order: 0
     * is the synchronous name and 1 the asynchronous one.
     */
    public static final int TYPE_SYNC = 0;
    public static final int TYPE_ASYNC = 1;
    public static final String MESSAGES_TELEMETRY_NAME = "Messages";

    public static final String SYNC_TYPE_NAME = "Synchronous message";
    public static final String ASYNC_TYPE_NAME = "Asynchronous message";

    /**
     * Null until setConfiguration receives a JmsProbeConfig; while null, describeMessage uses the
     * destination text.
     */
    private JmsScript scriptResolver;

    private boolean recordSynchronous = true;
    private boolean recordAsynchronous = true;

    /**
     * One JmsCallState per thread, created on first use through initialValue, so its threadManager
     * is captured on the thread that owns it.
     */
    private ThreadLocal<JmsCallState> threadState = RuntimeSupportHolder.getInstance().createThreadLocal(new ThreadLocalInitializer() {
        public JmsCallState newCallState() {
            return new JmsCallState();
        }

        public Object initialValue() {
            return newCallState();
        }
    });

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // For each JMS package there are four definitions: onMessage, which passes its Message
        // argument (index 0) at entry, and receive(), receive(long) and receiveNoWait, which all
        // share the target name "receive". The filters keep the javax and jakarta sets apart.
        return new InterceptionDefinition[]{
                new InterceptionDefinition(javaxListenerClass, "onMessage", "(Ljavax/jms/Message;)V", 8208L).
                        setTargetMethodName("onMessage").setEnterParameterIndices(new int[]{0}).setFilter(InterceptionCategory.JMS),
                new InterceptionDefinition(javaxConsumerClass, "receive", "()Ljavax/jms/Message;", 687194775568L).
                        setTargetMethodName("receive").setFilter(InterceptionCategory.JMS),
                new InterceptionDefinition(javaxConsumerClass, "receive", "(J)Ljavax/jms/Message;", 687194775568L).
                        setTargetMethodName("receive").setFilter(InterceptionCategory.JMS),
                new InterceptionDefinition(javaxConsumerClass, "receiveNoWait", "()Ljavax/jms/Message;", 687194775568L).
                        setTargetMethodName("receive").setFilter(InterceptionCategory.JMS),

                new InterceptionDefinition(jakartaListenerClass, "onMessage", "(Ljakarta/jms/Message;)V", 8208L).
                        setTargetMethodName("onMessage").setEnterParameterIndices(new int[]{0}).setFilter(InterceptionCategory.JAKARTA_JMS),
                new InterceptionDefinition(jakartaConsumerClass, "receive", "()Ljakarta/jms/Message;", 687194775568L).
                        setTargetMethodName("receive").setFilter(InterceptionCategory.JAKARTA_JMS),
                new InterceptionDefinition(jakartaConsumerClass, "receive", "(J)Ljakarta/jms/Message;", 687194775568L).
                        setTargetMethodName("receive").setFilter(InterceptionCategory.JAKARTA_JMS),
                new InterceptionDefinition(jakartaConsumerClass, "receiveNoWait", "()Ljakarta/jms/Message;", 687194775568L).
                        setTargetMethodName("receive").setFilter(InterceptionCategory.JAKARTA_JMS),
        };
    }

    public JmsProbe() {
        super(true);
    }

    private JmsCallState currentState() {
        return threadState.get();
    }

    public interface DestinationResolver {
        public Object getDestination(Object message);
    }

    /**
     * A listener has its message as an argument, so it is described at entry. When recording is
     * off or the message is null, enterCall alone still raises the depth so that the later
     * leaveCall stays balanced.
     */
    public void beginListener(DestinationResolver resolver, Object message) {
        JmsCallState state = currentState();
        if (recordAsynchronous && contextImpl.isRecording() && message != null) {
            startPayload(state, describeMessage(message, resolver));
        } else
            state.enterCall();
    }

    /**
     * No description is passed, so the one made in beginListener is kept.
     */
    public void endListener() {
        JmsCallState state = currentState();
        finishPayload(state, null, TYPE_ASYNC);
    }

    /**
     * The payload returned by leaveCall is dropped, so nothing is recorded; if this was the
     * opening level, the open payload is also cleared.
     */
    public void cancelListener() {
        JmsCallState state = currentState();
        state.leaveCall();
    }

    /**
     * The message is known only when receive returns, so the payload starts without a description
     * and endReceive supplies it.
     */
    public void beginReceive() {
        JmsCallState state = currentState();
        if (recordSynchronous && contextImpl.isRecording())
            startPayload(state, (String) null);
        else
            state.enterCall();
    }

    /**
     * A null message, as receiveNoWait returns when nothing is waiting, is described as "null
     * message".
     */
    public void endReceive(Object message, DestinationResolver resolver) {
        JmsCallState state = currentState();
        finishPayload(state, describeMessage(message, resolver), TYPE_SYNC);
    }

    public void cancelReceive() {
        JmsCallState state = currentState();
        state.leaveCall();
    }

    @Override
    public ProbeMetaData getMetaData() {
        // A single count telemetry named "Messages" covers both message types, with "ms" as its
        // unit.
        MetaDataImpl metaDataImpl = (MetaDataImpl) ProbeMetaData.create("JMS").payload(true).events(true).telemetry(true);
        metaDataImpl.addCountTelemetry(MESSAGES_TELEMETRY_NAME, new int[]{TYPE_SYNC, TYPE_ASYNC}, "ms", true);
        metaDataImpl.customTypeNames(SYNC_TYPE_NAME, ASYNC_TYPE_NAME);
        return metaDataImpl;
    }

    /**
     * enterCall returns true only when this thread has no open payload, so a call nested inside a
     * recorded one just deepens the level and does not start a second payload.
     */
    private void startPayload(JmsCallState state, String description) {
        if (state.enterCall()) {
            JmsPayloadInfo jmsPayloadInfo = new JmsPayloadInfo(contextImpl, description);
            ProbeHandler.fillTimingAndId(contextImpl, jmsPayloadInfo);
            state.setPayload(jmsPayloadInfo);
        }
    }

    /**
     * leaveCall hands back the payload only when the level that opened it is left; that payload
     * then gets the description if one is given, has its time calculated, and is recorded with
     * this thread's manager, plus a custom event of the given type.
     */
    private void finishPayload(JmsCallState state, String description, int type) {
        BasePayloadInfo payloadInfo = state.leaveCall();
        if (payloadInfo != null) {
            if (description != null)
                payloadInfo.setDescription(contextImpl, description);
            payloadInfo.calculateTime(contextImpl);
            contextImpl.recordPayload(state.threadManager, (PayloadInfo) payloadInfo);
            contextImpl.addEvent(contextImpl.createCustomEvent(payloadInfo, type, null));
        }
    }

    /**
     * A script description wins; otherwise the text is "Destination: " plus the resolver's result.
     * A failing script counts as no description. If the resolver throws, nothing is appended and
     * the result is an empty string.
     */
    private String describeMessage(Object message, DestinationResolver resolver) {
        StringBuilder result = new StringBuilder();
        if (message == null)
            result.append("null message");
        else
            try {
                String description = null;
                if (scriptResolver != null)
                    try {
                        description = scriptResolver.getDescription(GlobalScriptContext.getInstance(), message);
                    } catch (Throwable t) {
                        description = null;
                    }
                if (description != null) {
                    result.append(description);
                } else {
                    try {
                        Object destination = resolver.getDestination(message);
                        result.append("Destination: ");
                        result.append(destination);
                    } catch (Throwable t) {
                    }
                }
            } catch (Exception e) {
                result.append("invalid message");
            }
        return result.toString();
    }

    @Override
    public void setConfiguration(ProbeConfiguration config, ProbeState newState, boolean configRegistered) {
        // The base settings are applied first; a configuration of another type leaves the resolver
        // and the two switches at their previous values.
        super.setConfiguration(config, newState, configRegistered);
        if (config instanceof JmsProbeConfig) {
            JmsProbeConfig cfg = (JmsProbeConfig) config;
            scriptResolver = cfg.getResolver();
            recordSynchronous = cfg.isRecordSynchronous();
            recordAsynchronous = cfg.isRecordAsynchronous();
        }
    }

    // Tracks the nesting depth so that only the outermost call of a thread records a payload
    static class JmsCallState {
        public final ProbeThreadManager threadManager = ThreadManagers.getThreadManager();
        private BasePayloadInfo payload;
        /**
         * Number of begin calls on this thread that have not yet been matched by an end or cancel.
         */
        private int depth;
        /**
         * Depth at which the open payload was attached, or 0 when no payload is open.
         */
        private int payloadDepth;

        public JmsCallState() {
        }

        /**
         * The depth always rises, even when the caller will not record anything, so each call's
         * leaveCall has a level to remove.
         */
        public boolean enterCall() {
            ++depth;
            return payload == null;
        }

        public void setPayload(BasePayloadInfo payload) {
            this.payload = payload;
            payloadDepth = depth;
        }

        /**
         * Trace: an outer begin gives depth 1 and a payload with payloadDepth 1. A nested begin
         * gives depth 2 and enterCall returns false. The nested end gives depth 1, and 1 < 1 is
         * false, so it returns null. The outer end gives depth 0 < 1, so it returns the payload
         * and clears it. A leave at depth 0 is ignored.
         */
        public BasePayloadInfo leaveCall() {
            if (depth > 0) {
                --depth;
                if (depth < payloadDepth) {
                    BasePayloadInfo result = payload;
                    payload = null;
                    payloadDepth = 0;
                    return result;
                }
            }
            return null;
        }
    }

    /**
     * Carries only the description and timing handled by BasePayloadInfo; getType returns a fixed
     * value.
     */
    private static class JmsPayloadInfo extends BasePayloadInfo {
        public JmsPayloadInfo(ProbeContext2 contextImpl, String description) {
            super(contextImpl, description);
        }

        @Override
        public int getType() {
            return -2;
        }
    }
}
