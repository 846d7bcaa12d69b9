/*
 * Base for probes built by reflection from an embedded-API probe class. The constructor
 * instantiates that class through its no-argument constructor and reads name, description and
 * flags from its getName, getDescription, isEvents and isDefaultTelemetries methods. It then
 * builds the metadata, runs the configure hook and collects annotated telemetry methods in
 * declaration order. Afterwards the registry assigns loadTime and calls initialize, which sets
 * contextId for createPayload. The probe class is held weakly and refreshed by updateProbeClass.
 */
package com.zendeno.agent.probe.reflect;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.custom.ProbeBase;
import com.zendeno.agent.probe.custom.ProbeTypeConfigurer;
import com.zendeno.agent.probe.intercept.TelemetryEntry;
import com.zendeno.agent.probe.intercept.TelemetryRegistry;
import com.zendeno.agent.probe.telemetry.TelemetryInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.ReflectionUtil;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.annotation.OverridingMethodsMustInvokeSuper;

public abstract class MethodFilter extends ProbeTypeConfigurer {
    public final String className;

    /**
     * A weak reference does not keep the probe class, or its loader, reachable; getProbeClass
     * returns null once it is collected.
     */
    WeakReference<Class<?>> probeClassRef;

    /**
     * Sequential id assigned when the probe is registered.
     */
    public int loadTime;
    /**
     * Metadata id of the probe context, set in {@link #initialize()}.
     */
    protected int contextId;
    public int metaId;

    private final boolean eventsEnabled;

    /**
     * When true, PayloadProbe still opens a nested split of a probe already on the thread's stack,
     * without payload.
     */
    public final boolean payloadAllowed;

    protected final MetaDataImpl metaData;

    /**
     * Yields an inert filter: empty name, no class, no events and no payloads.
     */
    protected MethodFilter() {
        className = "";
        probeClassRef = new WeakReference<>(null);
        eventsEnabled = false;
        payloadAllowed = false;
        metaData = (MetaDataImpl) MetaDataImpl.create("");
    }

    protected MethodFilter(Class<?> probeClass) throws
            NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        className = probeClass.getName();
        probeClassRef = new WeakReference<>(probeClass);
        // Requires a declared no-argument constructor; any failure in these reflective calls
        // propagates out of this constructor.
        Object probe = createInstance(probeClass);

        Method getNameMethod = probeClass.getMethod("getName");
        getNameMethod = ReflectionUtil.makeAccessible(getNameMethod);
        String name = (String) getNameMethod.invoke(probe);

        // These hooks, and configure below, run inside the superclass constructor before subclass
        // field initializers, so overrides must not rely on subclass fields.
        payloadAllowed = readPayloadFlag(probeClass, probe);

        eventsEnabled = readEventsEnabled(probeClass, probe);

        Method isEventsMethod = probeClass.getMethod("isEvents");
        isEventsMethod = ReflectionUtil.makeAccessible(isEventsMethod);
        boolean events = ((Boolean) isEventsMethod.invoke(probe));

        Method isDefaultTelemetriesMethod = probeClass.getMethod("isDefaultTelemetries");
        isDefaultTelemetriesMethod = ReflectionUtil.makeAccessible(isDefaultTelemetriesMethod);
        boolean defaultTelemetryMetaData = ((Boolean) isDefaultTelemetriesMethod.invoke(probe));

        metaData = (MetaDataImpl) ProbeMetaData.create(name);
        metaData.payload(eventsEnabled);
        Method getDescriptionMethod = probeClass.getMethod("getDescription");
        getDescriptionMethod = ReflectionUtil.makeAccessible(getDescriptionMethod);
        String description = (String) getDescriptionMethod.invoke(probe);
        if (description != null) {
            metaData.description(description);
        }
        // Payload name, events flag and type ids are set only for event-enabled probes; default
        // telemetries also need isDefaultTelemetries.
        if (eventsEnabled) {
            metaData.payloadName(name);
            metaData.events(events);

            int[] typeIds = configureTelemetryTypes(probeClass, probe);

            if (defaultTelemetryMetaData) {
                // Both default telemetries cover the type ids returned by configureTelemetryTypes.
                metaData.addCountTelemetry("Events", typeIds, "", false);
                metaData.addAverageDurationTelemetry("Average Duration", typeIds, "", false);
            }

        }
        configure(probeClass, probe, defaultTelemetryMetaData);

        // Runs after configure, so the hook sees metadata without the declared telemetries.
        collectTelemetries(probeClass);
    }

    /**
     * Hook for subclasses, called before the telemetry methods of the probe
     * class are collected.
     */
    protected void configure(Class<?> probeClass, Object probe, boolean defaultTelemetryMetaData) throws
            NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    }

    protected final Object createInstance(Class<?> probeImplClass) throws
            InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        Constructor<?> ctor = probeImplClass.getDeclaredConstructor();

        ctor = ReflectionUtil.makeAccessible(ctor);

        return ctor.newInstance();
    }

    protected boolean readEventsEnabled(Class<?> probeClass, Object probe) throws
            IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return true;
    }

    protected boolean readPayloadFlag(Class<?> probeClass, Object probe) throws
            IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return false;
    }

    protected int[] configureTelemetryTypes(Class<?> probeClass, Object probe) throws
            NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        return configureCustomTypes(metaData, null);
    }

    private void collectTelemetries(Class<?> probeClass) throws
            NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // First sort all methods and then register
        // the telemetry methods. This ensures that the
        // order of the telemetries matches the order
        // in which the telemetries are declared in the
        // class.

        TelemetryRegistry telemetryRegistry = new TelemetryRegistry();
        // Falls back to reflection order if the class file cannot be read.
        Method[] sortedMethods = TelemetryMethodScanner.sortedDeclaredMethods(probeClass);
        for (Method method : sortedMethods) {

            // Find all public static methods without arguments that
            // return a numeric type.

            if (isTelemetryMethod(method)) {

                for (Annotation annotation : method.getDeclaredAnnotations()) {
                    // Matched by name suffix, so an annotation type named Telemetry in any package
                    // counts; the break keeps at most one entry per method.
                    if (annotation.annotationType().getName().endsWith(".Telemetry")) {
                        ReflectionUtil.makeAccessible(method);

                        TelemetryInfo telemetryInfo = new TelemetryInfo(annotation);

                        telemetryRegistry.register(new TelemetryEntry(telemetryInfo, telemetryInfo.getFormat().isAllDefault(), method));

                        break;
                    }
                }

            }
        }

        // These entries are what resetTelemetries walks and what ProbeRegistry checks when
        // deciding to register the probe.
        getTelemetries().addAll(telemetryRegistry.applyTo(metaData));
    }

    @Override
    protected Class getProbeClass() {
        return probeClassRef.get();
    }

    /**
     * Example: public static long count() qualifies; an instance method, one with a parameter, or
     * one returning boolean does not.
     */
    public static boolean isTelemetryMethod(Method method) {
        int modifiers = method.getModifiers();
        return Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers)
                && method.getParameterTypes().length == 0 && isNumericType(method.getReturnType());
    }

    private static boolean isNumericType(Class<?> type) {
        // boxed numbers or numeric primitives
        boolean isBoxed = Number.class.isAssignableFrom(type);

        // Number.class.isAssignableFrom accepts Integer, BigDecimal and any other Number subclass;
        // char and boolean are excluded.
        return isBoxed || (type == int.class || type == long.class || type == double.class
                || type == float.class || type == short.class || type == byte.class);
    }

    @Override
    public ProbeMetaData getMetaData() {
        return metaData;
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        return new InterceptionDefinition[0];
    }

    public ProbeBase createPayload(Enum<?> eventOrdinal, Object controlObject) {
        return ProbeBase.create(contextId, eventOrdinal, controlObject);
    }

    public ProbeBase createNamedPayload(String name) {
        // An inactive probe yields null, which PayloadProbe treats as a split without payload.
        if (isActive()) {
            return new ProbeBase(this.contextImpl, name, contextId);
        }

        return null;
    }

    public void enterEvent(ZendeNoThreadManager threadManager, ProbeBase probeBase, boolean outputTriggersActive) {
        ProbeEvent event = contextImpl.customEvent(threadManager, probeBase, probeBase.getEventOrdinal(), probeBase.getControlObject());
        // The writer gets probeBase.copy(), while the context event is built from the original.
        contextImpl.getEventWriter().addPayload(threadManager, probeBase.copy(), outputTriggersActive);
        contextImpl.addEvent(event);
    }

    public void exitEvent(ZendeNoThreadManager threadManager, ProbeBase probeBase) {
        ProbeEvent event = contextImpl.customEvent(threadManager, probeBase, probeBase.getEventOrdinal(), probeBase.getControlObject());
        contextImpl.getEventWriter().addPayload(threadManager, probeBase.copy());
        contextImpl.addEvent(event);
    }

    public ProbeContext2 getContext() {
        return contextImpl;
    }

    @Override
    public void setRecording(boolean recording, boolean forceRecordEvents, boolean forceRecordPayloads) {
        super.setRecording(recording, forceRecordEvents, forceRecordPayloads);

        // Stopping recording also resets every telemetry method.
        if (!recording) {
            resetTelemetries();
        }
    }

    protected void resetTelemetries() {
        for (TelemetryEntry telemetry : getTelemetries()) {
            telemetry.resetMethod();
        }
    }

    public void updateProbeClass(Class probeClass, boolean loadReflectiveMethods) {
        // true is passed only by the register calls; otherwise the class and telemetries are
        // replaced only after the weak reference was cleared.
        if (loadReflectiveMethods || probeClassRef.get() == null) {
            probeClassRef = new WeakReference<>(probeClass);

            resetTelemetries();
        }
    }

    public boolean isActive() {
        return recording && eventsEnabled;
    }

    public boolean hasEvents() {
        return eventsEnabled;
    }

    @OverridingMethodsMustInvokeSuper
    public void initialize() {
        // contextId stays 0 until this runs; overrides must call super.
        ProbeContext2 context = getContext();
        contextId = context.getMetaDataId2();
    }
}
