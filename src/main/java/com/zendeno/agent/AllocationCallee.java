/*
 * Reports allocated objects and arrays to a native registration routine, but only while the
 * volatile allocRecording flag is set; every entry point reads that flag first and does nothing
 * when it is off. Multi-dimensional arrays are walked depth first, so nested sub-arrays are
 * registered before their parent. init makes one registration call with recording forced off, then
 * restores the previous flag.
 */
package com.zendeno.agent;

public class AllocationCallee {

    static volatile boolean allocRecording = false;
    private static final Class CLASS_CLASS = Class.class;

    private static native void registerAllocation0(Object o, Class clazz);

    static void init() {
        boolean oldAllocRecording = allocRecording;
        allocRecording = false;
        registerAllocation0(new Object(), Object.class);
        allocRecording = oldAllocRecording;
    }

    public static void __ejt_alloc(Object o) {
        if (allocRecording) {
            Class<?> clazz = o.getClass();
            if (clazz != CLASS_CLASS) {
                registerAllocation0(o, clazz);
            }
        }
    }

    public static void __ejt_array_alloc(Object o) {
        if (allocRecording) {
            registerAllocation0(o, o.getClass());
        }
    }

    public static void __ejt_array_alloc(Object o, int[] dims) {
        if (allocRecording) {
            __ejt_array_alloc(o, dims.length);
        }
    }

    public static void __ejt_array_alloc(Object o, int dimensions) {
        if (allocRecording) {
            // Example: dimensions 2 on an int[3][4] registers the three int[4] rows first, then
            // the outer array.
            if (dimensions > 1) {
                Object[] obj = (Object[]) o;
                for (Object child : obj) {
                    __ejt_array_alloc(child, dimensions - 1);
                }
            }
            registerAllocation0(o, o.getClass());
        }
    }

    public static boolean isAllocRecording() {
        return allocRecording;
    }
}
