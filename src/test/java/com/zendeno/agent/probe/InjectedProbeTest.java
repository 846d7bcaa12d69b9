package com.zendeno.agent.probe;

import com.zendeno.agent.NativeLibraryLoader;
import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.context.InterceptorBase;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.custom.CustomProbeRegistry;
import com.zendeno.agent.probe.extension.ExtensionProbes;
import com.zendeno.agent.probe.injected.ContextHolder;
import com.zendeno.agent.probe.injected.scan.ProbeClassReader;
import com.zendeno.agent.probe.intercept.ProbeConfigException;
import com.zendeno.agent.probe.intercept.ProbeDefinition;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.probe.injected.Probe;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.tools.ToolProvider;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A user's probe class written against the injected probe API, compiled into a folder on the probe path: the agent
 * scans it, generates its callee, hook interface and context classes, and registers its interception.
 */
class InjectedProbeTest {

    static {
        NativeLibraryLoader.loadNativeLibrary(System.getProperty("java.library.path")); // the stand-in in target/bin/<platform>
    }

    static final String IMPORTS = "import com.zendeno.api.probe.injected.*;\n"
            + "import com.zendeno.api.probe.injected.interception.*;\n"
            + "import com.zendeno.api.probe.injected.parameter.*;\n"
            + "import com.zendeno.api.probe.injected.telemetry.*;\n";

    /** The intercepted method: String Shop.order(String item, int count). */
    static final String ORDER = "method = @MethodSpec(className = \"shop.Shop\", methodName = \"order\","
            + " parameterTypes = {\"java.lang.String\", \"int\"}, returnType = \"java.lang.String\")";

    @TempDir
    Path dir;

    /** Compiles a class of the package "probes" into the folder. */
    static void compile(Path dir, String className, String body) throws Exception {
        Path source = dir.resolve("src/probes/" + className + ".java");
        Files.createDirectories(source.getParent());
        Files.writeString(source, "package probes;\n" + IMPORTS + body);
        int result = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.resolve("classes").toString(),
                "-cp", new File(Probe.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(), source.toString());
        assertEquals(0, result);
    }

    @Test
    void probeClassOnTheProbePathIsGeneratedAndRecordsThePayloadItsMethodReturns() throws Throwable {
        compile(dir, "OrderProbe", "@Probe(name = \"Orders\")\n"
                + "public class OrderProbe {\n"
                + "  static int orders;\n"
                + "  @PayloadInterception(invokeOn = InvocationType.ENTER, " + ORDER + ")\n"
                + "  public static String order(@Parameter(0) String item, @Parameter(1) int count) {\n"
                + "    orders++;\n"
                + "    return item + \" x\" + count;\n"
                + "  }\n"
                + "  @Telemetry(\"Orders\")\n"
                + "  public static int orders() { return orders; }\n"
                + "}\n");
        System.setProperty(ExtensionProbes.PROBE_PATH_PROPERTY, dir.resolve("classes").toString());
        List<ProbeContext2> contexts;
        try {
            contexts = new ArrayList<ProbeContext2>(ExtensionProbes.createContexts());
        } finally {
            System.clearProperty(ExtensionProbes.PROBE_PATH_PROPERTY);
        }
        assertEquals(1, contexts.size());
        ProbeContext2 context = contexts.get(0);
        assertEquals("probes.OrderProbe", context.getTargetName());
        ContextHolder probe = (ContextHolder) context.getProbe();
        // the context class is loaded (and verified) by the probe path's class loader
        assertSame(probe.getClass().getClassLoader(), Class.forName("probes.OrderProbe", false, probe.getClass().getClassLoader()).getClassLoader());

        ProbeManager.registerInterceptions(new ArrayList<InterceptorBase>(contexts));
        InterceptionDefinition interception = context.getInterceptionMethods2()[0];
        assertEquals("shop.Shop", interception.getClassName());
        assertEquals("(Ljava/lang/String;I)Ljava/lang/String;", interception.getMethodSignature());
        assertArrayEquals(new int[] {0, 1}, interception.getEnterParameterIndices());
        assertEquals(context.getMetaDataId(), interception.getInterceptorId());
        assertSame(context, ProbeManager.getProbeById(context.getMetaDataId()));

        ProbeHandler.getJavaCollector().addProbeContext(context);
        Agent.setProbeRecording("probes.OrderProbe", true, true, null, false);
        // the engine calls the static hooks of the generated callee, defined by the boot loader
        Class<?> callee = Class.forName(interception.getTargetClassName().replace('/', '.'), true, null);
        String name = interception.getTargetMethodName();
        callee.getMethod("__ejt_i_enter_" + name, Class.class, Object.class, Object.class, int.class)
                .invoke(null, InjectedProbeTest.class, this, "apple", 3);
        callee.getMethod("__ejt_i_exit_" + name, Class.class).invoke(null, InjectedProbeTest.class);

        assertEquals(Map.of("apple x3", 1), RecordedProbes.payloadCounts(context.getTargetName()));
        long[] telemetries = new long[1];
        probe.fillTelemetryData(null, telemetries);
        assertEquals(1, telemetries[0]);
    }

    @Test
    void probeClassWithAnInvalidAnnotationIsRefusedWithTheErrorOfItsDefinition() throws Exception {
        compile(dir, "VoidProbe", "@Probe(name = \"Void\")\n"
                + "public class VoidProbe {\n"
                + "  @PayloadInterception(invokeOn = InvocationType.ENTER, " + ORDER + ")\n"
                + "  public static void order() {}\n"
                + "}\n");
        PrintStream err = System.err;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        System.setErr(new PrintStream(errors, true));
        try {
            assertEquals(0, CustomProbeRegistry.loadProbes(dir.resolve("classes").toString()).size());
        } finally {
            System.setErr(err);
        }
        assertTrue(errors.toString().contains("In probes.VoidProbe.order():\na payload method must return a String or a Payload"), errors.toString());
    }

    @Test
    void corruptClassFileInOneProbePathElementDoesNotHideTheProbeInTheNext() throws Exception {
        compile(dir, "NamedProbe", "@Probe(name = \"Named\")\n"
                + "public class NamedProbe {\n"
                + "  @PayloadInterception(invokeOn = InvocationType.ENTER, " + ORDER + ")\n"
                + "  public static String order(@Parameter(0) String item) { return item; }\n"
                + "}\n");
        Path broken = Files.createDirectories(dir.resolve("broken"));
        Files.write(broken.resolve("Broken.class"), new byte[] {1, 2, 3});
        PrintStream err = System.err;
        System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
        List<ProbeContext2> contexts;
        try {
            contexts = CustomProbeRegistry.loadProbes(broken + File.pathSeparator + dir.resolve("classes"));
        } finally {
            System.setErr(err);
        }
        assertEquals(1, contexts.size());
        assertEquals("probes.NamedProbe", contexts.get(0).getTargetName());
    }

    static String definitionError(Path dir, String className, String body) throws Throwable {
        compile(dir, className, "@Probe(name = \"" + className + "\")\npublic class " + className + " {\n" + body + "}\n");
        try (InputStream in = Files.newInputStream(dir.resolve("classes/probes/" + className + ".class"))) {
            ProbeClassReader reader = ProbeClassReader.read(in, className);
            return assertThrows(ProbeConfigException.class,
                    () -> new ProbeDefinition(reader.getClassName(), reader, InjectedProbeTest.class.getClassLoader())).getMessage();
        }
    }

    @Test
    void definitionRules() throws Throwable {
        assertTrue(definitionError(dir, "NotStatic", "  @Interception(invokeOn = InvocationType.ENTER, " + ORDER + ")\n"
                + "  public void order() {}\n").endsWith("annotated method must be public static"));
        assertTrue(definitionError(dir, "Twice", "  @PayloadInterception(invokeOn = InvocationType.ENTER, " + ORDER + ")\n"
                + "  @SplitInterception(" + ORDER + ")\n"
                + "  public static String order() { return null; }\n").contains("You can only add a single annotation of the types"));
        assertTrue(definitionError(dir, "Orphan", "  @AdditionalInterception(InvocationType.EXIT)\n"
                + "  public static void exit() {}\n").contains("requires that a previous method is annotated"));
        assertTrue(definitionError(dir, "PayloadOnExit", "  @PayloadInterception(invokeOn = InvocationType.EXIT, " + ORDER + ")\n"
                + "  public static Payload order() { return null; }\n").contains("you can only return a Payload in a method with InvocationType.ENTER"));
        assertTrue(definitionError(dir, "TooFar", "  @Interception(invokeOn = InvocationType.ENTER, " + ORDER + ")\n"
                + "  public static void order(@Parameter(2) Object third) {}\n").endsWith("Parameter index 2 is too large for the parameters defined in the Interception annotation."));
        assertTrue(definitionError(dir, "WrongType", "  @Interception(invokeOn = InvocationType.ENTER, " + ORDER + ")\n"
                + "  public static void order(@Parameter(1) long count) {}\n").contains("Parameter type long cannot be used for int."));
        assertTrue(definitionError(dir, "ReturnOnEnter", "  @Interception(invokeOn = InvocationType.ENTER, " + ORDER + ")\n"
                + "  public static void order(@ReturnValue Object result) {}\n").endsWith("ReturnValue can only be used for InvocationType.EXIT and InvocationType.RETURN."));
        assertTrue(definitionError(dir, "BadTelemetry", "  @Telemetry(\"Size\")\n"
                + "  public static String size() { return null; }\n").endsWith("telemetry method must return a number type."));
        assertTrue(definitionError(dir, "TwoNames", "  @ControlObjectName public static String a(Object o) { return null; }\n"
                + "  @ControlObjectName public static String b(Object o) { return null; }\n").endsWith("only one method can be annotated with ControlObjectName."));
    }
}
