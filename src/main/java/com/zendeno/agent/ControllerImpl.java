/*
 * Public control facade that turns profiling commands into native calls: CPU, allocation, monitor,
 * telemetry and call-tracer recording, probes, bookmarks, dumps and snapshots. Most commands first
 * call init, which runs Agent.initFromController and refuses the command with a message when no
 * profiling session is active. Missing native code (UnsatisfiedLinkError or NoClassDefFoundError)
 * is reported on standard error instead of being thrown. Heap dumps, heap marking and non-blocking
 * snapshots run on a helper thread named _zendeno_offline_comm that the caller joins, so the call
 * still waits for the work to finish. A file registered with saveSnapshotOnExit is written later
 * by handleShutdownActions.
 */
package com.zendeno.agent;

import com.zendeno.agent.complexity.ComplexityTracker;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.probe.controller.ThreadTrackingProbe;
import com.zendeno.agent.config.SessionLoader;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.util.JavaVersion;
import com.zendeno.agent.util.TempFiles;
import com.zendeno.api.agent.HeapDumpOptions;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.api.agent.TrackingOptions;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.annotation.CheckReturnValue;

public class ControllerImpl {

    private static final String ERROR_MESSAGE = "ZendeNo> Native library not found. Ignoring controller call.";
    private static final String ERROR_MESSAGE_SESSION = "ZendeNo> Profiling session must be configured. Ignoring controller call.";

    /**
     * Neither method that reads or writes this field is synchronized, so volatile is what makes a
     * registration from one thread visible to the shutdown handler on another.
     */
    private static volatile File shutdownSnapshotFile = null;

    /**
     * Read once at class load from the zendeno.disableController system property;
     * Boolean.getBoolean yields true only when the property equals "true", ignoring case.
     */
    private static boolean publicControllerDisabled = Boolean.getBoolean("zendeno.disableController");

    private ControllerImpl() {
    }

    public static boolean isPublicControllerDisabled() {
        return publicControllerDisabled;
    }

    public static void setPublicControllerDisabled(boolean b) {
        publicControllerDisabled = b;
    }

    private static native void startCPURecording0(boolean reset, boolean trackingActive, long zendenoThreadManager);

    private static native void stopCPURecording0();

    private static native void startAllocRecording0(boolean reset);

    private static native void stopAllocRecording0();

    private static native void triggerHeapDump0(boolean fullGc, boolean retainSoft, boolean retainWeak, boolean retainPhantom, boolean retainFinalizer, boolean selectRecorded, boolean data, boolean retained);

    public static synchronized void startCPURecording(boolean reset) {
        startCPURecording(reset, false);
    }

    /**
     * With reset set, probe data is cleared through ProbeHandler.reset before the native start.
     * The native call receives the thread manager's pointer only when active is true and 0
     * otherwise.
     */
    public static synchronized void startCPURecording(boolean reset, boolean active) {
        try {
            if (!init()) return;
            if (reset) {
                ProbeHandler.reset();
            }
            startCPURecording0(reset, active, active ? ZendeNoThreadManager.getZendeNoThreadManager().threadManagerPointer : 0);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError ignored) {
            System.err.println("ZendeNo> Native library not found. Ignoring controller call.");
        }
    }

    /**
     * Tracking options are applied to ThreadTrackingProbe before recording starts; the start
     * itself goes through the path with active false.
     */
    public static synchronized void startCPURecording(boolean reset, TrackingOptions options) {
        ThreadTrackingProbe.enableFromOptions(options);
        startCPURecording(reset);
    }

    public static synchronized void stopCPURecording() {
        try {
            if (!init()) return;
            stopCPURecording0();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError ignored) {
            System.err.println("ZendeNo> Native library not found. Ignoring controller call.");
        }
    }

    public static synchronized void startAllocRecording(boolean reset, TrackingOptions options) {
        ThreadTrackingProbe.enableFromOptions(options);
        startAllocRecording(reset);
    }

    public static synchronized void startAllocRecording(boolean reset) {
        try {
            if (!init()) return;
            startAllocRecording0(reset);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError ignored) {
            System.err.println("ZendeNo> Native library not found. Ignoring controller call.");
        }
    }

    public static synchronized void stopAllocRecording() {
        try {
            if (!init()) return;
            stopAllocRecording0();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError ignored) {
            System.err.println("ZendeNo> Native library not found. Ignoring controller call.");
        }
    }

    public static synchronized void addBookmark(String text) {
        addBookmark(text, null, false);
    }

    /**
     * A null text becomes empty. When a color or an outline is given, a style prefix is prepended.
     * Example: color 0xFF336699 with outline true masks the color to 0x336699 and gives
     * "{#336699,dashed,}text". With no color and a solid outline the prefix is "{#none,solid,}".
     * Integer.toHexString drops leading zeros, so 0x0000FF becomes "ff".
     */
    public static synchronized void addBookmark(String text, Integer color, boolean outline) {
        if (text == null) {
            text = "";
        }

        if (color != null || outline) {
            StringBuilder adjusted = new StringBuilder().append("{#");
            adjusted.append(color != null ? Integer.toHexString(color & 0x00FFFFFF) : "none")
                    .append(',')
                    .append(outline ? "dashed" : "solid")
                    .append(",}")
                    .append(text);
            text = adjusted.toString();
        }

        try {
            if (!init()) return;
            Agent.addBookmark(text);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError ignored) {
            System.err.println("ZendeNo> Native library not found. Ignoring controller call.");
        }
    }

    private static native void triggerMonitorDump0(boolean data);

    public static synchronized void triggerMonitorDump() {
        triggerMonitorDump(true);
    }

    public static synchronized void triggerMonitorDump(boolean data) {
        try {
            if (!init()) return;
            triggerMonitorDump0(data);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError ignored) {
            System.err.println("ZendeNo> Native library not found. Ignoring controller call.");
        }
    }

    private static native void triggerThreadDump0();

    public static synchronized void triggerThreadDump() {
        try {
            if (!init()) return;
            triggerThreadDump0();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError ignored) {
            System.err.println("ZendeNo> Native library not found. Ignoring controller call.");
        }
    }

    public static synchronized void triggerHeapDump(final HeapDumpOptions options) {
        try {
            if (!init()) return;
            // The dump runs on a separate named thread while the caller blocks in join. If the
            // caller is interrupted, its interrupt flag is restored and the method returns while
            // the dump thread may still be running.
            Thread t = (new Thread("_zendeno_offline_comm") {
                public void run() {
                    triggerHeapDumpInternal(options);
                }
            });
            t.start();
            t.join();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError ignored) {
            System.err.println("ZendeNo> Native library not found. Ignoring controller call.");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
    }

    /**
     * Runs the dump on the calling thread and skips init, so neither controller initialization nor
     * the session check happens.
     */
    public static synchronized void triggerHeapDumpImmediate(final HeapDumpOptions options) {
        triggerHeapDumpInternal(options);
    }

    /**
     * Option flags are passed positionally in the order of the native signature; native-library
     * errors are caught here because this may run on the helper thread, out of reach of the
     * caller's catch.
     */
    private static void triggerHeapDumpInternal(final HeapDumpOptions options) {
        try {
            triggerHeapDump0(options.isFullGc(),
                    options.isRetainSoftReferences(),
                    options.isRetainWeakReferences(),
                    options.isRetainPhantomReferences(),
                    options.isRetainFinalizerReferences(),
                    options.isSelectRecorded(),
                    options.isPrimitiveData(),
                    options.isCalculateRetainedSizes());
        } catch (UnsatisfiedLinkError | NoClassDefFoundError ignored) {
            System.err.println("ZendeNo> Native library not found. Ignoring controller call.");
        }
    }

    private static native void markHeap0();

    /**
     * Errors thrown on the worker thread cannot reach the outer catch, so the worker catches its
     * own native-library errors.
     */
    public static synchronized void markHeap() {
        try {
            if (!init()) return;
            Thread t = (new Thread("_zendeno_offline_comm") {
                public void run() {
                    try {
                        markHeap0();
                    } catch (UnsatisfiedLinkError | NoClassDefFoundError ignored) {
                        System.err.println("ZendeNo> Native library not found. Ignoring controller call.");
                    }
                }
            });
            t.start();
            t.join();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError ignored) {
            System.err.println("ZendeNo> Native library not found. Ignoring controller call.");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
    }

    private static native void saveSnapshot0(byte[] encodedFileName, Object javaCollector);

    public static synchronized void saveSnapshot(File snapshot) {
        saveSnapshot(snapshot, false);
    }

    /**
     * Returns the file actually written, which differs from snapshot when saveSnapshotNow falls
     * back to a temporary file. Returns null for a null snapshot, an inactive session, missing
     * native code or an interrupted wait. Non-blocking mode still waits, but does the save on the
     * named helper thread.
     */
    public static synchronized File saveSnapshot(final File snapshot, final boolean blocking) {
        if (snapshot == null) {
            return null;
        }
        try {
            if (!init()) return null;
            if (blocking) {
                return saveSnapshotNow(snapshot);
            } else {
                // A one-element array lets the anonymous thread hand back its result, because
                // captured locals must be effectively final.
                final File[] targetFile = new File[1];
                Thread t = (new Thread("_zendeno_offline_comm") {
                    public void run() {
                        targetFile[0] = saveSnapshotNow(snapshot);
                    }
                });
                t.start();
                t.join();
                return targetFile[0];
            }
        } catch (UnsatisfiedLinkError | NoClassDefFoundError ignored) {
            System.err.println("ZendeNo> Native library not found. Ignoring controller call.");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Makes the path absolute, then replaces it with a new temporary .jps file in the agent temp
     * directory when it is a directory, lacks an existing parent directory, or cannot be opened
     * read-write. A failure of the native save is only printed; TempFiles.deleteAnalysis is still
     * applied and the chosen file is still returned.
     */
    private static File saveSnapshotNow(File targetFile) {
        if (targetFile == null) {
            return null;
        }
        try {
            targetFile = targetFile.getAbsoluteFile();
            if (!targetFile.isDirectory()) {
                if (targetFile.getParentFile() == null || !targetFile.getParentFile().isDirectory()) {
                    targetFile = displaySnapshotError(targetFile, "has no existing parent directory");
                } else if (!isWritable(targetFile)) {
                    targetFile = displaySnapshotError(targetFile, "cannot be written");
                }
            } else {
                targetFile = displaySnapshotError(targetFile, "is a directory");
            }
            saveSnapshot0(JavaVersion.fileToNullTerminatedBytes(targetFile, true), ProbeHandler.getJavaCollector());
        } catch (Throwable t) {
            System.err.println("ZendeNo> Could not save snapshot");
            t.printStackTrace();
        }
        TempFiles.deleteAnalysis(targetFile);
        return targetFile;
    }

    /**
     * Probes by opening the file in "rw" mode, which creates it if it does not exist; any failure
     * counts as not writable.
     */
    private static boolean isWritable(File targetFile) {
        try {
            RandomAccessFile randomAccessFile = new RandomAccessFile(targetFile, "rw");
            randomAccessFile.close();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Prints the reason and returns a newly created, empty temp file named snap*.jps; an
     * IOException from creating it propagates to the caller.
     */
    public static File displaySnapshotError(File targetFile, String message) throws IOException {
        System.err.println("ZendeNo> " + targetFile.getAbsolutePath() + " " + message + ". Using temporary file.");
        targetFile = File.createTempFile("snap", ".jps", AgentEnvironment.getTempDir());
        return targetFile;
    }

    private static native void startThreadProfiling0();

    private static native void stopThreadProfiling0();

    private static native void startVMTelemetryRecording0();

    private static native void stopVMTelemetryRecording0();

    private static native void startCallTracer0(int tracerType, boolean showArguments, boolean showReturnValue);

    private static native void stopCallTracer0();

    public static void startCallTracer(int tracerType, boolean showArguments, boolean showReturnValue) {
        try {
            if (!init()) return;
            startCallTracer0(tracerType, showArguments, showReturnValue);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError ignored) {
            System.err.println("ZendeNo> Native library not found. Ignoring controller call.");
        }
    }

    public static void stopCallTracer() {
        try {
            if (!init()) return;
            stopCallTracer0();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError ignored) {
            System.err.println("ZendeNo> Native library not found. Ignoring controller call.");
        }
    }

    public static void setComplexityRecording(boolean enabled) {
        try {
            if (!init()) return;
            ComplexityTracker.setRecording(enabled);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError ignored) {
            System.err.println("ZendeNo> Native library not found. Ignoring controller call.");
        }
    }

    private static native void startMonitorRecording0(int samplingInterval, int histograms);

    private static native void stopMonitorRecording0();

    public static void startThreadProfiling() {
        try {
            if (!init()) return;
            startThreadProfiling0();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError ignored) {
            System.err.println("ZendeNo> Native library not found. Ignoring controller call.");
        }
    }

    public static void stopThreadProfiling() {
        try {
            if (!init()) return;
            stopThreadProfiling0();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError ignored) {
            System.err.println("ZendeNo> Native library not found. Ignoring controller call.");
        }
    }

    public static void startMonitorRecording(int samplingInterval, int histograms) {
        try {
            if (!init()) return;
            startMonitorRecording0(samplingInterval, histograms);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError ignored) {
            System.err.println("ZendeNo> Native library not found. Ignoring controller call.");
        }
    }

    /**
     * Defaults: samplingInterval 100 and histograms 100000.
     */
    public static void startMonitorRecording() {
        startMonitorRecording(100, 100000);
    }

    public static void stopMonitorRecording() {
        try {
            if (!init()) return;
            stopMonitorRecording0();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError ignored) {
            System.err.println("ZendeNo> Native library not found. Ignoring controller call.");
        }
    }

    public static void startVMTelemetryRecording() {
        try {
            if (!init()) return;
            startVMTelemetryRecording0();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError ignored) {
            System.err.println("ZendeNo> Native library not found. Ignoring controller call.");
        }
    }

    public static void stopVMTelemetryRecording() {
        try {
            if (!init()) return;
            stopVMTelemetryRecording0();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError ignored) {
            System.err.println("ZendeNo> Native library not found. Ignoring controller call.");
        }
    }

    /**
     * A null file is ignored. Only the first registration tells Agent that shutdown actions exist;
     * later calls just replace the target, so the last file given is the one saved.
     */
    public static void saveSnapshotOnExit(File targetFile) {
        if (targetFile == null) return;
        if (shutdownSnapshotFile == null) {
            shutdownSnapshotFile = targetFile;
            Agent.setHasShutdownActions(true);
        } else {
            shutdownSnapshotFile = targetFile;
        }
    }

    /**
     * Saves in blocking mode, so the snapshot is written on the current thread; does nothing if no
     * file was registered.
     */
    static void handleShutdownActions() {
        final File file = shutdownSnapshotFile;
        if (file != null) {
            saveSnapshot(file, true);
        }
    }

    public static void startProbeRecording(String probeID, boolean withOptions, boolean... options) {
        setProbeRecording(probeID, true, withOptions, options);
    }

    /**
     * Stopping passes no options: withOptions is false and the options array is null.
     */
    public static void stopProbeRecording(String probeID) {
        setProbeRecording(probeID, false, false, null);
    }

    public static void startProbeTracking(String probeID, String[] signatures, ProbeObjectType objectType, ProbeValueType valueType) {
        setProbeTracking(probeID, signatures, objectType, valueType, true);
    }

    public static void stopProbeTracking(String probeID, String[] signatures, ProbeObjectType objectType, ProbeValueType valueType) {
        setProbeTracking(probeID, signatures, objectType, valueType, false);
    }

    /**
     * An IllegalArgumentException, whether from building TrackingInfo or from Agent, is reported
     * as tracking being unavailable for that value type, object type and probe, instead of being
     * thrown.
     */
    private static synchronized void setProbeTracking(String probeID, String[] signatures, ProbeObjectType objectType, ProbeValueType valueType, boolean enabled) {
        try {
            if (!init()) {
                return;
            }
            final TrackingInfo trackingInfo = new TrackingInfo(signatures, objectType, valueType);
            Agent.setProbeTracking(probeID, trackingInfo, enabled, true);
        } catch (IllegalArgumentException ex) {
            System.err.println("ZendeNo> Tracking " + valueType + " of " + objectType + " for " + probeID + " is not available");
        } catch (UnsatisfiedLinkError | NoClassDefFoundError ignored) {
            System.err.println("ZendeNo> Native library not found. Ignoring controller call.");
        }
    }

    public static synchronized void setProbeRecording(String probeID, boolean enabled, boolean withOptions, boolean[] options) {
        try {
            if (!init()) return;
            // Legacy probe identifiers are translated before reaching Agent, so callers may use
            // either form.
            String internalProbeID = ProbeConfiguration.mapLegacyProbe(probeID);
            Agent.setProbeRecording(internalProbeID, enabled, withOptions, options, true);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError ignored) {
            System.err.println("ZendeNo> Native library not found. Ignoring controller call.");
        }
    }

    /**
     * Runs Agent.initFromController on every call, then gates the command on
     * SessionLoader.sessionActive. A false result means the caller must return without doing
     * anything, which the annotation asks callers not to ignore.
     */
    @CheckReturnValue
    private static boolean init() {
        Agent.initFromController();
        if (!SessionLoader.sessionActive) {
            System.err.println(ERROR_MESSAGE_SESSION);
            return false;
        }
        return true;
    }

    /**
     * Not gated by init, so the group is toggled even without an active session.
     */
    public static void enableTriggerGroup(boolean enabled, String group) {
        try {
            TriggerManager.setGroupEnabled(enabled, group);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError ignored) {
            System.err.println("ZendeNo> Native library not found. Ignoring controller call.");
        }
    }

    /**
     * Writes the global flag directly, with no init, no native call and no error handling.
     */
    public static void enableTriggers(boolean state) {
        TriggerManager.globalEnabled = state;
    }
}
