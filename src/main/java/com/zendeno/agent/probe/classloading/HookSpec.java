/*
 * Annotation that names one hooked method, its optional argument types, an index defaulting to -1,
 * and whether the hook is required.
 */
package com.zendeno.agent.probe.classloading;

public @interface HookSpec {
    String methodName();

    ValueType[] argumentTypes() default {};

    int index() default -1;

    boolean required() default false;
}
