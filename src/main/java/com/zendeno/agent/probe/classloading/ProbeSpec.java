/*
 * Annotation that describes one probe: the target method name and value types, with an id, order
 * and index defaulting to 0, 0 and -1.
 */
package com.zendeno.agent.probe.classloading;

public @interface ProbeSpec {
    long id() default 0;

    String methodName();

    ValueType[] argumentTypes() default {};

    ValueType[] returnTypes() default {};

    ValueType returnType() default ValueType.UNKNOWN;

    int order() default 0;

    int index() default -1;
}
