package com.zendeno.agent.triggers;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.GlobalScriptContext;
import com.zendeno.agent.config.SessionLoader;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.api.agent.Controller;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Sessions read from a config string (SessionLoader) and the triggers and actions they run.
 */
class SessionTriggersTest {

    static {
        // natives of the agent classes bind to the stand-in engine when the build has made it
        File lib = new File("target/bin/" + AgentEnvironment.getPlatformDescriptor(true), "libzendenoti.so");
        if (lib.isFile()) {
            System.load(lib.getAbsolutePath());
        }
    }

    @TempDir
    Path dir;

    @AfterEach
    void stopTriggers() {
        TriggerManager.reset();
    }

    static String session(String triggersAttributes, String triggers) {
        return "<config><sessions><session id=\"3\"><triggers " + triggersAttributes + ">" + triggers
                + "</triggers></session></sessions></config>";
    }

    @Test
    void timerTriggersOfASession() throws Exception {
        Path log = dir.resolve("triggers.log");
        Path dump = dir.resolve("heap.hprof");
        String xml = session("logTarget=\"file\" logFile=\"" + log + "\"",
                "<timer offsetTime=\"1\" offsetTimeUnit=\"s\" intervalTime=\"1\" intervalTimeUnit=\"s\" type=\"count\" count=\"2\">"
                        + "<actions><printMessage message=\"tick\"/></actions></timer>"
                        + "<timer offsetTime=\"1\" offsetTimeUnit=\"s\" type=\"count\" count=\"1\">"
                        + "<actions><runGc/><hprofHeapdump file=\"" + dump + "\"/></actions></timer>"
                        + "<timer offsetTime=\"1\" offsetTimeUnit=\"s\" type=\"count\" count=\"1\" useGroupId=\"true\" groupId=\"quiet\">"
                        + "<actions><printMessage message=\"grouped\"/></actions></timer>");
        long start = System.nanoTime();
        assertNotNull(SessionLoader.loadSessionFromBytes(3, null, xml, null, null));
        Controller.enableTriggerGroup(false, "quiet");

        Thread.sleep(500);
        assertEquals(List.of(), lines(log));
        long deadline = start + TimeUnit.SECONDS.toNanos(10);
        while ((lines(log).size() < 2 || !Files.exists(dump)) && System.nanoTime() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(1900));
        Thread.sleep(300);
        assertEquals(List.of("tick", "tick"), lines(log));

        byte[] header = new byte[18];
        System.arraycopy(Files.readAllBytes(dump), 0, header, 0, header.length);
        assertEquals("JAVA PROFILE 1.0.2", new String(header, StandardCharsets.US_ASCII));
    }

    @Test
    void compiledScriptOfASession() throws Exception {
        // a compiled script class as the GUI makes it: extends Script, implements RunScript
        ClassWriter script = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        script.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "com/zendeno/agent/__ZendeNo_Script", null, "com/zendeno/agent/util/Script",
                new String[] {"com/zendeno/agent/scripts/RunScript"});
        MethodVisitor init = script.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, "com/zendeno/agent/util/Script", "<init>", "()V", false);
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(0, 0);
        MethodVisitor run = script.visitMethod(Opcodes.ACC_PUBLIC, "run", "(Lcom/zendeno/api/agent/ScriptContext;)V", null, null);
        run.visitVarInsn(Opcodes.ALOAD, 1);
        run.visitLdcInsn("script");
        run.visitLdcInsn("ran");
        run.visitMethodInsn(Opcodes.INVOKEINTERFACE, "com/zendeno/api/agent/ScriptContext", "putObject",
                "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", true);
        run.visitInsn(Opcodes.POP);
        run.visitInsn(Opcodes.RETURN);
        run.visitMaxs(0, 0);
        Path classFile = Files.write(dir.resolve("__ZendeNo_Script.class"), script.toByteArray());
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(compressed))) {
            SessionLoader.writeFileEntries(out, new File[] {classFile.toFile()});
        }
        String xml = "<config><sessions><session id=\"3\"><compiledScripts>" + Base64.getEncoder().encodeToString(compressed.toByteArray())
                + "</compiledScripts><triggers><timer offsetTime=\"1\" offsetTimeUnit=\"s\" type=\"count\" count=\"1\"><actions>"
                + "<runScript><script compiledClassName=\"__ZendeNo_Script\"/></runScript></actions></timer></triggers></session></sessions></config>";

        PrintStream err = System.err;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        System.setErr(new PrintStream(errors, true));
        try {
            assertNotNull(SessionLoader.loadSessionFromBytes(3, null, xml, null, null));
        } finally {
            System.setErr(err);
        }
        assertFalse(errors.toString().contains("Warning"), errors.toString());
        assertFalse(errors.toString().contains("compiled scripts"), errors.toString());
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (GlobalScriptContext.getInstance().getObject("script") == null && System.nanoTime() < deadline) {
            Thread.sleep(50);
        }
        assertEquals("ran", GlobalScriptContext.getInstance().getObject("script"));
    }

    @Test
    void missingConfigFileIsOneWarningThatNamesIt() {
        String missing = dir.resolve("missing.xml").toString();
        PrintStream err = System.err;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        System.setErr(new PrintStream(errors, true));
        try {
            assertEquals(null, SessionLoader.loadSessionFromBytes(1, missing.getBytes(), null, null, null));
        } finally {
            System.setErr(err);
        }
        assertTrue(errors.toString().startsWith("ZendeNo> Warning: " + missing), errors.toString());
        assertFalse(errors.toString().contains("Exception"), errors.toString());
    }

    @Test
    void actionChainSplitsAtWaitForFinish() throws Exception {
        XMLElement element = new XMLElement();
        element.parseString("<methodInvocation><actions><printMessage message=\"enter\"/><waitForFinish/>"
                + "<printMessage message=\"exit\"/></actions></methodInvocation>");
        TriggerActionChain chain = new MethodTrigger(element).getActionChain();
        StringWriter out = new StringWriter();
        TriggerLog.out = new PrintWriter(out, true);

        chain.methodEnter(String.class, null, null, null);
        assertEquals("enter", out.toString().trim());
        // a recursive call runs nothing
        chain.methodEnter(String.class, null, null, null);
        chain.methodExit(String.class, null, null);
        assertEquals("enter", out.toString().trim());
        chain.methodExit(String.class, null, null);
        assertEquals(List.of("enter", "exit"), List.of(out.toString().trim().split("\\R")));
    }

    @Test
    void jvmStopActionsRunWhenTheProgramEnds() throws Exception {
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), StopMain.class.getName()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(20, TimeUnit.SECONDS));
        assertTrue(output.contains("main done"), output);
        assertTrue(output.indexOf("main done") < output.indexOf("bye"), output);
    }

    static class StopMain {
        public static void main(String[] args) {
            SessionLoader.loadSessionFromBytes(3, null,
                    session("", "<jvmStop><actions><printMessage message=\"bye\"/></actions></jvmStop>"), null, null);
            System.out.println("main done");
        }
    }

    private static List<String> lines(Path file) throws Exception {
        return Files.exists(file) ? Files.readAllLines(file) : new ArrayList<>();
    }
}
