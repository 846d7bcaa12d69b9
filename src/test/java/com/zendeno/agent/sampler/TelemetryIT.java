package com.zendeno.agent.sampler;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.gc.GcDataCollector;
import com.zendeno.agent.gc.ReferenceCodec;
import com.zendeno.agent.gc.data.GcSnapshot;
import com.zendeno.agent.gc.data.MemoryPoolRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The sampler of a JVM started with the stand-in engine library and a session: threshold triggers, the session's MBean
 * telemetries and their errors, and GC data while VM telemetry is recorded. Runs after package.
 */
class TelemetryIT {

    @TempDir
    Path dir;

    @Test
    void profiledJvmFiresThresholdsSamplesMBeansAndRecordsGcs() throws Exception {
        Path config = dir.resolve("config.xml");
        Files.writeString(config, "<config><sessions><session id=\"1\"><triggers>"
                + "<jvmStart><actions><startRecording><telemetry enabled=\"true\"/></startRecording></actions></jvmStart>"
                + "<heapThreshold threshold=\"50\" minimumTime=\"0\"><actions><printMessage message=\"heap threshold\"/></actions></heapThreshold>"
                + "<cpuThreshold threshold=\"30\" minimumTime=\"0\"><actions><printMessage message=\"cpu threshold\"/></actions></cpuThreshold>"
                + "</triggers><customTelemetries><telemetry name=\"Heap\">"
                + "<mbeanLine name=\"used\" beanName=\"java.lang:type=Memory\" attributePath=\"HeapMemoryUsage.used\"/>"
                + "<mbeanLine name=\"nope\" beanName=\"java.lang:type=Memory\" attributePath=\"HeapMemoryUsage.nope\"/>"
                + "<mbeanLine name=\"none\" beanName=\"java.lang:type=Nothing\" attributePath=\"A\"/>"
                + "</telemetry></customTelemetries></session></sessions></config>");
        File library = new File("target/bin/" + AgentEnvironment.getPlatformDescriptor(true), System.mapLibraryName("zendenoti"));
        Path out = dir.resolve("target.out");
        // one processor, so that one busy thread is a full CPU load
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Xmx64m", "-XX:ActiveProcessorCount=1",
                "-agentpath:" + library.getAbsolutePath() + "=offline,id=1,config=" + config,
                "-cp", new File(Target.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(), Target.class.getName()));
        Process target = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        assertTrue(target.waitFor(2, TimeUnit.MINUTES));
        String output = Files.readString(out);
        assertEquals(0, target.exitValue(), output);
        assertTrue(output.contains("heap threshold\n") && output.contains("cpu threshold\n"), output);
        assertTrue(output.contains("heap used sampled\nerror Heap\tnope 3\nerror Heap\tnone 2\nreported once\nSystem.gc() recorded\n"), output);
    }

    /**
     * Holds 40 MB of a 64 MB heap and keeps a CPU busy for 5 s while it runs GCs; then reads the sampler's MBean
     * telemetries and the GC snapshot of the agent on the boot class path.
     */
    public static class Target {
        public static void main(String[] args) throws Exception {
            List<byte[]> heap = new ArrayList<>();
            for (int i = 0; i < 40; i++) {
                heap.add(new byte[1 << 20]);
            }
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
            for (long next = 0; System.nanoTime() < end; ) {
                if (System.nanoTime() > next) {
                    System.gc();
                    next = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(500);
                }
            }
            Field telemetries = Sampler.class.getDeclaredField("mBeanTelemetries");
            Method getData = Sampler.class.getDeclaredMethod("getData", List.class);
            Method resetErrorReport = Sampler.class.getDeclaredMethod("resetErrorReport");
            Method getMBeanErrors = Sampler.class.getDeclaredMethod("getMBeanErrors");
            for (Method method : new Method[] {getData, resetErrorReport, getMBeanErrors}) {
                method.setAccessible(true);
            }
            telemetries.setAccessible(true);
            long[] values = (long[]) getData.invoke(null, telemetries.get(null));
            long used = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
            // values are scaled by 100
            if (values[0] / 100 > 40 << 20 && values[0] / 100 <= 64 << 20 && values[1] == Long.MIN_VALUE && values[2] == Long.MIN_VALUE
                    && used > 40 << 20) {
                System.out.println("heap used sampled");
            }
            resetErrorReport.invoke(null);
            Object[] errors = (Object[]) getMBeanErrors.invoke(null);
            for (int i = 0; i < ((String[]) errors[0]).length; i++) {
                System.out.println("error " + ((String[]) errors[0])[i] + " " + ((int[]) errors[1])[i]);
            }
            if (getMBeanErrors.invoke(null) == null) {
                System.out.println("reported once");
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            GcDataCollector.writeSnapshot(new DataOutputStream(bytes));
            GcSnapshot snapshot = new GcSnapshot(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 1);
            Set<Integer> gcIds = new HashSet<Integer>();
            boolean systemGc = false;
            for (MemoryPoolRecord gc : snapshot.getPools()) {
                gcIds.add(gc.getId());
                systemGc |= gc.poolType.equals("System.gc()");
            }
            // reference statistics carry the id of their GC as their index
            for (long reference : snapshot.getDurations()) {
                systemGc &= gcIds.contains((int) ReferenceCodec.indexOf(reference));
            }
            if (systemGc && snapshot.getHeapSummaries().length > 0) {
                System.out.println("System.gc() recorded");
            }
            System.out.println(heap.size());
        }
    }
}
