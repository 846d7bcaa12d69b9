/*
 * Filter that answers two MethodFilter hooks by reflectively calling no-arg boolean methods on the
 * probe config: isPayloads decides whether events are enabled and isReentrant supplies the payload
 * flag.
 */
package com.zendeno.agent.probe.reflect;

import com.zendeno.agent.util.ReflectionUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectiveFlagsProbe extends MethodFilter {

    ReflectiveFlagsProbe(Class<?> configurerClass) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        super(configurerClass);
    }

    @Override
    protected boolean readEventsEnabled(Class<?> t, Object probeConfig) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        Method method = ReflectionUtil.makeAccessible(t.getMethod("isPayloads"));
        // The result is unboxed, so a null return throws NullPointerException and a non-Boolean
        // throws ClassCastException.
        return (Boolean) method.invoke(probeConfig);
    }

    @Override
    protected boolean readPayloadFlag(Class<?> t, Object probeConfig) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        Method method = ReflectionUtil.makeAccessible(t.getMethod("isReentrant"));
        return (Boolean) method.invoke(probeConfig);
    }
}
