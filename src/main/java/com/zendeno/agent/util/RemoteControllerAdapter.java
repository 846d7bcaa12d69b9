/*
 * Exposes profiler control operations as a management bean, and each operation forwards to a
 * static method of ControllerImpl. The adapter keeps no state of its own, so every instance drives
 * the same controller. A few methods translate on the way: heap dump options are built from
 * booleans, a saved snapshot comes back as a path string or null, two complexity operations share
 * one setter, and relative file names can be turned into absolute paths.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.api.agent.HeapDumpOptions;
import com.zendeno.api.agent.mbean.RemoteControllerMBean;

import java.io.File;
import java.io.IOException;

public class RemoteControllerAdapter implements RemoteControllerMBean {
    public void startCPURecording(boolean isSampling) {
        ControllerImpl.startCPURecording(isSampling);
    }

    public void stopCPURecording() {
        ControllerImpl.stopCPURecording();
    }

    public void startAllocRecording(boolean isLive) {
        ControllerImpl.startAllocRecording(isLive);
    }

    public void stopAllocRecording() {
        ControllerImpl.stopAllocRecording();
    }

    public void addBookmark(String text) {
        ControllerImpl.addBookmark(text);
    }

    /**
     * Each boolean feeds one builder option in order: performGc to fullGc, currentSelection to
     * selectRecorded, commentRecord to primitiveData, and isCalculateRetention to
     * calculateRetainedSizes.
     */
    public void triggerHeapDumpWithOptions(boolean performGc, boolean currentSelection, boolean commentRecord, boolean isCalculateRetention) {
        ControllerImpl.triggerHeapDump(new HeapDumpOptions()
                .fullGc(performGc)
                .selectRecorded(currentSelection)
                .primitiveData(commentRecord)
                .calculateRetainedSizes(isCalculateRetention)
        );
    }

    public void triggerHeapDump() {
        // The default dump turns on full GC, primitive data and retained sizes, and leaves
        // selectRecorded off.
        triggerHeapDumpWithOptions(true, false, true, true);
    }

    public void markHeap() {
        ControllerImpl.markHeap();
    }

    /**
     * The name is passed as a File, with false as the second argument. When the controller returns
     * null, the remote caller gets a null path instead of a File.
     */
    public String saveSnapshot(String filename) {
        File f = ControllerImpl.saveSnapshot(new File(filename), false);
        if (f!=null) {
            return f.getPath();
        } else {
            return null;
        }
    }

    public void startThreadProfiling() {
        ControllerImpl.startThreadProfiling();
    }

    public void stopThreadProfiling() {
        ControllerImpl.stopThreadProfiling();
    }

    public void startVMTelemetryRecording() {
        ControllerImpl.startVMTelemetryRecording();
    }

    public void stopVMTelemetryRecording() {
        ControllerImpl.stopVMTelemetryRecording();
    }

    public void saveSnapshotOnExit(String filename) {
        ControllerImpl.saveSnapshotOnExit(new File(filename));
    }

    /**
     * The name and flag go to the controller unchanged, so whatever IllegalArgumentException it
     * raises reaches the remote caller directly.
     */
    public void enableTriggerGroup(boolean enable, String name) throws IllegalArgumentException {
        ControllerImpl.enableTriggerGroup(enable, name);
    }

    public void enableTriggers(boolean isEnable) {
        ControllerImpl.enableTriggers(isEnable);
    }

    public void startComplexityRecording() {
        // Start and stop share one controller setter and differ only in the flag passed to it.
        ControllerImpl.setComplexityRecording(true);
    }

    public void stopComplexityRecording() {
        ControllerImpl.setComplexityRecording(false);
    }

    public void startMonitorRecording() {
        ControllerImpl.startMonitorRecording();
    }

    /**
     * This overload lets the caller set depth and sampling interval; the no-argument version
     * leaves those choices to the controller.
     */
    public void startMonitorRecording(int depth, int samplingInterval) {
        ControllerImpl.startMonitorRecording(depth, samplingInterval);
    }

    public void stopMonitorRecording() {
        ControllerImpl.stopMonitorRecording();
    }

    public void triggerThreadDump() {
        ControllerImpl.triggerThreadDump();
    }

    public void triggerMonitorDump() {
        ControllerImpl.triggerMonitorDump();
    }

    public void startProbeRecording(String probeTypeName, boolean isSave, boolean isRetainedSizes) {
        ControllerImpl.startProbeRecording(probeTypeName, isSave, isRetainedSizes);
    }

    public void stopProbeRecording(String probeName) {
        ControllerImpl.stopProbeRecording(probeName);
    }

    /**
     * Absolute names come back unchanged and are not canonicalized. Relative names are resolved by
     * getCanonicalPath against the working directory, so "snap/../a.snap" run from /home/run gives
     * "/home/run/a.snap". An IOException is printed and yields null.
     */
    public String convertToAbsolutePath(String fileName) {
        File file = new File(fileName);
        if (file.isAbsolute()) {
            return file.getPath();
        } else {
            try {
                return file.getCanonicalPath();
            } catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }
        }
    }
}
