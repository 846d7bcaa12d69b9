/*
 * Collects GC data by streaming JDK Flight Recorder events on a daemon thread into static buffers
 * that snapshot copies out. start opens a RecordingStream, enables GC, pause, heap, metaspace,
 * reference, configuration and flag events, registers a listener for each, and starts streaming;
 * stop closes the stream. Every listener and snapshot locks on gcEvents, so all buffers are read
 * and written under one monitor, while start and stop synchronize on the instance. The active,
 * dirty and wasStarted flags feed write, which reports the recording state and clears dirty after
 * each full write.
 */
package com.zendeno.agent.gc;

import com.zendeno.agent.gc.data.GcSnapshot;
import com.zendeno.agent.gc.data.HeapSummary;
import com.zendeno.agent.gc.data.MemoryPoolRecord;
import com.zendeno.agent.gc.data.MetaspaceSummary;
import com.zendeno.agent.gc.data.PhasePause;
import com.zendeno.agent.util.collections.primitive.LongValueBuffer;
import com.zendeno.agent.util.collections.primitive.LongValues;

import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import jdk.jfr.EventSettings;
import jdk.jfr.FlightRecorder;
import jdk.jfr.ValueDescriptor;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedObject;
import jdk.jfr.consumer.RecordingStream;

class JfrCollectorBackend implements GcDataCollector.CollectorBackend {
  public static final HeapSummary[] EMPTY_HEAP_SUMMARIES = new HeapSummary[0];
  public static final MetaspaceSummary[] EMPTY_METASPACE_SUMMARIES = new MetaspaceSummary[0];
  public static final MemoryPoolRecord[] EMPTY_POOLS = new MemoryPoolRecord[0];

  /**
   * start returns early while this is non-null; stop closes it and sets it back to null.
   */
  private static RecordingStream recordingStream;

  /**
   * Also serves as the monitor that guards every buffer below, extraValues and the flagCache
   * assignment.
   */
  private static final List<MemoryPoolRecord> gcEvents = new ArrayList<>();
  private static final List<HeapSummary> heapSummaries = new ArrayList<>();
  private static final List<MetaspaceSummary> metaspaceSummaries = new ArrayList<>();
  private static final List<PhasePause> pauseEvents = new ArrayList<>();

  /**
   * Keys are an event name, a slash and a field name from the configuration events; the latest
   * value for a key replaces the earlier one.
   */
  private static final Map<String, Object> extraValues = new HashMap<>();

  /**
   * Holds one long from ReferenceCodec.pack per reference-statistics event.
   */
  private static final LongValues referenceStats = new LongValueBuffer();

  private static FlagValueCache flagCache;

  // Collect GC phase pause stats
  private static final LongValues gcPauseStats = new LongValueBuffer(100);
  private static final LongValues youngGcTimes = new LongValueBuffer(100);
  private static final LongValues oldGcTimes = new LongValueBuffer(100);

  /**
   * Guarded by gcEvents; start sets it to true and only a clearing snapshot sets it to false,
   * since stop leaves it unchanged.
   */
  private static boolean recording = false;

  /**
   * Read by write without locking. start sets all three; stop clears active, each full write
   * clears dirty, and wasStarted stays true once set.
   */
  private static volatile boolean active = false;
  private static volatile boolean dirty = false;
  private static volatile boolean wasStarted = false;

  /**
   * Returns a snapshot of the current GC data.
   *
   * @param clearData Set to true to reset the data.
   * @return A {@link GcSnapshot} instance.
   * @see GcSnapshot
   */
  public GcSnapshot snapshot(boolean clearData) {
    // The list buffers are copied with toArray and extraValues into a new HashMap, all under the
    // same lock the listeners use.
    synchronized (gcEvents) {
      FlagValueCache cache = flagCache;
      GcSnapshot snapshot = new GcSnapshot(recording,
          gcEvents.toArray(EMPTY_POOLS),
          heapSummaries.toArray(EMPTY_HEAP_SUMMARIES),
          metaspaceSummaries.toArray(EMPTY_METASPACE_SUMMARIES),
          pauseEvents.toArray(new PhasePause[0]),
          referenceStats.toArray(),
          gcPauseStats.toArray(),
          youngGcTimes.toArray(),
          oldGcTimes.toArray(),
          cache == null ? Collections.emptyMap() : cache.snapshot(clearData),
          extraValues.isEmpty() ? Collections.emptyMap() : new HashMap<String, Object>(extraValues));
      // reset the active buffers only if requested.
      if (clearData) {
        // This does not close the stream, so events from a still-open stream keep filling the
        // cleared buffers while snapshots report no recording.
        recording = false;
        clearBuffers();
      }
      return snapshot;
    }
  }

  /**
   * Callers hold gcEvents; flagCache is left unchanged.
   */
  private static void clearBuffers() {
    gcEvents.clear();
    heapSummaries.clear();
    metaspaceSummaries.clear();
    pauseEvents.clear();
    referenceStats.clear();
    gcPauseStats.clear();
    youngGcTimes.clear();
    oldGcTimes.clear();
    extraValues.clear();
  }

  /**
   * Stops recording. If recording was active and <code>keepData</code> is true, the data is marked as changed.
   *
   * @param keepData Whether to mark the current data as changed.
   */
  public synchronized void stop(boolean keepData) {
    // This is computed before active is cleared, so stopping an already stopped backend never
    // marks the data dirty.
    boolean doKeep = active && keepData;

    active = false;
    if (doKeep) {
      dirty = true;
    }

    if (recordingStream != null) {
      // Closing the stream also ends the blocking start call on the streaming thread.
      recordingStream.close();
      recordingStream = null;
    }
  }

  public synchronized void write(DataOutputStream out, boolean peekOnly) throws IOException {
    if (peekOnly) {
      // Peeking reads no other state and leaves dirty unchanged.
      out.writeBoolean(wasStarted);
    } else {
      out.writeBoolean(active);
      out.writeBoolean(dirty);
      // A change is reported once: each full write consumes the dirty flag.
      dirty = false;
    }
  }

  public boolean isAvailable() {
    return true;
  }

  /**
   * Starts recording, registering flight recorder listeners.
   * Noop if already started.
   */
  public synchronized void start(long streamOffsetInMicros) {
    // Repeated starts keep the running stream, and the flags are not set again.
    if (recordingStream != null) {
      return;
    }

    active = true;
    // Marked dirty so the next full write reports the new recording.
    dirty = true;
    wasStarted = true;

    try {
      // When no other Flight Recorder recording exists, stack traces are turned off on every
      // enabled event; otherwise the events keep their default stack-trace setting.
      boolean willDisableStack = FlightRecorder.getFlightRecorder().getRecordings().isEmpty();

      recordingStream = new RecordingStream();

      // All event settings and listeners are registered before the streaming thread calls start.
      enableGcEvents(streamOffsetInMicros, willDisableStack);

      // Subscribe for GC configuration events.
      for (String eventName : JfrEventNames.GC_CONFIGURATION_EVENTS) {
        enablePropertyEvents(eventName, willDisableStack);
      }

      // Buffers are cleared only here, under the lock, so data from an earlier run is dropped when
      // a new stream starts.
      synchronized (gcEvents) {
        recording = true;
        clearBuffers();

        // A new cache is created for each stream, because its listeners are registered on this
        // stream.
        flagCache = new FlagValueCache(recordingStream, willDisableStack);
      }
      // RecordingStream.start blocks while streaming, so it runs on its own daemon thread, which
      // does not keep the JVM alive.
      final RecordingStream stream = recordingStream;
      Thread jfrStreamingThread = new Thread(new Runnable() {
        @Override
        public void run() {
          stream.start();
        }
      }, "_zendeno_jfr_streaming");
      jfrStreamingThread.setDaemon(true);
      jfrStreamingThread.start();
    } catch (Exception e) {
      // Setup failures are printed only when the debug property is set; the flags set above keep
      // their values.
      logException(e);
    }
  }

  /**
   * Stores every field of a configuration event except startTime in extraValues under the prefix
   * plus the field name, overwriting values from earlier chunks.
   */
  private void enablePropertyEvents(String eventName, boolean disableStack) {
    enableStreamEvent(eventName, recordingStream, disableStack);
    String prefix = JfrEventNames.withSlash(eventName);
    recordingStream.onEvent(eventName, new Consumer<RecordedEvent>() {
      @Override
      public void accept(RecordedEvent t) {
        for (ValueDescriptor field : t.getFields()) {
          // The 'startTime' field is not stored.
          if (!"startTime".equals(field.getName())) {
            synchronized (gcEvents) {
              extraValues.put(prefix + field.getName(), t.getValue(field.getName()));
            }
          }
        }
      }
    });
  }

  private static void enableGcEvents(final long streamOffsetInMicros, boolean disableStack) {
    enableEvent(JfrEventNames.GARBAGE_COLLECTION, disableStack);
    recordingStream.onEvent(JfrEventNames.GARBAGE_COLLECTION, new Consumer<RecordedEvent>() {
      @Override
      public void accept(RecordedEvent t) {
        int gcId = t.getInt("gcId");
        Instant startTime = t.getStartTime();
        // Converts the event start to epoch microseconds and adds the caller's offset: epoch
        // second 10 with 500000 ns becomes 10000500, plus the offset.
        long startTimeMicros = startTime.getEpochSecond() * 1000 * 1000 + startTime.getNano() / 1000 + streamOffsetInMicros;
        // Pause totals are kept in nanoseconds, while the start time is in microseconds.
        long sumOfPauses = t.getDuration("sumOfPauses").toNanos();
        long longestPause = t.getDuration("longestPause").toNanos();
        long durationNanos = t.getDuration().toNanos();
        String name = t.getString("name");
        String cause = t.getString("cause");
        synchronized (gcEvents) {
          gcEvents.add(new MemoryPoolRecord(gcId, startTimeMicros, durationNanos, sumOfPauses, longestPause, name, cause));
        }
      }
    });

    enableEvent(JfrEventNames.GC_REFERENCE_STATISTICS, disableStack);
    recordingStream.onEvent(JfrEventNames.GC_REFERENCE_STATISTICS, new Consumer<RecordedEvent>() {
      @Override
      public void accept(RecordedEvent t) {
        try {
          long packed = ReferenceCodec.pack((int) Math.min(t.getLong("count"), Integer.MAX_VALUE), t.getString("type"), t.getInt("gcId"));
          // A zero from pack means there is nothing to store, so the event is skipped.
          if (packed != 0) {
            synchronized (gcEvents) {
              referenceStats.add(packed);
            }
          }
        } catch (Exception e) {
          // Failure of an event must not prevent others from being captured.
          logException(e);
        }
      }
    });

    // Each nesting level of phase pauses gets its own listener, tagged with its level number from
    // 1 to 4.
    enableEvent(JfrEventNames.GC_PHASE_PAUSE_LEVEL1, disableStack);
    recordingStream.onEvent(JfrEventNames.GC_PHASE_PAUSE_LEVEL1, createPhaseListener(1));

    enableEvent(JfrEventNames.GC_PHASE_PAUSE_LEVEL2, disableStack);
    recordingStream.onEvent(JfrEventNames.GC_PHASE_PAUSE_LEVEL2, createPhaseListener(2));

    enableEvent(JfrEventNames.GC_PHASE_PAUSE_LEVEL3, disableStack);
    recordingStream.onEvent(JfrEventNames.GC_PHASE_PAUSE_LEVEL3, createPhaseListener(3));

    enableEvent(JfrEventNames.GC_PHASE_PAUSE_LEVEL4, disableStack);
    recordingStream.onEvent(JfrEventNames.GC_PHASE_PAUSE_LEVEL4, createPhaseListener(4));

    // Record before and after states here.
    enableEvent(JfrEventNames.GC_HEAP_SUMMARY, disableStack);
    recordingStream.onEvent(JfrEventNames.GC_HEAP_SUMMARY, new Consumer<RecordedEvent>() {
      @Override
      public void accept(RecordedEvent t) {
        try {
          int gcId = t.getInt("gcId");
          // The when field decides whether this summary is the before or the after state of gcId.
          boolean isBeforeGC = isBeforeGc(t);

          long heapUsed = t.getLong("heapUsed");

          // heapSpace is a nested record that holds the committed and reserved sizes.
          RecordedObject heapSpace = (RecordedObject) t.getValue("heapSpace");
          long committedSize = heapSpace.getLong("committedSize");
          long reservedSize = heapSpace.getLong("reservedSize");

          synchronized (gcEvents) {
            heapSummaries.add(new HeapSummary(gcId, isBeforeGC, heapUsed, committedSize, reservedSize));
          }
        } catch (Exception e) {
          // In case an exception occurs do not proceed further. Do not prevent other events from
          // being listened.
          logException(e);
        }
      }
    });

    // Record before and after states here.
    enableEvent(JfrEventNames.METASPACE_SUMMARY, disableStack);
    recordingStream.onEvent(JfrEventNames.METASPACE_SUMMARY, new Consumer<RecordedEvent>() {

      @Override
      public void accept(RecordedEvent t) {
        try {
          int gcId = t.getInt("gcId");
          boolean isBeforeGC = isBeforeGc(t);

          // -1 marks a sub-space whose values could not be read; each of the three sub-spaces is
          // read in its own try, so one failure keeps the others.
          long metaspaceCommitted = -1L;
          long metaspaceUsed = -1L;
          long metaspaceReserved = -1L;
          try {
            RecordedObject metaspace = (RecordedObject) t.getValue("metaspace");
            metaspaceCommitted = metaspace.getLong("committed");
            metaspaceUsed = metaspace.getLong("used");
            metaspaceReserved = metaspace.getLong("reserved");
          } catch (Exception e) {
            logException(e);
          }

          long dataSpaceCommitted = -1L;
          long dataSpaceUsed = -1L;
          long dataSpaceReserved = -1L;
          try {
            RecordedObject dataSpace = (RecordedObject) t.getValue("dataSpace");
            dataSpaceCommitted = dataSpace.getLong("committed");
            dataSpaceUsed = dataSpace.getLong("used");
            dataSpaceReserved = dataSpace.getLong("reserved");
          } catch (Exception e) {
            logException(e);
          }

          long classSpaceCommitted = -1L;
          long classSpaceUsed = -1L;
          long classSpaceReserved = -1L;
          try {
            RecordedObject classSpace = (RecordedObject) t.getValue("classSpace");
            classSpaceCommitted = classSpace.getLong("committed");
            classSpaceUsed = classSpace.getLong("used");
            classSpaceReserved = classSpace.getLong("reserved");
          } catch (Exception e) {
            logException(e);
          }

          synchronized (gcEvents) {
            metaspaceSummaries.add(new MetaspaceSummary(
                gcId, isBeforeGC,

                metaspaceCommitted, metaspaceUsed, metaspaceReserved,
                dataSpaceCommitted, dataSpaceUsed, dataSpaceReserved,
                classSpaceCommitted, classSpaceUsed, classSpaceReserved
            ));
          }

        } catch (Exception e) {
          logException(e);
        }
      }
    });

    // Young and old GC durations are recorded separately.
    enableTimedEvent(JfrEventNames.YOUNG_GARBAGE_COLLECTION, youngGcTimes, disableStack);
    enableTimedEvent(JfrEventNames.OLD_GARBAGE_COLLECTION, oldGcTimes, disableStack);
    // GC pause durations.
    enableTimedEvent(JfrEventNames.GC_PHASE_PAUSE, gcPauseStats, disableStack);
  }

  /**
   * counter is filled under gcEvents like every other buffer, so snapshot copies it consistently.
   */
  private static void enableTimedEvent(String jfrEventName, final LongValues counter, boolean disableStack) {
    enableEvent(jfrEventName, disableStack);
    recordingStream.onEvent(jfrEventName, new Consumer<RecordedEvent>() {
      @Override
      public void accept(RecordedEvent t) {
        try {
          long nanos = t.getDuration().toNanos();
          synchronized (gcEvents) {
            counter.add(nanos);
          }
        } catch (Exception e) {
          logException(e);
        }
      }
    });
  }

  /**
   * Enables the event with default settings, apart from the optional removal of stack traces.
   */
  private static void enableEvent(String eventName, boolean disableStack) {
    EventSettings eventSettings = recordingStream.enable(eventName);
    if (disableStack) {
      eventSettings.withoutStackTrace();
    }
  }

  /**
   * Takes the stream as a parameter so FlagValueCache can enable its flag events through it; it
   * also serves the configuration events.
   */
  static void enableStreamEvent(String eventName, RecordingStream stream, boolean disableStack) {
    // emit the periodic event at the beginning of each chunk.
    EventSettings eventSettings = stream.enable(eventName).with("period", "beginChunk");
    if (disableStack) {
      eventSettings.withoutStackTrace();
    }
  }

  private static boolean isBeforeGc(RecordedEvent t) {
    return JfrEventNames.isBeforePhase(t.getString("when"));
  }

  /**
   * The returned listener captures the level and stores it in each PhasePause.
   */
  private static Consumer<RecordedEvent> createPhaseListener(final int level) {
    return new Consumer<RecordedEvent>() {
      @Override
      public void accept(RecordedEvent t) {
        try {
          int gcId = t.getInt("gcId");
          long nanos = t.getDuration().toNanos();
          String name = t.getString("name");
          synchronized (gcEvents) {
            pauseEvents.add(new PhasePause(gcId, level, name, nanos));
          }
        } catch (Exception e) {
          logException(e);
        }
      }
    };
  }

  /**
   * Prints only when the system property zendeno.debugGCDataCollector is true; otherwise the
   * exception is dropped without output.
   */
  static void logException(Exception e) {
    if (Boolean.getBoolean("zendeno.debugGCDataCollector")) {
      e.printStackTrace();
    }
  }

  /**
   * Stops without marking data dirty, then clears only gcEvents; the other buffers remain until a
   * clearing snapshot or the next start.
   */
  public void reset() {
    stop(false);
    synchronized (gcEvents) {
      gcEvents.clear();
    }
  }

}
