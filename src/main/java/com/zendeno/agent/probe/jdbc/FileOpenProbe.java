/*
 * Records file activity: file streams, random access files and file channels become control
 * objects named after their file, and reads, writes, opens, channel lookups and closes become
 * throughput events attached to them. The begin, finish and abort handlers work in pairs on one
 * thread. A begin parks a timed payload in per-thread state, the matching finish turns it into an
 * event carrying a byte or item count, and an abort drops it. Every handler first asks
 * currentThreadState, so nothing is recorded while recording is off or on excluded threads. A
 * configured filter script decides which paths are recorded, and rejected objects are rejected as
 * control objects.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.GlobalScriptContext;
import com.zendeno.agent.RuntimeSupportHolder;
import com.zendeno.agent.ThreadLocalFactory.ThreadLocalInitializer;
import com.zendeno.agent.probe.InterceptorProbeBase;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.classloading.ProbeSpec;
import com.zendeno.agent.probe.classloading.ProbeSpecs;
import com.zendeno.agent.probe.classloading.ProbeState;
import com.zendeno.agent.probe.classloading.ValueType;
import com.zendeno.agent.probe.context.EventKey;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.EventKind;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.scripts.FileFilterScript;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.ReflectionUtil;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * Each entry names a probe method with its id and value types; the read and write entries share
 * one id, and the open, channel and close entries share another.
 */
@ProbeSpecs(
        probes = {
                @ProbeSpec(
                        methodName = "writeIo",
                        id = 34359803904L,
                        returnType = ValueType.VOID
                ),
                @ProbeSpec(methodName = "writeArrayIo", id = 34359803904L,
                        argumentTypes = ValueType.OBJECT, returnType = ValueType.VOID),
                @ProbeSpec(methodName = "writeStringBytesIo", id = 34359803904L,
                        argumentTypes = ValueType.OBJECT, returnType = ValueType.VOID),
                @ProbeSpec(methodName = "writeStringCharsIo", id = 34359803904L,
                        argumentTypes = ValueType.OBJECT, returnType = ValueType.VOID),
                @ProbeSpec(methodName = "writeBytesIo", id = 34359803904L,
                        argumentTypes = ValueType.INT, returnType = ValueType.VOID),
                @ProbeSpec(methodName = "readIo", id = 34359803904L,
                        returnType = ValueType.INT),
                @ProbeSpec(methodName = "readBytesIo", id = 34359803904L,
                        returnType = ValueType.INT),

                @ProbeSpec(methodName = "openFis", id = 70656L,
                        argumentTypes = ValueType.OBJECT, returnType = ValueType.VOID),
                @ProbeSpec(methodName = "openFos", id = 70656L,
                        argumentTypes = ValueType.OBJECT, returnType = ValueType.VOID),
                @ProbeSpec(methodName = "getChannel", id = 70656L,
                        returnType = ValueType.OBJECT),
                @ProbeSpec(methodName = "close", id = 70656L,
                        returnType = ValueType.VOID)
        }
)
public class FileOpenProbe extends InterceptorProbeBase {
    // Compared with getClass().getName() in the open event creator and also used as interception
    // targets.
    private final static String FILE_CHANNEL_IMPL_CLASS = "sun.nio.ch.FileChannelImpl";
    private final static String RANDOM_ACCESS_FILE_CLASS = "java.io.RandomAccessFile";

    private final static String TRANSFER_FROM_METHOD = "transferFrom";
    private final static String TRANSFER_TO_METHOD = "transferTo";
    private final static String GET_CHANNEL_METHOD = "getChannel";
    public final static String WRITE_OP = "write";
    public final static String READ_OP = "read";
    private final static String OPEN_METHOD = "open";
    private final static String CLOSE_METHOD = "close";

    // Subtype indices of control objects; their order matches the labels set in getMetaData, so 0
    // shows as RandomAccessFile and 3 as FileChannel.
    public static final int TYPE_RANDOM_ACCESS = 0;
    public static final int TYPE_FILE_INPUT = 1;
    public static final int TYPE_FILE_OUTPUT = 2;
    public static final int TYPE_CHANNEL = 3;

    // Event kind indices; getMetaData groups READ with SEEK as read kinds and WRITE with OTHER as
    // write kinds for counts, throughput and sums.
    public static final int KIND_READ = 0;
    public static final int KIND_WRITE = 1;
    public static final int KIND_SEEK = 2;
    public static final int KIND_OTHER = 3;

    public static final String OPEN_FILES_GROUP = "Open Files";
    public static final String RECORDED_OPEN_FILES_NAME = "Recorded Open File Objects";
    // Key of the extra control object column; its value is the File.getParent() of the recorded
    // path, set both in emitNamedEventWithState and in the open event creator.
    public static final String PARENT_DIRECTORY_KEY = "Parent Directory";

    public static final String CHANNEL_READ_TYPE = "Channel read";
    public static final String CHANNEL_WRITE_TYPE = "Channel write";
    public static final String FILE_OPENED_TYPE = "File opened";
    public static final String FILE_CLOSED_TYPE = "File closed";

    // Decides per path whether a file is recorded; null means every path is recorded. Assigned in
    // setConfiguration.
    private FileFilterScript fileFilter;

    // One FileProbeState per thread, created on that thread's first get() through the runtime's
    // thread-local factory; initialValue delegates to createValue so either entry point yields
    // state bound to this probe.
    private ThreadLocal<FileProbeState> threadState = RuntimeSupportHolder.getInstance().createThreadLocal(new ThreadLocalInitializer() {
        public FileProbeState createValue() {
            return new FileProbeState(FileOpenProbe.this);
        }

        public Object initialValue() {
            return createValue();
        }
    });

    public FileOpenProbe() {
        super(true);
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // Each definition gives the intercepted class, method and JVM descriptor, an id, and the
        // name of the handler that receives the call; RandomAccessFile.open(String, int) also
        // passes its parameter 0, the path, on entry.
        return new InterceptionDefinition[]{
                // RandomAccessFile
                new InterceptionDefinition(RANDOM_ACCESS_FILE_CLASS, GET_CHANNEL_METHOD, "()Ljava/nio/channels/FileChannel;", 70656L)
                        .setTargetMethodName("getChannel"),
                new InterceptionDefinition(RANDOM_ACCESS_FILE_CLASS, OPEN_METHOD, "(Ljava/lang/String;I)V", 70656L)
                        .setTargetMethodName("openRa").setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition(RANDOM_ACCESS_FILE_CLASS, CLOSE_METHOD, "()V", 70656L)
                        .setTargetMethodName("close"),

                // transfers
                new InterceptionDefinition(FILE_CHANNEL_IMPL_CLASS, TRANSFER_FROM_METHOD, "(Ljava/nio/channels/ReadableByteChannel;JJ)J",
                        34359803904L).setTargetMethodName("writeChLong"),
                new InterceptionDefinition(FILE_CHANNEL_IMPL_CLASS, TRANSFER_TO_METHOD, "(JJLjava/nio/channels/WritableByteChannel;)J",
                        34359803904L).setTargetMethodName("readChLong"),

                new InterceptionDefinition(FILE_CHANNEL_IMPL_CLASS, WRITE_OP, "(Ljava/nio/ByteBuffer;)I", 34359803904L)
                        .setTargetMethodName("writeChInt"),
                new InterceptionDefinition(FILE_CHANNEL_IMPL_CLASS, WRITE_OP, "(Ljava/nio/ByteBuffer;J)I", 34359803904L)
                        .setTargetMethodName("writeChInt"),
                new InterceptionDefinition(FILE_CHANNEL_IMPL_CLASS, WRITE_OP, "([Ljava/nio/ByteBuffer;II)J", 34359803904L)
                        .setTargetMethodName("writeChLong"),
                new InterceptionDefinition(FILE_CHANNEL_IMPL_CLASS, READ_OP, "(Ljava/nio/ByteBuffer;)I", 34359803904L)
                        .setTargetMethodName("readChInt"),
                new InterceptionDefinition(FILE_CHANNEL_IMPL_CLASS, READ_OP, "(Ljava/nio/ByteBuffer;J)I", 34359803904L)
                        .setTargetMethodName("readChInt"),
                new InterceptionDefinition(FILE_CHANNEL_IMPL_CLASS, READ_OP, "([Ljava/nio/ByteBuffer;II)J", 34359803904L)
                        .setTargetMethodName("readChLong"),
                new InterceptionDefinition(FILE_CHANNEL_IMPL_CLASS, "implCloseChannel", "()V", 70656L)
                        .setTargetMethodName("close"),
                new InterceptionDefinition(FILE_CHANNEL_IMPL_CLASS, "<init>", null, 70912L)
                        .setTargetMethodName("channelOpen"),
                new InterceptionDefinition("java/lang/ProcessImpl", "getInputStream", "()Ljava/io/InputStream;",
                        5120L).setTargetMethodName("processGetIn"),
                new InterceptionDefinition("java/lang/ProcessImpl", "getErrorStream", "()Ljava/io/InputStream;",
                        5120L).setTargetMethodName("processGetIn"),
                new InterceptionDefinition("java/lang/ProcessImpl", "getOutputStream", "()Ljava/io/OutputStream;",
                        5120L).setTargetMethodName("processGetOut"),

                // Unix process implementation
                new InterceptionDefinition("java/lang/UNIXProcess", "getInputStream", "()Ljava/io/InputStream;",
                        5120L).setTargetMethodName("processGetIn"),
                new InterceptionDefinition("java/lang/UNIXProcess", "getErrorStream", "()Ljava/io/InputStream;",
                        5120L).setTargetMethodName("processGetIn"),
                new InterceptionDefinition("java/lang/UNIXProcess", "getOutputStream", "()Ljava/io/OutputStream;",
                        5120L).setTargetMethodName("processGetOut"),
        };
    }

    @Override
    public ProbeMetaData getMetaData() {

        // Enables payloads, events, telemetry and the control object view under the name Files;
        // the cast relies on the builder returning a MetaDataImpl.
        MetaDataImpl md = (MetaDataImpl) ProbeMetaData.create("Files").payload(true).events(true).telemetry(true).controlObjectView(true);

        md.openTypeName(FILE_OPENED_TYPE);
        md.closeTypeName(FILE_CLOSED_TYPE);
        // Four custom event type names, each paired by position with one colour in the next call.
        md.customTypeNames("Read", "Write", CHANNEL_READ_TYPE, CHANNEL_WRITE_TYPE);
        md.customColors(0xFF00C400, 0xFF0000DC, 0xFFC8FF64, 0xFF64C8FF);

        md.getEventMetaData().setSubtypeLabels(new String[]{"RandomAccessFile", "FileInputStream", "FileOutputStream", "FileChannel"});
        md.getEventMetaData().setKind(EventKind.THROUGHPUT);

        // Declares the parent directory column as a string; the additional data arrays built later
        // hold exactly one element for it.
        md.addAdditionalControlObjectData(PARENT_DIRECTORY_KEY, DataType.STRING, true);

        // A write sums KIND_WRITE and KIND_OTHER events (the stream open handlers), a read sums
        // KIND_READ and KIND_SEEK events (the getChannel and close handlers), for counts,
        // throughput and the open files sums alike.
        int[] writeKinds = new int[]{KIND_WRITE, KIND_OTHER};
        int[] readKinds = new int[]{KIND_READ, KIND_SEEK};
        md.startTelemetryGroup("Invocation Count");
        md.addCountTelemetry("Write Operations", writeKinds, "wo", false);
        md.addCountTelemetry("Read Operations", readKinds, "ro", false);

        md.startTelemetryGroup("Write Throughput", false, true);
        md.addThroughputTelemetry("Write Throughput", writeKinds, "wt", false, true);
        md.startTelemetryGroup("Read Throughput", false, true);
        md.addThroughputTelemetry("Read Throughput", readKinds, "rt", false, true);

        md.startTelemetryGroup(OPEN_FILES_GROUP);
        md.addOpenControlObjectTelemetry(RECORDED_OPEN_FILES_NAME, "of");
        md.addSumGroup("Read", readKinds);
        md.addSumGroup("Write", writeKinds);

        return md;
    }

    // Returns null while recording is off without touching the thread local, so no per-thread
    // state is created until recording runs; also null on threads whose name had the excluded
    // prefix when their state was created. Every caller treats null as do nothing.
    private FileProbeState currentThreadState() {
        FileProbeState ts = null;

        if (contextImpl.isRecording()) {
            ts = threadState.get();
            if (ts.zendenoThread) {
                return null;
            }
        }

        return ts;
    }

    // Clears the pending payload before using it, so a second finish without a new begin records
    // nothing; then records its elapsed time and adds a custom event of the given kind on self
    // carrying the throughput. If begin found no descriptor, no payload exists and nothing is
    // emitted.
    private void emitPayloadEvent(Object self, int kind, int throughput) {

        FileProbeState ts = currentThreadState();

        if (ts != null) {
            BasePayloadInfo payload = ts.payload;
            if (payload != null) {
                ts.payload = null;
                contextImpl.recordPayload(ts.threadManager, payload.calculateTime(contextImpl));
                BaseProbeEvent event = (BaseProbeEvent) contextImpl.customEvent(ts.threadManager, payload, kind, self);
                event.withThroughput(throughput);
                contextImpl.addEvent(event);
            }
        }
    }

    // Starts a payload only when self has an event descriptor for this kind; otherwise ts.payload
    // is left as it was. A new payload replaces one still pending on this thread and takes its
    // timing and id from ProbeHandler.
    private void beginPayload(Object self, int kind) {

        FileProbeState ts = currentThreadState();
        if (ts != null) {

            Object controlObject = contextImpl.getEventDescriptor(ts.threadManager, self, kind, true);
            if (controlObject != null) {
                ts.payload = new FileEventPayload(controlObject);
                ProbeHandler.fillTimingAndId(contextImpl, ts.payload);
            }
        }
    }

    // Abort path: drops the pending payload so no event is emitted for it.
    private void endPayload() {
        FileProbeState ts = currentThreadState();
        if (ts != null) {
            ts.payload = null;
        }
    }

    // Pending payload between a begin and its finish, plus whether this thread is excluded from
    // recording.
    private static class FileProbeState extends ManagerHolder {
        BasePayloadInfo payload;
        /**
         * Evaluated once, when this thread's state is created on its first recorded call, so
         * renaming the thread later does not change it.
         */
        boolean zendenoThread = Thread.currentThread().getName().startsWith("_zendeno"); //$NON-NLS-1$

        private FileProbeState(InterceptorProbeBase probe) {
            super(probe);
        }
    }

    // The handlers below share one shape: begin opens a payload for a kind, finish emits it with a
    // throughput value, abort discards it. A single write counts 1.
    public void beginWriteIo(Object self) {
        beginPayload(self, KIND_WRITE);
    }

    public void finishWriteIo(Object self) {
        emitPayloadEvent(self, KIND_WRITE, 1);
    }

    public void abortWriteIo() {
        endPayload();
    }

    public void beginWriteArrayIo(Object self) {
        beginPayload(self, KIND_WRITE);
    }

    // Uses the count passed in unchanged.
    public void finishWriteArrayIo(Object self, int throughput) {
        emitPayloadEvent(self, KIND_WRITE, throughput);
    }

    public void abortWriteArrayIo() {
        endPayload();
    }

    public void beginWriteBytesArrayIo(Object self) {
        beginPayload(self, KIND_WRITE);
    }

    // Counts the array length, 0 for null; a 512 byte array counts 512.
    public void finishWriteBytesIo(Object self, byte[] data) {
        emitPayloadEvent(self, KIND_WRITE, data == null ? 0 : data.length);
    }

    public void abortWriteBytesIo() {
        endPayload();
    }

    public void beginWriteStringBytesIo(Object self) {
        beginPayload(self, KIND_WRITE);
    }

    // Counts one unit per char of the string, 0 for null.
    public void finishWriteStringBytesIo(Object self, String data) {
        emitPayloadEvent(self, KIND_WRITE, data == null ? 0 : data.length());
    }

    public void abortWriteStringBytesIo() {
        endPayload();
    }

    public void beginWriteStringCharsIo(Object self) {
        beginPayload(self, KIND_WRITE);
    }

    // Counts two per char, so "abc" counts 6.
    public void finishWriteStringCharsIo(Object self, String data) {
        emitPayloadEvent(self, KIND_WRITE, data == null ? 0 : 2 * data.length());
    }

    public void abortWriteStringCharsIo() {
        endPayload();
    }

    public void beginReadIo(Object self) {
        beginPayload(self, KIND_READ);
    }

    // A negative result such as -1 counts 0; any other single read counts 1.
    public void finishReadIo(int read, Object self) {
        emitPayloadEvent(self, KIND_READ, read < 0 ? 0 : 1);
    }

    public void abortReadIo() {
        endPayload();
    }

    public void beginReadBytesIo(Object self) {
        beginPayload(self, KIND_READ);
    }

    // Clamps negative results to 0: -1 counts 0, 100 counts 100.
    public void finishReadBytesIo(int read, Object self) {
        emitPayloadEvent(self, KIND_READ, Math.max(read, 0));
    }

    public void abortReadBytesIo() {
        endPayload();
    }

    // Open handlers use KIND_OTHER, which getMetaData counts with writes.
    public void beginOpenFis(Object self) {
        beginPayload(self, KIND_OTHER);
    }

    public void finishOpenFis(int available, Object self) {
        emitPayloadEvent(self, KIND_OTHER, Math.max(available, 0));
    }

    public void abortOpenFis() {
        endPayload();
    }

    public void beginOpenFos(Object self) {
        beginPayload(self, KIND_OTHER);
    }

    // Clamped at 0 before the cast; the cast to int keeps only the low 32 bits, so totals above
    // Integer.MAX_VALUE are not carried through unchanged.
    public void finishOpenFos(long totalIn, Object self) {
        emitPayloadEvent(self, KIND_OTHER, (int) (totalIn < 0 ? 0 : totalIn));
    }

    public void abortOpenFos() {
        endPayload();
    }

    // getChannel and close use KIND_SEEK, which getMetaData counts with reads.
    public void beginGetChannel(Object self) {
        beginPayload(self, KIND_SEEK);
    }

    public void finishGetChannel(int pos, Object self) {
        emitPayloadEvent(self, KIND_SEEK, Math.max(pos, 0));
    }

    public void abortGetChannel() {
        endPayload();
    }

    public void beginClose(Object self) {
        beginPayload(self, KIND_SEEK);
    }

    public void finishClose(long totalOut, Object self) {
        // Same clamp and int cast as finishOpenFos.
        emitPayloadEvent(self, KIND_SEEK, (int) (totalOut < 0 ? 0 : totalOut));
    }

    public void abortClose() {
        endPayload();
    }

    private void emitNamedEvent(Object self, String namePath, int kind) {
        FileProbeState ts = currentThreadState();
        if (ts != null) {
            emitNamedEventWithState(self, namePath, kind, ts);
        }
    }

    // If the filter accepts the path, adds an open event named by the last path element with the
    // parent directory as extra data: /var/log/app.log gives app.log under /var/log, while a bare
    // data.txt has a null parent. A rejected path rejects self as a control object instead.
    private void emitNamedEventWithState(Object self, String namePath, int kind, FileProbeState ts) {
        if (shouldRecordFile(namePath)) {
            File file = new File(namePath);
            contextImpl.addEvent(contextImpl.openEventWithIndex(ts.threadManager, file.getName(), self, kind, new Object[]{file.getParent()}));
        } else {
            contextImpl.rejectControlObject(self);
        }
    }

    // No filter means record. A script that throws also records the path, printing the stack trace
    // only when user script debugging is on, so an exception in the script never stops a file from
    // being recorded.
    private boolean shouldRecordFile(String namePath) {
        try {
            return fileFilter == null || fileFilter.isRecorded(GlobalScriptContext.getInstance(), namePath);
        } catch (Throwable ex) {
            if (isDebugUserScripts()) {
                ex.printStackTrace();
            }
            return true;
        }
    }

    // Each named handler passes one of the TYPE_ constants as the index given to
    // openEventWithIndex.
    public void beginNamedOpen(Object self, String namePath) {
        emitNamedEvent(self, namePath, TYPE_FILE_INPUT);
    }

    public void beginNamedRead(Object self, String namePath) {
        emitNamedEvent(self, namePath, TYPE_FILE_OUTPUT);
    }

    public void beginNamedWrite(Object self, String namePath) {
        emitNamedEvent(self, namePath, TYPE_RANDOM_ACCESS);
    }

    // Acts only on objects whose parent field reads null; the path field falls back to the
    // placeholder text when it is not a String, and the event uses KIND_OTHER.
    public void recordParentPath(Object self) {
        FileProbeState ts = currentThreadState();
        if (ts != null) {
            // check parent field - maybe we have to name the parent instead
            if (ReflectionUtil.getFieldValue(self, self.getClass(), null, "parent", null) == null) {
                String path = "<no creation info available>";
                Object pathObj = ReflectionUtil.getFieldValue(self, self.getClass(), null, "path", path);
                if (pathObj instanceof String) {
                    path = (String) pathObj;
                }
                emitNamedEventWithState(self, path, KIND_OTHER, ts);
            }
        }

    }

    // Adds the close event for self only when it carries a non-zero control object id; an event
    // with id 0 is dropped.
    public void recordChannelEvent(Object self) {
        FileProbeState ts = currentThreadState();
        if (ts != null) {
            ProbeEvent event = contextImpl.closeEvent(ts.threadManager, self);
            if (event.getControlObjectId() != 0) {
                contextImpl.addEvent(event);
            }
        }
    }

    // Excludes the stream from control object tracking only when, after ProcessProbe unwraps it,
    // it is a FileInputStream; other streams are left alone.
    public void recordInputStream(InputStream in) {
        if (currentThreadState() != null) {

            in = ProcessProbe.unwrapInputStream(in);
            if (in instanceof FileInputStream) {
                contextImpl.excludeControlObject(in);
            }
        }
    }

    // Unlike the input side, excludes whatever unwrapFileOutput returns without a type check.
    public void recordOutputStream(OutputStream out) {
        if (currentThreadState() != null) {
            out = ProcessProbe.unwrapFileOutput(out);
            contextImpl.excludeControlObject(out);
        }
    }

    public void recordFileChannel(FileChannel ch, Object obj) {
        if (currentThreadState() != null) {
            contextImpl.linkControlObjects(ch, obj, true, false);
        }
    }

    // Payload tied to the control object found in beginPayload.
    private static class FileEventPayload extends BasePayloadInfo {

        private FileEventPayload(Object controlObject) {
            super(controlObject);
        }

        @Override
        public int getType() {
            return -10;
        }
    }

    // The creator keeps state between calls: createEvent stores the linked pair and whether the
    // file passed the filter, and onOpen consumes and clears the pair, so onOpen must follow the
    // createEvent it belongs to on the same creator.
    @Override
    public EventKey.EventCreator getOpenEventCreator() {
        return new EventKey.EventCreator() {

            private Object linkedObject;
            private Object linkedSource;
            private boolean counted;

            @Override
            public ProbeEvent createEvent(Object o, ControlObjectInfo cid) {
                // Used when no path can be read; the filter script then receives this text as the
                // path.
                String pathName = "<no creation info available>";
                // Any throwable from reflection is swallowed, leaving the placeholder name and
                // whatever type and link were set before it.
                try {
                    if (o != null) {
                        // A channel whose parent field is non-null is described by that parent:
                        // the parent becomes the object typed and named, and the channel becomes
                        // the linked source.
                        if (o.getClass().getName().equals(FILE_CHANNEL_IMPL_CLASS)) {
                            Object parent = ReflectionUtil.getFieldValue(o, o.getClass(), null, "parent", null);
                            if (parent != null) {
                                linkedObject = parent;
                                linkedSource = o;
                                o = parent;
                            }
                        } else {
                            // Any other object whose channel field holds a FileChannel is linked
                            // to that channel, with itself as the source.
                            Object channel = ReflectionUtil.getFieldValue(o, o.getClass(), null, "channel", null);
                            if (channel instanceof FileChannel) {
                                linkedObject = channel;
                                linkedSource = o;
                            }
                        }

                        // The subtype comes from the runtime class; an object matching none keeps
                        // whatever type cid already had.
                        if (o instanceof FileInputStream) {
                            cid.setType(TYPE_FILE_INPUT);
                        } else if (o instanceof FileOutputStream) {
                            cid.setType(TYPE_FILE_OUTPUT);
                        } else if (o instanceof RandomAccessFile) {
                            cid.setType(TYPE_RANDOM_ACCESS);
                        } else if (o.getClass().getName().equals(FILE_CHANNEL_IMPL_CLASS)) {
                            cid.setType(TYPE_CHANNEL);
                        }

                        // A missing or non-String path field leaves the placeholder.
                        Object pathObj = ReflectionUtil.getFieldValue(o, o.getClass(), null, "path", pathName);
                        if (pathObj instanceof String) {
                            pathName = (String) pathObj;
                        }
                    }
                } catch (Throwable e) {
                    // ignore - fall back
                }

                // Accepted files are counted and opened under their file name with the parent
                // directory as extra data; rejected files return null and are marked so that
                // onOpen rejects the linked object too.
                if (shouldRecordFile(pathName)) {
                    counted = true;
                    String finalName = pathName;
                    // Compares references: the placeholder literal is the same interned string as
                    // the one assigned above, so this is true only when pathName was replaced by a
                    // value read from the object.
                    if (finalName != "<no creation info available>") {
                        try {
                            File file = new File(pathName);
                            cid.setAdditionalData(new Object[]{file.getParent()});
                            finalName = file.getName();
                        } catch (Throwable e) {
                            // ignored
                        }
                    }
                    return contextImpl.openEvent(finalName, cid);
                } else {
                    counted = false;
                    return null;
                }
            }

            @Override
            public void onOpen() {
                // With a linked pair, a counted file links the two objects and a rejected one
                // rejects the linked object as well; the pair is then cleared so the next event
                // starts without one.
                if (linkedObject != null && linkedSource != null) {
                    if (counted) {
                        contextImpl.linkControlObjects(linkedObject, linkedSource, false, false);
                    } else {
                        contextImpl.rejectControlObject(linkedObject);
                    }
                }
                linkedObject = null;
                linkedSource = null;
            }
        };
    }

    // Only a FileFilterProbe configuration replaces the filter; any other configuration leaves the
    // earlier filter in place.
    @Override
    public void setConfiguration(ProbeConfiguration configuration, ProbeState state, boolean createEventDetails) {
        super.setConfiguration(configuration, state, createEventDetails);
        if (configuration instanceof FileFilterProbe) {
            fileFilter = ((FileFilterProbe) configuration).getFileFilterScript();
        }
    }

}
