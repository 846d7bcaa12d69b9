/*
 * Probe filter configured reflectively from a configurer class. When the configurer's
 * getControlObjectName(Object) resolves to a declaration outside the PayloadProbe type of the
 * filter's package, that method and a configurer instance name control objects in
 * getUnrecordedCreationText; otherwise the superclass text is used. configure and
 * configureTelemetryTypes read isControlObjects and getCustomTypes from the probe config.
 */
package com.zendeno.agent.probe.reflect;

import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.probe.custom.ProbeTypeConfigurer;
import com.zendeno.agent.util.ReflectionUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectiveControlProbe extends MethodFilter {

    private final boolean custom;

    private Method method;
    private Object handler;

    ReflectiveControlProbe() {
        custom = false;
    }

    ReflectiveControlProbe(Class filterClass, Class<?> configurerClass) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        super(configurerClass);

        Method method = findNameMethod(configurerClass);

        String methodDeclaringClass = method.getDeclaringClass().getName();
        String baseInterfaceName = filterClass.getPackage().getName() + ".PayloadProbe";

        // custom is true when the resolved declaration comes from any type other than the base
        // PayloadProbe type, such as an override in the configurer class.
        custom = !methodDeclaringClass.equals(baseInterfaceName);

        if (custom) {
            this.method = method;
            handler = createInstance(configurerClass);
        }
    }

    @Override
    protected void configure(Class<?> t, Object probeConfig, boolean eachPayload) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Method method = ReflectionUtil.makeAccessible(t.getMethod("isControlObjects"));

        Boolean hasControlObjects = (Boolean)method.invoke(probeConfig);

        // The control object view is turned on only when the config reports control objects, and
        // the open-object telemetry is added only if eachPayload is also set.
        if (hasControlObjects) {
            metaData.controlObjectView(true);

            if (eachPayload)
                metaData.addOpenControlObjectTelemetry("Recorded Open Control Objects");
        }

    }

    private static Method findNameMethod(Class<?> configurerClass) throws NoSuchMethodException {
        Method nameMethod = configurerClass.getMethod("getControlObjectName", Object.class);

        return ReflectionUtil.makeAccessible(nameMethod);
    }

    @Override
    protected void resetTelemetries() {
        super.resetTelemetries();

        // Clearing these makes getUnrecordedCreationText rebuild them on its next call, as long as
        // probeClassRef still yields the class.
        method = null;
        handler = null;
    }

    @Override
    public String getUnrecordedCreationText(Object controlObject) {
        if (custom) {
            // Copies into locals so the null check and the invoke see the same values; rebuilt
            // ones serve only this call and are not stored back.
            Method method = this.method;
            Object handler = this.handler;

            if (method == null || handler == null) {
                Class configurerClass = probeClassRef.get();
                if (configurerClass != null) {
                    try {
                        handler = createInstance(configurerClass);
                        method = findNameMethod(configurerClass);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }

            if (method != null && handler != null) {
                // Instrumentation is ignored around the configurer callback and restored only if
                // it was not already ignored, so an outer caller's setting is kept.
                boolean oldIgnored = InstrumentationCallee.setIgnoredForInstrumentation(true);
                try {
                    return (String) method.invoke(handler, controlObject);
                } catch (Throwable e) {
                    // Reflective failures arrive wrapped, so the cause is unwrapped to put the
                    // configurer's own exception into the returned text.
                    if (e.getCause() != null)
                        e = e.getCause();
                    return "ERROR: " + e.toString();
                } finally {
                    if (!oldIgnored)
                        InstrumentationCallee.setIgnoredForInstrumentation(false);
                }
            }
        }

        return super.getUnrecordedCreationText(controlObject);
    }

    @Override
    protected int[] configureTelemetryTypes(Class<?> t, Object probeConfig) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        final Method getCustomTypes = ReflectionUtil.makeAccessible(t.getMethod("getCustomTypes"));
        Class customTypes = (Class) getCustomTypes.invoke(probeConfig);
        return ProbeTypeConfigurer.configureCustomTypes(metaData, customTypes);
    }

    @Override
    public void initialize() {
        super.initialize();

    }
}
