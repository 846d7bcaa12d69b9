/*
 * Turns each throwable passed to recordException into an untimed payload named by its class and an
 * event typed checked, runtime or error, which feed three count telemetries. When event recording
 * is on, the event also carries the throwable's text and cause chain. The interceptor declares no
 * methods of its own; getOverrideTargetClassName points interception at ExceptionCallee, whose
 * recording switch and filter setting are driven from setRecording and setConfiguration.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.ExceptionCallee;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.InterceptorProbeBase;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.classloading.ProbeState;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.events.MethodEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.ProbeMetaData;

public class ExceptionInterceptor extends InterceptorProbeBase {

    /**
     * Indices into the custom type names set in getMetaData: 0 is Checked, 1 is Runtime and 2 is
     * Error.
     */
    private static final int CHECKED_TYPE = 0;
    private static final int RUNTIME_TYPE = 1;
    private static final int ERROR_TYPE = 2;

    public static final String EXCEPTION_COUNT_GROUP = "Exception Count";
    public static final String CHECKED_EXCEPTIONS_TELEMETRY = "Checked Exceptions";
    public static final String RUNTIME_EXCEPTIONS_TELEMETRY = "Runtime Exceptions";
    public static final String CHECKED_TYPE_NAME = "Checked";
    public static final String RUNTIME_TYPE_NAME = "Runtime";

    public ExceptionInterceptor() {
        super(true);
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        return new InterceptionDefinition[] {};
    }

    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("Exceptions").payload(true).events(true).telemetry(true);
        metaData.untimed(true);
        metaData.customTypeNames(CHECKED_TYPE_NAME, RUNTIME_TYPE_NAME, "Error");
        metaData.startTelemetryGroup(EXCEPTION_COUNT_GROUP, true, false);
        metaData.addCountTelemetry(CHECKED_EXCEPTIONS_TELEMETRY, new int[] { CHECKED_TYPE }, "tc", true);
        metaData.addCountTelemetry(RUNTIME_EXCEPTIONS_TELEMETRY, new int[] { RUNTIME_TYPE }, "tr", true);
        metaData.addCountTelemetry("Errors", new int[] { ERROR_TYPE }, "te", true);
        return metaData;
    }

    public void recordException(Throwable thrown) {
        // The payload is added before the event is built, and its time is discarded, so only
        // counts and the optional text are kept.
        ExceptionPayload payload = new ExceptionPayload(contextImpl, thrown.getClass().getName());
        ZendeNoThreadManager manager = ZendeNoThreadManager.getZendeNoThreadManager();
        manager.fillTimingAndId(payload, 512);
        contextImpl.addPayload(manager, (BasePayloadInfo) payload.discardTime());

        MethodEvent event = (MethodEvent) contextImpl.createCustomEvent(payload, classifyException(thrown), null);
        if (eventRecording) {
            String stackTrace = describeException(thrown);
            if (stackTrace != null) {
                event.recordPayloadText(contextImpl, stackTrace);
            }
        }
        contextImpl.addEvent(event);
    }

    private String describeException(Throwable thrown) {
        // The limit is checked before each append, so the text can exceed it by one cause; it also
        // stops a cyclic cause chain, since every append lengthens the builder. Example: at 9,990
        // characters one more cause is appended, and then the loop ends.
        final int maxExceptionSize = 10000;
        // toString() of an arbitrary throwable may itself throw
        try {
            String result = thrown.toString();
            if (thrown.getCause() != null) {
                StringBuilder sb = new StringBuilder(result);
                Throwable cause = thrown.getCause();
                while (cause != null && sb.length() < maxExceptionSize) {
                    sb.append(", caused by: ").append(cause);
                    cause = cause.getCause();
                }
                return sb.toString();
            } else {
                return result;
            }
        } catch (Throwable t) {
            return null;
        }
    }

    private int classifyException(Throwable thrown) {
        // Anything that is neither a RuntimeException nor an Error, including direct Throwable
        // subclasses, counts as checked.
        if (thrown instanceof RuntimeException) {
            return RUNTIME_TYPE;
        } else if (thrown instanceof Error) {
            return ERROR_TYPE;
        } else {
            return CHECKED_TYPE;
        }
    }

    @Override
    public void setRecording(boolean fullRecording, boolean flag2, boolean flag3) {
        // The first argument is what reaches ExceptionCallee, and only while the probe is enabled.
        super.setRecording(fullRecording, flag2, flag3);
        if (enabled) applyRecording(fullRecording);
    }

    @Override
    public void setConfiguration(ProbeConfiguration config, ProbeState state, boolean fullRecording) {
        super.setConfiguration(config, state, fullRecording);
        // Requires config to be a FilteredRecordProbe, otherwise the cast throws; the filter
        // setting is pushed before the recording state is applied.
        ExceptionCallee.updateConfig(((FilteredRecordProbe) config).getRecordFiltered());
        if (state == ProbeState.DISABLED) {
            applyRecording(false);
        } else if (state == ProbeState.ENABLED) {
            if (recording) {
                applyRecording(true);
            }
        }
    }

    private static void applyRecording(boolean recording) {
        // Any Throwable from ExceptionCallee is printed and swallowed, so a failed switch never
        // breaks the configuration or recording change.
        try {
            ExceptionCallee.setRecording(recording);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public String getOverrideTargetClassName(String async) {
        // Ignores its argument and always names ExceptionCallee.
        return ExceptionCallee.class.getName();
    }

    private static class ExceptionPayload extends BasePayloadInfo {

        public ExceptionPayload(ProbeContext2 ctx, String descr) {
            super(ctx, descr);
        }

        @Override
        public int getType() {
            // -19 is a built-in id in ProbeIdRegistry, with fixed flag FLAG_BIT_9.
            return -19;
        }
    }
}
