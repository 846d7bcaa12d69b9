package com.zendeno.agent.probe;

import com.zendeno.agent.NativeLibraryLoader;
import com.zendeno.agent.Agent;
import com.zendeno.agent.config.SessionLoader;
import com.zendeno.agent.io.BinaryInputStream;
import com.zendeno.agent.probe.context.EventKey;
import com.zendeno.agent.probe.context.PayloadProbe;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.ControlObjectEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.StreamPayloadInfo;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.agent.probe.structures.MetaDataHeader;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.collections.primitive.StackTracker;
import com.zendeno.api.agent.Controller;
import com.zendeno.api.agent.probe.PayloadInfo;
import com.zendeno.api.agent.probe.ProbeContext;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.TelemetryProbe;
import com.zendeno.api.agent.probe.Unit;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Events, payloads and telemetries recorded through a ProbeContext2 come back through the entry points that the
 * engine calls on ProbeHandler, read with the code's own readers. The natives are the stand-in library's.
 */
class ProbeEventRecordingTest {

    static final int FORMAT = RecordedProbes.FORMAT;
    static final File FILE;

    static {
        NativeLibraryLoader.loadNativeLibrary(System.getProperty("java.library.path")); // the stand-in in target/bin/<platform>
        try {
            FILE = File.createTempFile("probes", ".dat");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        FILE.deleteOnExit();
    }

    /** A user's probe with one custom event type and one custom telemetry. */
    public static class QueueProbe implements TelemetryProbe {
        final MetaDataImpl metaData;
        int length;

        QueueProbe(String name) {
            metaData = (MetaDataImpl) ProbeMetaData.create(name).payload(true).events(true).telemetry(true)
                    .customTypeNames("Take").addCustomTelemetry("Queue length", Unit.PLAIN, 1f);
        }

        public ProbeMetaData getMetaData() {
            return metaData;
        }

        public void fillTelemetryData(ProbeContext ctx, int[] values) {
            values[0] = length;
        }
    }

    static ProbeContext2 register(QueueProbe probe, int id) {
        ProbeContext2 context = new ProbeContext2(probe.metaData.getName(), EventKey.class, probe, id);
        ProbeHandler.getJavaCollector().addProbeContext(context);
        return context;
    }

    static ProbeContext2 record(String name, int id) {
        ProbeContext2 context = register(new QueueProbe(name), id);
        Agent.setProbeRecording(context.getTargetName(), true, true, null, false);
        return context;
    }

    /** The entry points write to the first file name they were given (the snapshot save to the one given to it). */
    static DataInputStream written() throws IOException {
        return new DataInputStream(new FileInputStream(ProbeHandler.getJavaCollector().tempFileName));
    }

    static byte[] fileName() {
        return FILE.getPath().getBytes();
    }

    /** Reads a getEventData file: the writer's header, closed control objects, events and new descriptors. */
    static List<BaseProbeEvent> readEvents(RecordedProbes.Descriptors table, List<ControlObjectInfo> closed) throws IOException {
        List<BaseProbeEvent> events = new ArrayList<BaseProbeEvent>();
        try (DataInputStream in = written()) {
            MetaDataHeader header = new MetaDataHeader(in, FORMAT);
            while (in.readBoolean()) {
                new ControlObjectInfo(in, table, header, FORMAT);
            }
            while (in.readBoolean()) {
                closed.add(new ControlObjectInfo(in, table, header, FORMAT));
            }
            while (in.readBoolean()) {
                events.add(BaseProbeEvent.readEvent(in, null, table, header, FORMAT));
            }
            in.readLong();
            ProbeHandler.readDescriptors(in, table);
        }
        return events;
    }

    @Test
    void eventsOfAControlObjectComeBackThroughGetEventData() throws IOException {
        ProbeContext2 context = record("Connections", 2001);
        Object connection = new Object();
        context.addEvent(context.createOpenEvent("db-1", connection));
        PayloadInfo take = context.createPayloadInfo("take", null).calculateTime(context);
        context.addEvent(context.createCustomEvent(take, 0, connection));
        context.addEvent(context.createCloseEvent("db-1 closed", connection));
        context.flushRecorder(); // custom events wait in the thread manager until then

        RecordedProbes.Descriptors table = new RecordedProbes.Descriptors();
        List<ControlObjectInfo> closed = new ArrayList<ControlObjectInfo>();
        Object[] result = ProbeHandler.getEventData(ProbeHandler.getJavaCollector(), "Connections", fileName(), null, 0);
        List<BaseProbeEvent> events = readEvents(table, closed);

        List<String> read = new ArrayList<String>();
        for (BaseProbeEvent event : events) {
            read.add(event.getType() + " " + event.getDescriptor() + " #" + ((ControlObjectEvent) event).getControlObjectId());
        }
        read.sort(null);
        assertEquals(List.of("1 db-1 #1", "10 take #1", "2 db-1 closed #1"), read);
        assertEquals(1, closed.size());
        assertEquals("db-1", closed.get(0).getDescriptor().toString());
        assertTrue(closed.get(0).hasEnded());
        assertEquals(0, ((long[]) result[1]).length); // no call tree without the engine

        // a descriptor goes out once; the next transfer refers to it by id only
        context.addEvent(context.createCustomEvent("take", 0, null));
        context.flushRecorder();
        ProbeHandler.getEventData(ProbeHandler.getJavaCollector(), "Connections", fileName(), null, 0);
        RecordedProbes.Descriptors second = new RecordedProbes.Descriptors();
        List<BaseProbeEvent> again = readEvents(second, new ArrayList<ControlObjectInfo>());
        assertEquals(1, again.size());
        assertEquals(events.stream().filter(e -> e.getType() == 10).findFirst().get().getPayload().getId(), again.get(0).getPayload().getId());
        assertEquals(null, again.get(0).getPayload().getName());
    }

    @Test
    void perThreadEventCapKeepsTheNewestEventsUnlessTheProbeIsUncapped() throws IOException {
        RecordedProbes.loadSession("perThreadEventCap=\"2\"", "");
        try {
            ProbeContext2 capped = record("Capped", 2002);
            QueueProbe uncappedProbe = new QueueProbe("Uncapped");
            uncappedProbe.metaData.uncappedEvents(true);
            ProbeContext2 uncapped = register(uncappedProbe, 2003);
            Agent.setProbeRecording("Uncapped", true, true, null, false);

            for (ProbeContext2 context : new ProbeContext2[] {capped, uncapped}) {
                for (int i = 1; i <= 3; i++) {
                    context.addEvent(context.createCustomEvent("take " + i, 0, null));
                }
                context.flushRecorder();
            }

            ProbeHandler.getEventData(ProbeHandler.getJavaCollector(), "Capped", fileName(), null, 0);
            List<String> kept = new ArrayList<String>();
            for (BaseProbeEvent event : readEvents(new RecordedProbes.Descriptors(), new ArrayList<ControlObjectInfo>())) {
                kept.add(event.getDescriptor().toString());
            }
            kept.sort(null);
            assertEquals(List.of("take 2", "take 3"), kept);
            ProbeHandler.getEventData(ProbeHandler.getJavaCollector(), "Uncapped", fileName(), null, 0);
            assertEquals(3, readEvents(new RecordedProbes.Descriptors(), new ArrayList<ControlObjectInfo>()).size());
        } finally {
            RecordedProbes.loadSession("", "");
        }
    }

    @Test
    void equalPayloadsAreMergedAndSavedWithTheSnapshot() throws IOException {
        ProbeContext2 context = record("Statements", 2004);
        for (int i = 0; i < 2; i++) {
            context.addPayloadInfo(context.createPayloadInfo("SELECT 1").calculateTime(context));
        }
        context.addPayloadInfo(context.createPayloadInfo("SELECT 2").calculateTime(context));

        ProbeHandler.startSave(fileName(), null, 0);
        ProbeHandler.savePayloads();
        ProbeHandler.finishSave();

        RecordedProbes.Descriptors table = new RecordedProbes.Descriptors();
        Map<String, PayloadProbe> probes = new HashMap<String, PayloadProbe>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(FILE))) {
            BinaryInputStream bin = new BinaryInputStream(in);
            int times = bin.readInt();
            for (int i = 0; i < times; i++) {
                bin.readInt();
            }
            while (bin.readBoolean()) {
                String name = bin.readUTF();
                PayloadProbe probe = new PayloadProbe(null, null, 0, null);
                probe.readFrom(bin, null, table, FORMAT);
                probes.put(name, probe);
            }
            while (bin.readBoolean()) { // call tree payloads: none without the engine's call tree
                new StreamPayloadInfo().readLegacy(bin, null, table, FORMAT);
            }
            ProbeHandler.readDescriptors(bin, table);
        }

        Map<String, Integer> counts = new HashMap<String, Integer>();
        probes.get("Statements").forEachPayload(payload -> counts.put(payload.getDescription(), payload.getCount()));
        assertEquals(Map.of("SELECT 1", 2, "SELECT 2", 1), counts);
    }

    @Test
    void callTreePayloadsOfSeveralTreesAreMergedByDescription() throws IOException {
        ProbeDescriptor query = ProbeHandler.getZendeNoDescriptor("SELECT x");
        assertEquals(query, ProbeHandler.getZendeNoDescriptor("SELECT x"));
        for (int tree : new int[] {3, 8}) {
            BasePayloadInfo payload = new BasePayloadInfo(query);
            payload.setCallTreeId(tree);
            payload.setRunnableMicro(tree);
            ProbeHandler.addCallTreePayloadFinalThread(payload);
        }

        byte[] bytes = ProbeHandler.getBytes(ProbeHandler.getJavaCollector(), new int[] {3, 8});
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        assertEquals(1, in.readByte());
        StreamPayloadInfo merged = new StreamPayloadInfo();
        merged.readFields(in, new RecordedProbes.Descriptors(), FORMAT);
        assertEquals(2, merged.getCount());
        assertEquals(11, merged.getRunnableMicro());
        assertEquals(query.getId(), merged.getZendeNoDescriptor().getId());
        assertArrayEquals(new byte[] {0, 0}, new byte[] {in.readByte(), in.readByte()}); // no deferred payloads
    }

    @Test
    void probeMetaDataIsRebuiltFromTheTransferredBytes() {
        QueueProbe probe = new QueueProbe("Described");
        probe.metaData.uncappedEvents(true);
        register(probe, 2007);

        JavaCollector client = new JavaCollector(new HashMap<>(), false);
        ProbeHandler.putMetaData(client, ProbeHandler.getMetaData(ProbeHandler.getJavaCollector(), true), FORMAT);
        ProbeContext2 read = client.getProbeContext("Described");
        assertEquals(2007, read.getMetaDataId2());
        assertEquals(probe.metaData.getTelemetries(), read.getMetaData().getTelemetries());
        assertTrue(read.getMetaData().isUncappedEvents());
        assertEquals("Take: ", read.getMetaData().getEventMetaData().getTypeName(0));
    }

    @Test
    void controllerSwitchesProbeRecordingOfTheContext() {
        ProbeContext2 context = register(new QueueProbe("Switched"), 2005);
        SessionLoader.sessionActive = true;

        Controller.startProbeRecording("Switched", true);
        assertTrue(context.isRecording());
        assertTrue(context.isRecordingEvents());
        Controller.stopProbeRecording("Switched");
        assertFalse(context.isRecording());
    }

    @Test
    void telemetryProbeValuesAreSampledIntoTheTelemetryData() throws IOException {
        QueueProbe probe = new QueueProbe("Queue");
        register(probe, 2006);
        Agent.setProbeRecording("Queue", true, false, null, false);
        ProbeHandler.doSampling(0); // the first call fixes the time base
        probe.length = 7;
        ProbeHandler.doSampling(0);
        probe.length = 9;
        ProbeHandler.doSampling(0);

        assertTrue(ProbeHandler.getTelemetryData(ProbeHandler.getJavaCollector(), fileName()));
        Map<String, StackTracker[]> counters = new HashMap<String, StackTracker[]>();
        try (DataInputStream in = written()) {
            int times = in.readInt();
            for (int i = 0; i < times; i++) {
                in.readInt();
            }
            while (in.readBoolean()) {
                String name = in.readUTF();
                in.readInt();
                counters.put(name, EventKey.readTelemetryCounters(in));
                assertFalse(in.readBoolean()); // no trackings
            }
        }
        StackTracker queue = counters.get("Queue")[0];
        assertEquals(List.of(7, 9), List.of(queue.get(queue.size() - 2), queue.get(queue.size() - 1)));
    }
}
