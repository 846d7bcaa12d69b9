/*
 * Maps the value kinds used in probe and hook specs to JVM type descriptors. Reference kinds use
 * "L...;" descriptors, and primitives and void use their single-letter codes.
 */
package com.zendeno.agent.probe.classloading;

public enum ValueType {
    OBJECT("Ljava/lang/Object;"),
    CLASS("Ljava/lang/Class;"),
    THROWABLE("Ljava/lang/Throwable;"),
    CALLABLE("Ljava/util/concurrent/Callable;"),
    RUNNABLE("Ljava/lang/Runnable;"),
    SUPPLIER("Ljava/util/function/Supplier;"),
    CONSUMER("Ljava/util/function/Consumer;"),
    FUNCTION("Ljava/util/function/Function;"),
    BOOLEAN("Z"),
    CHAR("C"),
    BYTE("B"),
    SHORT("S"),
    INT("I"),
    FLOAT("F"),
    LONG("J"),
    DOUBLE("D"),
    VOID("V"),
    UNKNOWN("");

    private final String descriptor;

    ValueType(String descriptor) {
        this.descriptor = descriptor;
    }

    public String getDescriptor() {
        return descriptor;
    }

    /**
     * Linear scan in declaration order with exact string matching; a descriptor not listed, e.g.
     * "Ljava/lang/String;", throws IllegalArgumentException.
     */
    public static ValueType fromDescriptor(String desc) {
        for (ValueType vt : values()) {
            if (vt.getDescriptor().equals(desc)) {
                return vt;
            }
        }
        throw new IllegalArgumentException("unknown descriptor " + desc);
    }
}
