/*
 * Static facade that picks a GC data backend once at class load and forwards start, stop, reset,
 * snapshot and write calls to it. The JFR-based backend is used only on a non-IBM JVM of major
 * version 17 or later where jdk.jfr classes load; otherwise a no-op backend writes empty data, and
 * availability records the reason. Each forwarded lifecycle and snapshot call catches any
 * Throwable, prints it and sets failed, so failures in reset, stop, start and snapshot never reach
 * the caller, and afterwards write sends only empty flags.
 */
package com.zendeno.agent.gc;

import com.zendeno.agent.gc.data.GcSnapshot;
import com.zendeno.agent.gc.data.RecordingAvailability;
import com.zendeno.agent.util.JavaVersion;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class GcDataCollector {

  /**
   * write emits one boolean when peekOnly is set and two otherwise, the same layout writeEmpty
   * produces.
   */
  public interface CollectorBackend extends Snapshotable {
    void reset();
    void stop(boolean clearData);
    void start(long streamOffset);

    void write(DataOutputStream dos, boolean peekOnly) throws IOException;

    boolean isAvailable();
  }

  /**
   * Chosen whenever the JFR backend was not created; it records nothing and reports only empty
   * data.
   */
  public static class NoOpCollectorBackend implements GcDataCollector.CollectorBackend {

    public void reset() {
    }

    public void stop(boolean clearData) {
    }

    public void start(long streamOffset) {
    }

    public void write(DataOutputStream dos, boolean peekOnly) throws IOException {
      GcDataCollector.writeEmpty(dos, peekOnly);
    }

    public boolean isAvailable() {
      return false;
    }

    @Override
    public GcSnapshot snapshot(boolean clearData) {
      return GcSnapshot.EMPTY;
    }
  }

  private static final CollectorBackend backend;
  private static final RecordingAvailability availability;
  /**
   * Set when any forwarded call throws and never cleared here, so write keeps sending empty flags
   * for the rest of the run.
   */
  private static volatile boolean failed = false;

  static {
    RecordingAvailability availability0 = RecordingAvailability.UNAVAILABLE_OTHER;
    CollectorBackend backend0 = null;

    try {
      // The IBM check comes first, so an IBM JVM reports UNAVAILABLE_IBM even at version 17 or
      // later.
      if (JavaVersion.isIbmJvm()) {
        availability0 = RecordingAvailability.UNAVAILABLE_IBM;
      } else if (JavaVersion.JAVA_MAJOR_VERSION < 17) {
        availability0 = RecordingAvailability.UNAVAILABLE_JAVA_BELOW_17;
      } else {
        try {
          // initialize=false only checks that the class can be loaded, without running its static
          // initializer.
          Class.forName("jdk.jfr.Enabled", false, GcDataCollector.class.getClassLoader());

          // if returned success, JFR classes are available to the agent
          backend0 = new JfrCollectorBackend();
          availability0 = RecordingAvailability.AVAILABLE;
        } catch (Exception e) {
          availability0 = RecordingAvailability.UNAVAILABLE_JDK_JFR_MODULE_MISSING;
        }
      }
    } catch (Throwable t) { // ensure any error does not affect the application.
      t.printStackTrace();
    }

    // Also reached when an unexpected Throwable interrupted the selection, so backend is never
    // null.
    if (backend0 == null) {
      backend0 = new NoOpCollectorBackend();
    }

    backend = backend0;
    availability = availability0;
  }

  /**
   * Stops recording and deletes all recorded GCs.
   */
  public static void reset() {
    try {
      backend.reset();
    } catch (Throwable t) { // ensure any error does not affect the application.
      t.printStackTrace();
      failed = true;
    }
  }

  /**
   * Stops recording. If recording was active and <code>keepData</code> is true, the data is marked as changed.
   *
   * @param keepData Whether to mark the current data as changed.
   */
  public static void stop(boolean keepData) {
    try {
      backend.stop(keepData);
    } catch (Throwable t) { // ensure any error does not affect the application.
      t.printStackTrace();
      failed = true;
    }
  }

  /**
   * Starts recording, registering flight recorder listeners.
   * Noop if already started.
   */
  public static void start(long streamOffsetInMicros) {
    try {
      backend.start(streamOffsetInMicros);
    } catch (Throwable t) { // ensure any error does not affect the application.
      t.printStackTrace();
      failed = true;
    }
  }

  /**
   * Writes a snapshot of recorded data to the output stream
   *
   * @param out The output stream to write to.
   * @throws IOException Thrown by the underlying stream.
   */
  public static void writeSnapshot(DataOutputStream out) throws IOException {
    // The empty snapshot is the fallback, so the stream still receives well-formed data if the
    // backend throws.
    GcSnapshot snapshot = GcSnapshot.EMPTY;
    try {
      snapshot = backend.snapshot(false);
    } catch (Throwable t) { // ensure any error does not affect the application.
      t.printStackTrace();
      failed = true;
    }
    snapshot.write(out);
  }

  public static Snapshotable getBackend() {
    return backend;
  }

  /**
   * Writes data to the output stream for transmitting to the manager.
   *
   * @param out The output stream to write to.
   * @param peekOnly Whether to write only the started flag.
   * @throws IOException Thrown by the underlying stream.
   */
  public static void write(DataOutputStream out, boolean peekOnly) throws IOException {
    // Once any call has failed, the backend is bypassed and empty flags are written.
    if (failed) {
      writeEmpty(out, peekOnly);
    } else {
      backend.write(out, peekOnly);
    }
  }

  public static RecordingAvailability getAvailability() {
    return availability;
  }

  /**
   * The layout must match the backend's write: one wasStarted flag when peeking, otherwise the
   * active and dirty flags.
   */
  private static void writeEmpty(DataOutputStream out, boolean peekOnly) throws IOException {
    if (peekOnly) {
      out.writeBoolean(false);  // wasStarted
    } else {
      out.writeBoolean(false);  // active
      out.writeBoolean(false);  // dirty
    }
  }

}
