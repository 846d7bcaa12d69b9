package com.zendeno.api.agent;

/**
 * Options for {@link Controller#triggerHeapDump(HeapDumpOptions)}. The defaults are a full GC before the dump, all
 * objects, soft references retained, no primitive data, and retained sizes calculated.
 */
public class HeapDumpOptions {
    private boolean fullGc = true;
    private boolean selectRecorded;
    private boolean primitiveData;
    private boolean calculateRetainedSizes = true;
    private boolean retainSoftReferences = true;
    private boolean retainWeakReferences;
    private boolean retainPhantomReferences;
    private boolean retainFinalizerReferences;

    /**
     * Run a full garbage collection before the dump.
     */
    public HeapDumpOptions fullGc(boolean fullGc) {
        this.fullGc = fullGc;
        return this;
    }

    public boolean isFullGc() {
        return fullGc;
    }

    /**
     * Select only the objects recorded by allocation recording.
     */
    public HeapDumpOptions selectRecorded(boolean selectRecorded) {
        this.selectRecorded = selectRecorded;
        return this;
    }

    public boolean isSelectRecorded() {
        return selectRecorded;
    }

    /**
     * Record the values of primitive fields and arrays.
     */
    public HeapDumpOptions primitiveData(boolean primitiveData) {
        this.primitiveData = primitiveData;
        return this;
    }

    public boolean isPrimitiveData() {
        return primitiveData;
    }

    /**
     * Calculate the retained sizes of the objects.
     */
    public HeapDumpOptions calculateRetainedSizes(boolean calculateRetainedSizes) {
        this.calculateRetainedSizes = calculateRetainedSizes;
        return this;
    }

    public boolean isCalculateRetainedSizes() {
        return calculateRetainedSizes;
    }

    /**
     * Keep objects that are reachable only through soft references.
     */
    public HeapDumpOptions retainSoftReferences(boolean retainSoftReferences) {
        this.retainSoftReferences = retainSoftReferences;
        return this;
    }

    public boolean isRetainSoftReferences() {
        return retainSoftReferences;
    }

    /**
     * Keep objects that are reachable only through weak references.
     */
    public HeapDumpOptions retainWeakReferences(boolean retainWeakReferences) {
        this.retainWeakReferences = retainWeakReferences;
        return this;
    }

    public boolean isRetainWeakReferences() {
        return retainWeakReferences;
    }

    /**
     * Keep objects that are reachable only through phantom references.
     */
    public HeapDumpOptions retainPhantomReferences(boolean retainPhantomReferences) {
        this.retainPhantomReferences = retainPhantomReferences;
        return this;
    }

    public boolean isRetainPhantomReferences() {
        return retainPhantomReferences;
    }

    /**
     * Keep objects that are reachable only through finalizer references.
     */
    public HeapDumpOptions retainFinalizerReferences(boolean retainFinalizerReferences) {
        this.retainFinalizerReferences = retainFinalizerReferences;
        return this;
    }

    public boolean isRetainFinalizerReferences() {
        return retainFinalizerReferences;
    }
}
