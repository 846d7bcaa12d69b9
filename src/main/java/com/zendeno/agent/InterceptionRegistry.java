/*
 * Hands interception definitions to native code together with the reflected fields and callback
 * method that the native side reads them through. registerInterceptions looks up each Field and
 * the getClassLoaderContextId Method, then passes them all in one native call. Native code can
 * then call getClassLoaderContextId per definition to get a context id taken from its filter
 * category.
 */
package com.zendeno.agent;

import com.zendeno.agent.util.InterceptionCategory;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class InterceptionRegistry {

    /**
     * Parameters are positional, so each Field argument must stay in the slot the native side
     * expects for it.
     */
    private static native void registerInterceptions0(InterceptionDefinition[] definitions, Field classNameField,
            Field methodNameField, Field methodSignatureField, Field enterParameterIndicesField,
            Field parameterNamesField, Field targetObjectParameterIndexField, Field targetClassMethodNameField,
            Field targetClassNameField, Field flagsField, Field filterTypeField,
            Field interceptorIDField, Field priorityField, Field enterInterceptorField,
            Field exitInterceptorField, Class<InterceptionRegistry> callbackClass,
            Method getClassLoaderContextIDMethod);
    
    public static native void setCustomProbeLoader(ClassLoader classLoader);

    /**
     * Returns the filter category's index, or 0 when the definition has no filter.
     */
    public static int getClassLoaderContextId(InterceptionDefinition methodPair) {
        InterceptionCategory filter = methodPair.getFilter();
        if (filter != null) {
            return filter.getIndex();
        }
        return 0;
    }

    /**
     * All lookups are evaluated as arguments before registerInterceptions0 runs, so a single
     * missing field or method means no definitions are registered at all.
     */
    public static void registerInterceptions(InterceptionDefinition[] definitions) {
        try {
            // The first three fields come from InterceptionMethod and the rest from
            // InterceptionDefinition; their order must match the native declaration.
            registerInterceptions0(definitions, InterceptionMethod.class.getDeclaredField("className"),
                    InterceptionMethod.class.getDeclaredField("methodName"),
                    InterceptionMethod.class.getDeclaredField("methodSignature"),
                    InterceptionDefinition.class.getDeclaredField("enterParameterIndices"),
                    InterceptionDefinition.class.getDeclaredField("parameterNames"),
                    InterceptionDefinition.class.getDeclaredField("filterIndex"),
                    InterceptionDefinition.class.getDeclaredField("targetMethodName"),
                    InterceptionDefinition.class.getDeclaredField("targetClassName"),
                    InterceptionDefinition.class.getDeclaredField("flags"),
                    InterceptionDefinition.class.getDeclaredField("filter"),
                    InterceptionDefinition.class.getDeclaredField("interceptorId"),
                    InterceptionDefinition.class.getDeclaredField("priority"),
                    InterceptionDefinition.class.getDeclaredField("enterMethods"),
                    InterceptionDefinition.class.getDeclaredField("exitMethods"),
                    InterceptionRegistry.class,
                    InterceptionRegistry.class.getMethod("getClassLoaderContextId", InterceptionDefinition.class));
        } catch (NoSuchFieldException e) {
            // Lookup failures are only printed; the caller gets no exception and cannot tell that
            // registration was skipped.
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }
}
