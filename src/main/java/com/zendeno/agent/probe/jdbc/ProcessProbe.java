/*
 * Records the launch of external processes as open and close events, and the traffic on their
 * streams as read and write throughput events. Intercepted process starts call onProcessStarted,
 * which opens an event keyed by the Process and registers it either with a background polling
 * thread or in a pending map. Either waitFor returning or the poller then closes the event with
 * the exit code. All of these share one lock, and removing the process from the set or map decides
 * which path closes it. The stream getters link each unwrapped stream to its process so that I/O
 * events can attach to it. Every I/O operation stores a per-thread pending payload in a begin
 * method, and the matching end method consumes it, or a clear method discards it.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.RuntimeSupportHolder;
import com.zendeno.agent.probe.InterceptorProbeBase;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.classloading.ProbeSpec;
import com.zendeno.agent.probe.classloading.ProbeSpecs;
import com.zendeno.agent.probe.classloading.ValueType;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.events.EventKind;
import com.zendeno.agent.probe.events.MethodEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.ThreadLocalFactory.ThreadLocalInitializer;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.JavaVersion;
import com.zendeno.agent.util.collections.BoundedMap;
import com.zendeno.agent.util.ReflectionUtil;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Declares five probe entries that share one id, each with a method name and the value types it
 * uses.
 */
@ProbeSpecs(
    probes = {
      @ProbeSpec(
          id = 34359803904L,
          methodName = "writeIo",
          returnType = ValueType.VOID),
      @ProbeSpec(
          id = 34359803904L,
          methodName = "writeArrayIo",
          returnTypes = ValueType.OBJECT,
          returnType = ValueType.VOID),
      @ProbeSpec(
          id = 34359803904L,
          methodName = "writeBytesIo",
          returnTypes = ValueType.INT,
          returnType = ValueType.VOID),
      @ProbeSpec(
          id = 34359803904L,
          methodName = "readIo",
          returnType = ValueType.INT),
      @ProbeSpec(
          id = 34359803904L,
          methodName = "readBytesIo",
          returnType = ValueType.INT),
    })
public class ProcessProbe extends InterceptorProbeBase {
  // Custom event kinds. In getMetaData, KIND_START forms the read type set and KIND_END the write
  // type set, matching the custom type names "Read" and "Write" by index.
  private static final int KIND_START = 0;
  private static final int KIND_END = 1;

  static final String processImplClassName = "java/lang/ProcessImpl";
  static final String unixProcessClassName = "java/lang/UNIXProcess";
  static final String processInputStreamClassName = "java/lang/ProcessInputStream";

  private static final String startMethodName = "start";
  private static final String waitForMethodName = "waitFor";
  static final String getInputStreamMethodName = "getInputStream";
  static final String getErrorStreamMethodName = "getErrorStream";
  static final String getOutputStreamMethodName = "getOutputStream";

  // Both flags are fixed when the class loads; needsExitPolling ORs them to choose between the
  // polling thread and the pending map.
  private static final boolean isWindowsHost = AgentEnvironment.isWindows();
  private static final boolean useExitPolling = JavaVersion.isJava9OrLater();

  public static final String liveProcessesGroup = "Live Processes";
  public static final String recordedLiveProcessesTelemetry = "Recorded Live Processes";

  public static final String processStreamOperationsGroup = "Process Stream Operations";
  public static final String writeThroughputGroup = "Process Stream Write Throughput";
  public static final String readThroughputGroup = "Process Stream Read Throughput";

  public static final String parametersLabel = "Parameters";
  public static final String directoryLabel = "Directory";
  public static final String environmentLabel = "Environment";
  public static final String exitCodeLabel = "Exit Code";

  public static final String processCreatedLabel = "Process created";
  public static final String processEndedLabel = "Process ended";

  // Guards exitWatcher, its watchedProcesses set, pendingProcesses, and the emission of open and
  // close events, so one process cannot be closed by two threads at once.
  private final Object lock =
      new Object()
      {};
  private ExitWatcher exitWatcher;

  // Processes started while no polling is needed, waiting for a waitFor call to close them; the
  // value is only a presence marker.
  private BoundedMap<Process, Boolean> pendingProcesses;
  // Per-thread slot that carries the pending payload from a begin call to the matching end or
  // clear call on the same thread.
  private ThreadLocal<ProbeThreadState> threadState;

  // Payload created by beginOpenEvent for the stream's open-event descriptor, later timed and
  // turned into a custom event.
  private static class ProcessPayloadInfo extends BasePayloadInfo {

    private ProcessPayloadInfo(Object aControlObjectContext) {
      super(aControlObjectContext);
    }

    @Override
    public int getType() {
      return -12;
    }
  }

  // Holds the thread manager that finishCustomEvent uses when recording payload time, plus the
  // payload of the operation still in progress on this thread.
  private static class ProbeThreadState extends ManagerHolder {
    BasePayloadInfo pendingPayload;

    private ProbeThreadState(InterceptorProbeBase aProbe) {
      super(aProbe);
    }
  }

  // Daemon thread that is started lazily, at most once per probe, by onProcessStarted, and then
  // loops for the life of the JVM.
  private class ExitWatcher extends Thread {
    private Set<Process> watchedProcesses;

    private ExitWatcher() {
      super("_zendeno_process_exit_checker");
      watchedProcesses = new HashSet<Process>();
      setDaemon(true);
    }

    @Override
    public void run() {
      while (true) {
        try {
          // An interrupt is only printed, and the loop carries on with the next poll.
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }

        synchronized (lock) {
          // While recording, each process is asked for its exit value. Process.exitValue throws
          // IllegalThreadStateException while the process is still running, so that process is
          // caught and kept for the next pass. A finished process has its event closed with
          // exitWasPolled true and is then removed.
          if (contextImpl.isRecording()) {
            Iterator<Process> iterator = watchedProcesses.iterator();
            while (iterator.hasNext()) {
              Process process = iterator.next();
              try {
                int exitValue = process.exitValue();
                finishEventOn(process, exitValue, contextImpl, true);
                iterator.remove();
              } catch (Throwable e) {
                // ignore
              }
            }
          } else {
            // When recording has stopped, all watched processes are dropped, so their events are
            // never closed by this thread.
            watchedProcesses.clear();
          }
        }
      }
    }
  }

  public ProcessProbe() {
    // Each thread gets its own ProbeThreadState, created on first access through the runtime's
    // thread-local factory.
    super(true);

    pendingProcesses = new BoundedMap<Process, Boolean>();

    threadState =
        RuntimeSupportHolder.getInstance()
            .createThreadLocal(
                new ThreadLocalInitializer<ProbeThreadState>() {
                  public ProbeThreadState create() {
                    return new ProbeThreadState(ProcessProbe.this);
                  }

                  public ProbeThreadState initialValue() {
                    return create();
                  }
                });
  }

  private ProbeThreadState currentState() {
    return threadState.get();
  }

  @Override
  public InterceptionDefinition[] getInterceptionMethods() {
    // Maps JDK process methods to handler targets. getInputStream and getErrorStream both go to
    // processGetIn. The blocking waitFor and waitForProcessExit go to wait, and the timed waitFor
    // goes to waitTime. Both ProcessImpl.start signatures, with and without redirects, go to start
    // and pass parameters 0 to 2: the command array, the environment map and the directory. The
    // read overloads on ProcessInputStream go to readIo and readBytesIo.
    return new InterceptionDefinition[] {
      new InterceptionDefinition(processImplClassName, getInputStreamMethodName,
              "()Ljava/io/InputStream;", 70656L)
          .setTargetMethodName("processGetIn"),
      new InterceptionDefinition(processImplClassName, getErrorStreamMethodName,
              "()Ljava/io/InputStream;", 70656L)
          .setTargetMethodName("processGetIn"),
      new InterceptionDefinition(processImplClassName, getOutputStreamMethodName,
              "()Ljava/io/OutputStream;", 70656L)
          .setTargetMethodName("processGetOut"),
      new InterceptionDefinition(unixProcessClassName, getInputStreamMethodName,
              "()Ljava/io/InputStream;", 70656L)
          .setTargetMethodName("processGetIn"),
      new InterceptionDefinition(unixProcessClassName, getErrorStreamMethodName,
              "()Ljava/io/InputStream;", 70656L)
          .setTargetMethodName("processGetIn"),
      new InterceptionDefinition(unixProcessClassName, getOutputStreamMethodName,
              "()Ljava/io/OutputStream;", 70656L)
          .setTargetMethodName("processGetOut"),
      new InterceptionDefinition(unixProcessClassName, "waitForProcessExit",
              "(I)I", 70656L)
          .setTargetMethodName("wait"),
      new InterceptionDefinition(processImplClassName, waitForMethodName,
              "()I", 70656L)
          .setTargetMethodName("wait"),
      new InterceptionDefinition(unixProcessClassName, waitForMethodName,
              "()I", 70656L)
          .setTargetMethodName("wait"),

      new InterceptionDefinition(processImplClassName, waitForMethodName,
              "(JLjava/util/concurrent/TimeUnit;)Z", 70656L)
          .setTargetMethodName("waitTime"),
      new InterceptionDefinition(unixProcessClassName, waitForMethodName,
              "(JLjava/util/concurrent/TimeUnit;)Z", 70656L)
          .setTargetMethodName("waitTime"),

      new InterceptionDefinition(
              processImplClassName,
              startMethodName,
              "([Ljava/lang/String;Ljava/util/Map;Ljava/lang/String;Z)Ljava/lang/Process;",
              5120L)
          .setTargetMethodName(startMethodName)
          .setEnterParameterIndices(new int[] {0, 1, 2}),
      new InterceptionDefinition(
              processImplClassName,
              startMethodName,
              "([Ljava/lang/String;Ljava/util/Map;Ljava/lang/String;"
                  + "[Ljava/lang/ProcessBuilder$Redirect;Z)Ljava/lang/Process;",
              5120L)
          .setTargetMethodName(startMethodName)
          .setEnterParameterIndices(new int[] {0, 1, 2}),

      new InterceptionDefinition(
              processInputStreamClassName, "read", "()I", 34359803904L)
          .setTargetMethodName("readIo"),
      new InterceptionDefinition(
              processInputStreamClassName, "read", "([B)I", 34359803904L)
          .setTargetMethodName("readBytesIo"),
      new InterceptionDefinition(
              processInputStreamClassName, "read", "([BII)I", 34359803904L)
          .setTargetMethodName("readBytesIo")
    };
  }

  @Override
  public ProbeMetaData getMetaData() {
    // The four additional control-object fields are registered in the order that onProcessStarted
    // fills and that finishEventOn indexes: parameters, directory, environment, exit code.
    MetaDataImpl impl = (MetaDataImpl) ProbeMetaData.create("Processes")
        .events(true).payload(true).telemetry(true).controlObjectView(true);

    impl.openTypeName(processCreatedLabel).closeTypeName(processEndedLabel);
    impl.customTypeNames("Read", "Write");

    impl.customColors(-16727040, -16776996);

    impl.getEventMetaData().setKind(EventKind.THROUGHPUT);

    impl.addAdditionalControlObjectData(parametersLabel, DataType.STRING, true);
    impl.addAdditionalControlObjectData(directoryLabel, DataType.STRING, true);
    impl.addAdditionalControlObjectData(environmentLabel, DataType.STRING, true);
    impl.addAdditionalControlObjectData(exitCodeLabel, DataType.STRING, true);

    // These single-element kind sets select which custom events feed each count, throughput and
    // sum telemetry below.
    int[] writeType = new int[] {KIND_END};
    int[] readType = new int[] {KIND_START};
    impl.startTelemetryGroup(liveProcessesGroup);
    impl.addOpenControlObjectTelemetry(recordedLiveProcessesTelemetry, "lp");

    impl.startTelemetryGroup(processStreamOperationsGroup);
    impl.addCountTelemetry("Write Operations", writeType, "wo", false);
    impl.addCountTelemetry("Read Operations", readType, "ro", false);

    impl.startTelemetryGroup(writeThroughputGroup, false, true);
    impl.addThroughputTelemetry(
        "Write Throughput", writeType, "wt", false, true);

    impl.startTelemetryGroup(readThroughputGroup, false, true);
    impl.addThroughputTelemetry(
        "Read Throughput", readType, "rt", false, true);

    impl.addSumGroup("Read", readType);
    impl.addSumGroup("Write", writeType);

    return impl;
  }

  public void onProcessStarted(Process process, String[] cmd, Map env, String directory) {
    // A null or empty command array opens no event, so that process is never registered for
    // closing.
    if (!contextImpl.isRecording()) return;

    if (cmd == null || cmd.length <= 0) return;

    // The first element becomes the event name and the rest become the parameters. For example,
    // {"ls", "-l", "my dir"} gives the name ls and the parameters -l "my dir".
    String name = cmd[0];
    String parameters = joinCommand(cmd);
    if (parameters != null) {
      parameters = parameters.trim();
    }

    String environment = formatEnvironment(env);

    synchronized (lock) {
      // Opens the event with the Process as its control object and the exit code set to "N/A".
      // finishEventOn overwrites it when the process ends.
      contextImpl.addEvent(
          contextImpl.openEventWithIndex(
              name,
              process,
              -1,
              new Object[] {
                parameters, directory, environment, "N/A" // exit code
              }));

      // The watcher is created under the lock, so concurrent starts cannot launch two polling
      // threads.
      if (needsExitPolling()) {
        if (exitWatcher == null) {
          exitWatcher = new ExitWatcher();
          exitWatcher.start();
        }

        exitWatcher.watchedProcesses.add(process);
      } else {
        pendingProcesses.put(process, Boolean.TRUE);
      }
    }
  }

  public void onWaitReturned(int exitValue, Object thisObj) {
    if (!contextImpl.isRecording()) return;
    handleProcessEnd(exitValue, thisObj);
  }

  // Handles the timed waitFor. Only a true result leads to a close. exitValue is asked again, and
  // if the process turns out still alive the exception is swallowed and the event stays open.
  public void onProcessExited(boolean exited, Object thisObj) {
    if (!exited) return;

    if (!contextImpl.isRecording()) return;
    if (!(thisObj instanceof Process)) return;

    Process process = (Process) thisObj;

    try {
      int exitValue = process.exitValue();
      handleProcessEnd(exitValue, thisObj);
    } catch (IllegalThreadStateException e) {
      // not yet exited
    }
  }

  // The close happens only if this call actually removes the process. A process already closed by
  // the poller, or never registered (for example because recording was off at start), is ignored.
  // In polling mode with no watcher yet, nothing is closed.
  private void handleProcessEnd(int exitValue, Object thisObj) {
    synchronized (lock) {
      if (needsExitPolling()) {
        boolean remove = exitWatcher != null && exitWatcher.watchedProcesses.remove(thisObj);
        if (remove) {
          finishEventOn(thisObj, exitValue, contextImpl, false);
        }
      } else {
        Object removed = pendingProcesses.remove(thisObj);
        if (removed != null) {
          finishEventOn(thisObj, exitValue, contextImpl, false);
        }
      }
    }
  }

  private boolean needsExitPolling() {
    return isWindowsHost || useExitPolling;
  }

  public void onInputStreamOpened(InputStream in, Object thisObj) {
    if (!contextImpl.isRecording()) return;

    // unwrapInputStream may return null for an unrecognised stream type, and that null is passed
    // on to linkControlObjects.
    InputStream value = unwrapInputStream(in);
    contextImpl.linkControlObjects(value, thisObj, true, false);
  }

  public void onOutputStreamOpened(OutputStream out, Object thisObj) {
    if (!contextImpl.isRecording()) return;

    FileOutputStream value = unwrapFileOutput(out);
    contextImpl.linkControlObjects(value, thisObj, true, false);
  }

  // The pending payload is cleared before the length check, so a zero-length or failed operation
  // cannot leave a stale payload for the next call on this thread. The event is dropped if the
  // stream has no control object or its control object has already ended, such as a stream used
  // after its process closed.
  private void finishCustomEvent(Object targetObject, int thisKind, int length) {
    if (!contextImpl.isRecording()) return;

    ProbeThreadState threadState = currentState();
    BasePayloadInfo payload = threadState.pendingPayload;
    if (payload == null) {
      return;
    }

    threadState.pendingPayload = null;

    if (length <= 0) {
      return;
    }

    // Timing is recorded against the thread manager before the event is built, even when the
    // control-object checks below then discard the event.
    contextImpl.recordPayload(threadState.threadManager, payload.calculateTime(contextImpl));

    MethodEvent event = (MethodEvent) contextImpl.createCustomEvent(payload, thisKind, targetObject);
    if (event.getControlObject() == null) {
      return;
    }
    if (event.getControlObject().hasEnded()) {
      return;
    }

    event.withThroughput(length);

    contextImpl.addEvent(event);
  }

  private void beginOpenEvent(Object targetObject, int myKind) {
    if (!contextImpl.isRecording()) return;

    // A payload is prepared only when the target object has an open event for this kind. Otherwise
    // the matching end call finds null and records nothing.
    Object descriptor = contextImpl.getOpenEventDescriptor(targetObject, myKind, false);
    if (descriptor != null) {
      ProbeThreadState state = currentState();
      state.pendingPayload = new ProcessPayloadInfo(descriptor);
      ProbeHandler.fillTimingAndId(contextImpl, state.pendingPayload);
    }
  }

  private void clearOpenEvent() {
    if (!contextImpl.isRecording()) return;

    currentState().pendingPayload = null;
  }

  public void beginWrite(Object thisObj) {
    beginOpenEvent(thisObj, KIND_END);
  }

  // A single-byte write counts as a length of 1.
  public void endWrite(Object thisObj) {
    finishCustomEvent(thisObj, KIND_END, 1);
  }

  public void clearWriteState() {
    clearOpenEvent();
  }

  public void beginRead(Object thisObj) {
    beginOpenEvent(thisObj, KIND_END);
  }

  public void endWriteCount(Object thisObj, int length) {
    finishCustomEvent(thisObj, KIND_END, length);
  }

  public void clearReadState() {
    clearOpenEvent();
  }

  public void beginReadCount(Object thisObj) {
    beginOpenEvent(thisObj, KIND_END);
  }

  // Counts the whole array length; a null buffer gives 0, which records nothing.
  public void endWriteBytes(Object thisObj, byte[] buffer) {
    int length = (buffer == null) ? 0 : buffer.length;
    finishCustomEvent(thisObj, KIND_END, length);
  }

  public void clearBufferState() {
    clearOpenEvent();
  }

  public void beginReadEnd(Object thisObj) {
    beginOpenEvent(thisObj, KIND_START);
  }

  public void endReadCount(int length, Object thisObj) {
    // A single-byte read returns -1 at end of stream, which maps to 0 and is dropped. Any other
    // result counts as one byte.
    int actualLength = length < 0 ? 0 : 1;
    finishCustomEvent(thisObj, KIND_START, actualLength);
  }

  public void clearStreamState() {
    clearOpenEvent();
  }

  public void beginWriteEnd(Object thisObj) {
    beginOpenEvent(thisObj, KIND_START);
  }

  public void endWriteThroughput(int length, Object thisObj) {
    // A negative count, such as -1 at end of stream, is clamped to 0, so no event is recorded.
    finishCustomEvent(thisObj, KIND_START, Math.max(length, 0));
  }

  public void clearThroughputState() {
    clearOpenEvent();
  }

  private void finishEventOn(
      Object thisObject, int exitValue, ProbeContext2 aContext, boolean exitWasPolled) {
    // Closes the open event whose control object is this process. If there is no control object,
    // nothing is added.
    MethodEvent event = (MethodEvent) aContext.createCloseEvent(thisObject);
    if (event.getControlObject() == null) {
      return;
    }

    // The poller's thread did not wait on the process, so a polled close carries thread id 0 and
    // duration 0 instead of the caller's values.
    if (exitWasPolled) {
      event.setThreadId(0);
      event.setDuration(0L);
    }

    // index 3 is the exit code in the additional control object data
    event.getControlObject().setAdditionalDataAt(3, "" + exitValue, metaData);

    aContext.addEvent(event);
  }

  // Returns the FileOutputStream behind a buffered wrapper, returns a direct FileOutputStream as
  // is, and returns null otherwise.
  static FileOutputStream unwrapFileOutput(OutputStream out) {
    try {
      if (out instanceof BufferedOutputStream) {
        try {
          // The walk starts at the superclass and climbs to FilterOutputStream, which declares the
          // protected out field read reflectively. If the wrapped stream is not a
          // FileOutputStream, the cast throws, and that is caught so the method returns null.
          Class<?> aClass = out.getClass().getSuperclass();
          while (!aClass.equals(FilterOutputStream.class)) {
            aClass = aClass.getSuperclass();
          }

          Field outField = aClass.getDeclaredField("out");
          ReflectionUtil.setAccessible(outField, true);
          return (FileOutputStream) outField.get(out);
        } catch (Throwable throwable) {
          // ignore
        }

        return null;
      }

      if (out instanceof FileOutputStream) {
        return (FileOutputStream) out;
      }

      return null;
    } catch (Throwable throwable) {
      return null;
    }
  }

  // Returns the stream wrapped by a buffered stream, returns a FileInputStream or a
  // java.lang.ProcessInputStream unchanged, and returns null for anything else, including null
  // input.
  static InputStream unwrapInputStream(InputStream in) {
    try {
      if (!(in instanceof BufferedInputStream)) {
        if (in instanceof FileInputStream) {
          return in;
        } else if (in != null && "java.lang.ProcessInputStream".equals(in.getClass().getName())) {
          return in;
        }

        return null;
      }

      try {
        // Climbs to FilterInputStream, which declares the in field, and reads it reflectively. Any
        // reflection failure ends in null.
        Class<?> clazz = in.getClass().getSuperclass();
        while (!clazz.equals(FilterInputStream.class)) {
          clazz = clazz.getSuperclass();
        }

        Field field = clazz.getDeclaredField("in");
        ReflectionUtil.setAccessible(field, true);
        return (InputStream) field.get(in);
      } catch (Throwable throwable) {
        // ignore
      }

      return null;
    } catch (Throwable throwable) {
      return null;
    }
  }

  // Joins the arguments after the first with single spaces. An argument containing a space or tab
  // is wrapped in double quotes unless it already starts with one. A trailing backslash is doubled
  // so it cannot escape the closing quote: C:\my dir\ becomes "C:\my dir\\". A null element
  // throws, and the caught exception makes the result null.
  private static String joinCommand(String[] cmdarray) {
    try {
      StringBuilder cmd = new StringBuilder(80);
      for (int i = 1; i < cmdarray.length; i++) {
        if (i > 1) cmd.append(' ');
        String s = cmdarray[i];
        if (s.indexOf(' ') >= 0 || s.indexOf('\t') >= 0) {
          if (s.charAt(0) != '"') {
            cmd.append('"');
            cmd.append(s);
            if (s.endsWith("\\")) cmd.append("\\");
            cmd.append('"');
          } else {
            cmd.append(s);
          }
        } else {
          cmd.append(s);
        }
      }
      return cmd.toString();
    } catch (Throwable throwable) {
      return null;
    }
  }

  // Writes one key=value line per entry, each ending in a newline, in the map's iteration order.
  // For example, {A=1, B=2} gives "A=1\nB=2\n". A null map gives an empty string, and a failure
  // during iteration gives null.
  private static String formatEnvironment(Map env) {
    try {
      if (env == null) {
        return "";
      }

      StringBuilder builder = new StringBuilder();
      for (Object o : env.entrySet()) {
        Map.Entry entry = (Map.Entry) o;
        builder.append(entry.getKey());
        builder.append('=');
        builder.append(entry.getValue());
        builder.append('\n');
      }
      return builder.toString();
    } catch (Throwable throwable) {
      return null;
    }
  }
}
