package com.zendeno.api.agent;

import com.zendeno.agent.ControllerImpl;

import java.io.File;

/**
 * The in-app controller API: a program running with the profiling agent starts and stops recordings, takes dumps and
 * saves snapshots with these static calls. A thin facade over the agent's ControllerImpl; a call is ignored with a
 * message when no profiling session is active or the agent's native library is not loaded.
 */
public class Controller {

    private Controller() {
    }

    public static void startCPURecording(boolean reset) {
        ControllerImpl.startCPURecording(reset);
    }

    public static void startCPURecording(boolean reset, TrackingOptions trackingOptions) {
        ControllerImpl.startCPURecording(reset, trackingOptions);
    }

    public static void stopCPURecording() {
        ControllerImpl.stopCPURecording();
    }

    public static void startAllocRecording(boolean reset) {
        ControllerImpl.startAllocRecording(reset);
    }

    public static void startAllocRecording(boolean reset, TrackingOptions trackingOptions) {
        ControllerImpl.startAllocRecording(reset, trackingOptions);
    }

    public static void stopAllocRecording() {
        ControllerImpl.stopAllocRecording();
    }

    public static void startProbeRecording(String probeName, boolean events) {
        ControllerImpl.startProbeRecording(probeName, events);
    }

    public static void startProbeRecording(String probeName, ProbeRecordingOptions options) {
        ControllerImpl.startProbeRecording(probeName, options.isEvents(), options.isConnectionLeaks());
    }

    public static void stopProbeRecording(String probeName) {
        ControllerImpl.stopProbeRecording(probeName);
    }

    public static void startProbeTracking(String probeName, String[] descriptions, ProbeObjectType objectType, ProbeValueType valueType) {
        ControllerImpl.startProbeTracking(probeName, descriptions, objectType, valueType);
    }

    public static void stopProbeTracking(String probeName, String[] descriptions, ProbeObjectType objectType, ProbeValueType valueType) {
        ControllerImpl.stopProbeTracking(probeName, descriptions, objectType, valueType);
    }

    public static void startComplexityRecording() {
        ControllerImpl.setComplexityRecording(true);
    }

    public static void stopComplexityRecording() {
        ControllerImpl.setComplexityRecording(false);
    }

    public static void startCallTracer(int tracerType, boolean showArguments, boolean showReturnValue) {
        ControllerImpl.startCallTracer(tracerType, showArguments, showReturnValue);
    }

    public static void stopCallTracer() {
        ControllerImpl.stopCallTracer();
    }

    public static void startMonitorRecording() {
        ControllerImpl.startMonitorRecording();
    }

    public static void startMonitorRecording(int samplingInterval, int histograms) {
        ControllerImpl.startMonitorRecording(samplingInterval, histograms);
    }

    public static void stopMonitorRecording() {
        ControllerImpl.stopMonitorRecording();
    }

    public static void addBookmark(String description) {
        ControllerImpl.addBookmark(description);
    }

    /**
     * @param color the RGB value of the bookmark's color
     * @param dashed whether the bookmark line is dashed
     */
    public static void addBookmark(String description, int color, boolean dashed) {
        ControllerImpl.addBookmark(description, color, dashed);
    }

    public static void triggerThreadDump() {
        ControllerImpl.triggerThreadDump();
    }

    public static void triggerMonitorDump() {
        ControllerImpl.triggerMonitorDump();
    }

    public static void triggerHeapDump() {
        ControllerImpl.triggerHeapDump(new HeapDumpOptions());
    }

    public static void triggerHeapDump(HeapDumpOptions options) {
        ControllerImpl.triggerHeapDump(options);
    }

    public static void markHeap() {
        ControllerImpl.markHeap();
    }

    public static void saveSnapshot(File file) {
        ControllerImpl.saveSnapshot(file);
    }

    public static void saveSnapshotOnExit(File file) {
        ControllerImpl.saveSnapshotOnExit(file);
    }

    public static void startThreadProfiling() {
        ControllerImpl.startThreadProfiling();
    }

    public static void stopThreadProfiling() {
        ControllerImpl.stopThreadProfiling();
    }

    public static void startVMTelemetryRecording() {
        ControllerImpl.startVMTelemetryRecording();
    }

    public static void stopVMTelemetryRecording() {
        ControllerImpl.stopVMTelemetryRecording();
    }

    /**
     * @throws IllegalArgumentException if no trigger of the active session has this group ID
     */
    public static void enableTriggerGroup(boolean enabled, String groupId) throws IllegalArgumentException {
        ControllerImpl.enableTriggerGroup(enabled, groupId);
    }

    public static void enableTriggers(boolean enabled) {
        ControllerImpl.enableTriggers(enabled);
    }
}
