package com.zendeno.agent.probe;

import com.zendeno.agent.NativeLibraryLoader;
import com.zendeno.agent.Agent;
import com.zendeno.agent.config.SessionLoader;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.agent.probe.structures.MetaDataHeader;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.Script;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.tools.ToolProvider;

/**
 * The built-in probes as ProbeManager joins them (callee fields set), with the native stand-in loaded; reads back
 * what a probe recorded the way the front end does, through ProbeHandler.getEventData.
 */
public final class RecordedProbes {

    static final int FORMAT = 66;
    private static boolean initialized;

    private RecordedProbes() {
    }

    public static synchronized void initialize() {
        if (!initialized) {
            NativeLibraryLoader.loadNativeLibrary(System.getProperty("java.library.path")); // the stand-in in target/bin/<platform>
            ProbeManager.initialize(false);
            loadSession("", ""); // no probe named: every probe with its defaults, enabled
            initialized = true;
        }
    }

    /**
     * Loads session 1 of a config file the way the agent does at an offline start: the engine instruments the
     * session's methods and hands their ids and the session's probe settings on, then SessionLoader reads the session.
     */
    public static XMLElement loadSession(String attributes, String content) {
        try {
            File file = File.createTempFile("config", ".xml");
            file.deleteOnExit();
            Files.writeString(file.toPath(), "<config><sessions><session id=\"1\" " + attributes + ">" + content + "</session></sessions></config>");
            byte[] configFile = file.getPath().getBytes();
            int[][] trackingIds = Agent.instrumentSession(1, configFile);
            return SessionLoader.loadSessionFromBytes(1, configFile, null, trackingIds[0], trackingIds[1]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Compiles script classes as the GUI compiles them into a config ("__ZendeNo_Name extends ... { ... }", package
     * com.zendeno.agent) and returns them as the content of the session's compiledScripts element.
     */
    public static String compiledScripts(Path dir, String... classes) throws Exception {
        List<String> arguments = new ArrayList<String>(List.of("-cp", new File(Script.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()));
        List<File> classFiles = new ArrayList<File>();
        for (String source : classes) {
            String name = source.substring(0, source.indexOf(' '));
            Path file = Files.createDirectories(dir.resolve("com/zendeno/agent")).resolve(name + ".java");
            Files.writeString(file, "package com.zendeno.agent;\npublic class " + source);
            arguments.add(file.toString());
            classFiles.add(dir.resolve("com/zendeno/agent/" + name + ".class").toFile());
        }
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments.toArray(new String[0])) != 0) {
            throw new IllegalArgumentException("scripts do not compile");
        }
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(new GZIPOutputStream(compressed));
        try {
            SessionLoader.writeFileEntries(out, classFiles.toArray(new File[0]));
        } finally {
            out.close();
        }
        return Base64.getEncoder().encodeToString(compressed.toByteArray());
    }

    /** Turns recording with events on for a built-in probe, as the controller does, and returns its context. */
    public static ProbeContext2 record(String probeName) {
        initialize();
        Agent.setProbeRecording(probeName, true, true, null, false);
        return ProbeHandler.getJavaCollector().getProbeContext(probeName);
    }

    /** What a probe recorded as payloads, by description. */
    public static Map<String, BasePayloadInfo> payloads(String probeName) {
        Map<String, BasePayloadInfo> payloads = new HashMap<String, BasePayloadInfo>();
        ProbeHandler.getJavaCollector().getProbeContext(probeName).getEventWriter()
                .forEachPayload(payload -> payloads.put(payload.getDescription(), payload));
        return payloads;
    }

    /** Each payload's description with its call count, summed over the threads that recorded it, as the front end shows it. */
    public static Map<String, Integer> payloadCounts(String probeName) {
        Map<String, Integer> counts = new HashMap<String, Integer>();
        ProbeHandler.getJavaCollector().getProbeContext(probeName).getEventWriter()
                .forEachPayload(payload -> counts.merge(payload.getDescription(), payload.getCount(), Integer::sum));
        return counts;
    }

    /** An event as read back: its type (1 open, 2 close, 10 + n custom type n), descriptor and control object. */
    public static final class Event {
        public final int type;
        public final String descriptor;
        public final int throughput;
        public final ControlObjectInfo controlObject;

        Event(BaseProbeEvent event, Map<Integer, ControlObjectInfo> objects) {
            type = event.getType();
            descriptor = String.valueOf(event.getDescriptor());
            throughput = event.getThroughput();
            controlObject = objects.get(event.getControlObjectId());
        }

        @Override
        public String toString() {
            return type + " " + descriptor;
        }
    }

    /** The events recorded since the last call, in recording order, with the control objects they belong to. */
    public static List<Event> events(String probeName) throws IOException {
        ProbeContext2 context = ProbeHandler.getJavaCollector().getProbeContext(probeName);
        context.flushRecorder();
        File file = File.createTempFile("events", ".dat");
        file.deleteOnExit();
        ProbeHandler.getEventData(ProbeHandler.getJavaCollector(), probeName, file.getPath().getBytes(), null, 0);

        Descriptors table = new Descriptors();
        Map<Integer, ControlObjectInfo> objects = new HashMap<Integer, ControlObjectInfo>();
        List<BaseProbeEvent> read = new ArrayList<BaseProbeEvent>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(ProbeHandler.getJavaCollector().tempFileName))) {
            MetaDataHeader header = new MetaDataHeader(in, FORMAT);
            for (int list = 0; list < 2; list++) { // open, then closed control objects
                while (in.readBoolean()) {
                    ControlObjectInfo object = new ControlObjectInfo(in, table, header, FORMAT);
                    objects.put(object.getId(), object);
                }
            }
            while (in.readBoolean()) {
                read.add(BaseProbeEvent.readEvent(in, null, table, header, FORMAT));
            }
            in.readLong();
            ProbeHandler.readDescriptors(in, table);
        }
        List<Event> events = new ArrayList<Event>();
        for (BaseProbeEvent event : read) {
            events.add(new Event(event, objects));
        }
        return events;
    }

    /** Descriptors are read before their names arrive, as the front end does. */
    static class Descriptors implements DescriptorTable {
        final Map<Integer, ProbeDescriptor> byId = new HashMap<Integer, ProbeDescriptor>();

        public ProbeDescriptor getDescriptor(int id) {
            ProbeDescriptor descriptor = byId.get(id);
            if (descriptor == null) {
                byId.put(id, descriptor = new ProbeDescriptor(id, null));
            }
            return descriptor;
        }

        public void setDescriptorName(int id, String name) {
            getDescriptor(id).setName(name);
        }

        public ProbeDescriptor findDescriptor(String name) {
            return null;
        }
    }
}
