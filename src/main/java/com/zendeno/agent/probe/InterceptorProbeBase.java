/*
 * Serves as the base for probes that hook method entry, normal exit and exceptional exit.
 * Subclasses list the methods to intercept through getInterceptionMethods and override the three
 * interception callbacks, which do nothing here. The tracking checks combine the inherited enabled
 * flag, the tracking flag set by tracking(...) and a recording state. That state comes from
 * InstrumentationCallee when the zendeno flag is set, and from the context's recorder otherwise.
 * Payloads gathered during a call go to recordPayload, which files them with the context and may
 * turn them into events. PayloadHolder keeps one payload across nested calls so that only the
 * outermost exit hands it back.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.ThreadManagers;
import com.zendeno.agent.probe.context.EventKey;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.agent.util.InterceptionCategory;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.PayloadInfo;
import com.zendeno.api.agent.probe.ProbeEvent;

import java.util.Arrays;

/**
 * Base class for interceptor probes.
 */
public abstract class InterceptorProbeBase extends BaseProbe implements InterceptorProbe
{
    protected static final Object[] OBJECTS_NO_PARAMETERS = new Object[0];

    public static final String NO_CREATION_INFO_AVAILABLE = "<no creation info available>";

    /**
     * Set together with possibleTracking and its index by tracking(...). It stays false until
     * then, so every tracking check returns false for a probe that was never configured.
     */
    protected boolean tracking = false;

    /**
     * Array that isRemoteTrackingUpdatePossible writes into at possibleTrackingIndex. With the
     * zendeno flag set, it must be non-null and long enough before that method runs.
     */
    protected boolean[] possibleTracking;

    private int possibleTrackingIndex;

    /**
     * Selects where the three tracking checks read the recording state from: InstrumentationCallee
     * when true, the context's recorder when false.
     */
    protected final boolean zendeno;

    public InterceptorProbeBase(boolean zendeno) {
        this.zendeno = zendeno;
    }

    /**
     * Fluent setter that returns this, so it can be chained directly after the constructor.
     */
    public InterceptorProbeBase tracking(boolean tracking,
                                         boolean[] possibleTracking,
                                         int possibleTrackingIndex)
    {
        this.tracking = tracking;
        this.possibleTracking = possibleTracking;
        this.possibleTrackingIndex = possibleTrackingIndex;
        return this;
    }

    /**
     * True only when the probe is enabled, tracking is on and call-tree recording is active
     * (zendeno flag) or the recorder reports enabled. The && chain reaches
     * getInterceptorRecorder() only when the first two conditions hold, and that call then needs a
     * context already set by setContext.
     */
    protected boolean isRemoteTracking()
    {
        if (zendeno) {
            return enabled && tracking && InstrumentationCallee.isCallTreeRecording();
        } else {
            return enabled && tracking && getInterceptorRecorder().isEnabled();
        }
    }

    /**
     * Same pattern as isRemoteTracking, but tested against local-trackable recording or the
     * recorder's active state.
     */
    protected boolean isLocalTracking()
    {
        if (zendeno) {
            return enabled && tracking && InstrumentationCallee.isLocalTrackableRecording();
        } else {
            return enabled && tracking && getInterceptorRecorder().isActive();
        }
    }

    /**
     * With the zendeno flag set, the slot is marked whenever the probe is enabled and call-tree
     * recording runs, even if tracking is off; the return value still reflects tracking. Example:
     * enabled, recording and tracking false sets the slot to true and returns false. Without the
     * flag this behaves exactly like isRemoteTracking and touches no array.
     */
    protected boolean isRemoteTrackingUpdatePossible()
    {
        if (zendeno) {
            if (!enabled || !InstrumentationCallee.isCallTreeRecording()) {
                return false;
            }
            possibleTracking[possibleTrackingIndex] = true;
            return tracking;
        } else {
            return enabled && tracking && getInterceptorRecorder().isEnabled();
        }
    }

    /**
     * Prints to standard output. parameters must be non-null, because Arrays.asList on a null
     * array throws NullPointerException; for no arguments, pass an empty array such as
     * OBJECTS_NO_PARAMETERS.
     */
    protected void debugEnter(String declaringClass, String methodName, String methodSignature, Object object, Object[] parameters)
    {
        System.out.println("annotation enter with ");
        System.out.println("  type " + this.getClass().getName());
        System.out.println("  declaringClass " + declaringClass);
        System.out.println("  methodName " + methodName);
        System.out.println("  methodSignature " + methodSignature);
        System.out.println("  object " + object);
        System.out.println("  parameters " + Arrays.asList(parameters));
        System.out.println();
    }

    protected void debugExit(String declaringClass, String methodName, String methodSignature, Object returnValue)
    {
        System.out.println("annotation exit with ");
        System.out.println("  type " + this.getClass().getName());
        System.out.println("  declaringClass " + declaringClass);
        System.out.println("  methodName " + methodName);
        System.out.println("  methodSignature " + methodSignature);
        System.out.println("  return value " + returnValue);
        System.out.println();
    }

    protected void debugExceptionExit(String declaringClass, String methodName, String methodSignature, Throwable throwable)
    {
        System.out.println("annotation exception exit with ");
        System.out.println("  type " + this.getClass().getName());
        System.out.println("  declaringClass " + declaringClass);
        System.out.println("  methodName " + methodName);
        System.out.println("  methodSignature " + methodSignature);
        System.out.println("  throwable " + throwable);
        System.out.println();
    }

    /**
     * The three callbacks are empty, so a subclass overrides only the ones it needs.
     */
    public void interceptionEnter(InterceptorContext ictx, Object targetObject, Class targetClass, String declaringClass, String methodName, String methodSignature, Object[] parameters)
    {
    }

    public void interceptionExit(InterceptorContext ictx, Class targetClass, String declaringClass, String methodName, String methodSignature, Object returnValue)
    {
    }

    public void interceptionExceptionExit(InterceptorContext ictx, Class targetClass, String declaringClass, String methodName, String methodSignature, Throwable throwable)
    {
    }

    /**
     * Passes -1 as the default category. A description with no matching category is still filed as
     * a payload but never produces an event.
     */
    protected void recordPayload(ProbeThreadManager context, BasePayloadInfo annotation)
    {
        recordPayload(context, annotation, -1);
    }

    /**
     * Receives the resolved category, which may be -1. Returning false makes recordPayload file
     * the payload through addPayload instead of contextImpl.recordPayload.
     */
    protected boolean isAnnotatePayload(int event)
    {
        return true;
    }

    /**
     * A null annotation is ignored. The category is looked up from the payload description and
     * falls back to defaultCategory. The payload is always filed, and an event is added only for a
     * category of 0 or more.
     */
    protected void recordPayload(ProbeThreadManager context, BasePayloadInfo annotation, int defaultCategory)
    {
        if (annotation != null) {
            boolean forceZero = false;
            int category = metaData.getEventMetaData().findCategory(annotation.getDescription());
            // When no category matches, the default is used and forceZero suppresses the
            // descriptor split below, since the description then has no category-name prefix to
            // strip.
            if (category == -1) {
                category = defaultCategory;
                forceZero = true;
            }
            // Time is computed before the payload is handed on, so both filing paths see the
            // calculated values.
            annotation.calculateTime(contextImpl);
            if (isAnnotatePayload(category)) {
                contextImpl.recordPayload(context, (PayloadInfo) annotation);
            } else {
                contextImpl.addPayload(context, annotation);
            }
            if (category > -1) {
                BaseProbeEvent event = (BaseProbeEvent) contextImpl.customEvent(context, annotation, category, null);
                // The descriptor is attached only with event recording, payload-operation
                // formatting enabled in the metadata, and a category actually found from the
                // description.
                if (contextImpl.isRecordingEvents() && metaData.isFormatPayloadOperation() && !forceZero) {
                    int descriptionLength = metaData.getEventMetaData().getTypeName(category).length();
                    // Drops the first getTypeName(category).length() characters. Example: a
                    // 5-character category name and a 12-character description leave a 7-character
                    // descriptor. A description shorter than the name makes substring throw
                    // StringIndexOutOfBoundsException.
                    String descriptor = annotation.getDescription().substring(descriptionLength);
                    event.withDescriptor(contextImpl, descriptor);
                }
                contextImpl.addEvent(event);
            }
        }
    }

    /**
     * An empty array, as in EmptyInterceptorProbe, means no methods are intercepted.
     */
    public abstract InterceptionDefinition[] getInterceptionMethods();

    /**
     * Consulted by PayloadHolder.endNesting. Returning false keeps the payload in the holder after
     * the outermost call ends, so it must then be removed with takePayload or overwritten.
     */
    protected boolean isResetPayload()
    {
        return true;
    }

    /**
     * Each call returns a new creator. contextImpl is read when createEvent runs, not when the
     * creator is built, and the opened event is labelled with getUnrecordedCreationText(object).
     */
    public EventKey.EventCreator getOpenEventCreator()
    {
        return new EventKey.EventCreator()
        {
            @Override
            public ProbeEvent createEvent(Object object, ControlObjectInfo controlObjectInfo)
            {
                return contextImpl.openEvent(getUnrecordedCreationText(object), controlObjectInfo);
            }
        };
    }

    /**
     * The default ignores the object and always returns the same constant text.
     */
    public String getUnrecordedCreationText(Object object)
    {
        return NO_CREATION_INFO_AVAILABLE;
    }

    /**
     * A concrete probe that intercepts nothing; getInterceptionMethods returns a new empty array
     * on each call.
     */
    public static class EmptyInterceptorProbe extends InterceptorProbeBase
    {
        public EmptyInterceptorProbe(boolean zendeno) {
            super(zendeno);
        }

        @Override
        public InterceptionDefinition[] getInterceptionMethods()
        {
            return new InterceptionDefinition[0];
        }
    }

    /**
     * Captures a thread manager once, at construction. The interceptor variant reads it from the
     * context's recorder, so setContext must already have run on that probe; the no-argument
     * variant uses ThreadManagers.getThreadManager().
     */
    public static class ManagerHolder
    {
        public final ProbeThreadManager threadManager;

        protected ManagerHolder(InterceptorProbeBase interceptor)
        {
            this.threadManager = interceptor.contextImpl.getRecorder().getThreadManager();
        }

        protected ManagerHolder() {
            threadManager = ThreadManagers.getThreadManager();
        }
    }

    /**
     * Pairs a payload slot with a depth counter. Example: beginNesting returns true (depth 1); a
     * nested beginNesting returns false (depth 2); endNesting returns null (depth 1); the next
     * endNesting returns the payload (depth 0) and clears it if isResetPayload is true.
     */
    public static class PayloadHolder<T extends BasePayloadInfo> extends ManagerHolder
    {
        public T payload;

        protected int depth;

        public PayloadHolder(InterceptorProbeBase interceptor)
        {
            super(interceptor);
        }

        public boolean beginNesting()
        {
            return depth++ == 0;
        }

        public T endNesting(InterceptorProbeBase interceptor)
        {
            // The depth > 0 guard keeps extra endNesting calls from driving depth negative; such
            // calls return null.
            if (depth > 0 && --depth == 0) {
                T record = payload;
                if (interceptor.isResetPayload()) {
                    payload = null;
                }
                return record;
            } else {
                return null;
            }
        }

        /**
         * Hands over the payload and clears the slot regardless of the current depth.
         */
        public T takePayload()
        {
            T currentPayload = payload;
            payload = null;
            return currentPayload;
        }

        public void setPayload(T payload)
        {
            this.payload = payload;
        }
    }

    /**
     * Concatenates the arrays in argument order. A null array throws NullPointerException on
     * .length, and elements are copied as references.
     */
    public static InterceptionDefinition[] combine(InterceptionDefinition[] m1, InterceptionDefinition[] m2)
    {
        InterceptionDefinition[] result = new InterceptionDefinition[m1.length + m2.length];
        System.arraycopy(m1, 0, result, 0, m1.length);
        System.arraycopy(m2, 0, result, m1.length, m2.length);
        return result;
    }

    public static InterceptionDefinition[] combine(InterceptionDefinition[] m1, InterceptionDefinition[] m2, InterceptionDefinition[] m3)
    {
        InterceptionDefinition[] result = new InterceptionDefinition[m1.length + m2.length + m3.length];
        System.arraycopy(m1, 0, result, 0, m1.length);
        System.arraycopy(m2, 0, result, m1.length, m2.length);
        System.arraycopy(m3, 0, result, m1.length + m2.length, m3.length);
        return result;
    }

    public static InterceptionDefinition[] combine(InterceptionDefinition[] m1, InterceptionDefinition[] m2, InterceptionDefinition[] m3, InterceptionDefinition[] m4)
    {
        InterceptionDefinition[] result = new InterceptionDefinition[m1.length + m2.length + m3.length + m4.length];
        System.arraycopy(m1, 0, result, 0, m1.length);
        System.arraycopy(m2, 0, result, m1.length, m2.length);
        System.arraycopy(m3, 0, result, m1.length + m2.length, m3.length);
        System.arraycopy(m4, 0, result, m1.length + m2.length + m3.length, m4.length);
        return result;
    }

    /**
     * Returns a new array of the same length and order, each entry produced by copyWithRemap on
     * the matching element; the destination array itself is not written.
     */
    public static InterceptionDefinition[] shaded(InterceptionDefinition[] destination, String[] replacements, InterceptionCategory interceptionCategory, InterceptionCategory from)
    {
        InterceptionDefinition[] shaded = new InterceptionDefinition[destination.length];
        for (int i = 0; i < destination.length; i++) {
            shaded[i] = destination[i].copyWithRemap(replacements, interceptionCategory, from);
        }
        return shaded;
    }
}
