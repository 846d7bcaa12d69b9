package com.zendeno.api.agent.mbean;

/**
 * The agent's controller as a JMX MBean, registered as com.zendeno.api.agent.mbean:type=RemoteController on the
 * platform MBean server or on the agent's own JMX server (system property zendeno.jmxServerPort). jpcontroller
 * drives a profiled JVM through it.
 */
public interface RemoteControllerMBean {

    void startCPURecording(boolean reset);

    void stopCPURecording();

    void startAllocRecording(boolean reset);

    void stopAllocRecording();

    void addBookmark(String description);

    void triggerHeapDumpWithOptions(boolean fullGc, boolean onlyRecorded, boolean primitiveData, boolean calculateRetainedSizes);

    void triggerHeapDump();

    void markHeap();

    /**
     * @return the path of the saved snapshot, or null if it could not be saved
     */
    String saveSnapshot(String file);

    void startThreadProfiling();

    void stopThreadProfiling();

    void startVMTelemetryRecording();

    void stopVMTelemetryRecording();

    void saveSnapshotOnExit(String file);

    void enableTriggerGroup(boolean enabled, String groupId) throws IllegalArgumentException;

    void enableTriggers(boolean enabled);

    void startComplexityRecording();

    void stopComplexityRecording();

    void startMonitorRecording();

    void startMonitorRecording(int samplingInterval, int histograms);

    void stopMonitorRecording();

    void triggerThreadDump();

    void triggerMonitorDump();

    void startProbeRecording(String probeName, boolean events, boolean recordSpecial);

    void stopProbeRecording(String probeName);

    String convertToAbsolutePath(String file);
}
