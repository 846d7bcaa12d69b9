package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;
import com.zendeno.agent.callee.PM43Callee;
import com.zendeno.agent.callee.context.ScriptLoaderContextImpl;
import com.zendeno.agent.config.MethodInvocationCounts;
import com.zendeno.agent.config.SessionLoader;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.util.Script;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.tools.ToolProvider;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * A script probe of a session config: the session registers its probe for the configured method, and the calls that
 * the engine hands to PM43Callee record the payload that the probe's compiled script computes.
 */
class ScriptProbeTest {

    @TempDir
    Path dir;

    @Test
    void scriptProbeOfASessionRecordsThePayloadOfItsScript() throws Throwable {
        RecordedProbes.initialize();
        // the script class as the GUI compiles it into the config
        Path source = dir.resolve("com/zendeno/agent/__ZendeNo_OrderScript.java");
        Files.createDirectories(source.getParent());
        Files.writeString(source, "package com.zendeno.agent;\n"
                + "public class __ZendeNo_OrderScript extends com.zendeno.agent.util.Script implements com.zendeno.agent.scripts.ProbeScript {\n"
                + "  public String getPayload(com.zendeno.api.agent.ScriptContext context, Class<?> clazz, Object object, Object[] parameters) {\n"
                + "    return \"order \" + parameters[0];\n"
                + "  }\n"
                + "}\n");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
                new File(Script.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(), source.toString()));
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(compressed))) {
            SessionLoader.writeFileEntries(out, new File[] {dir.resolve("com/zendeno/agent/__ZendeNo_OrderScript.class").toFile()});
        }
        // the engine numbers the methods of the config that it instruments
        int methodId = 7;
        MethodInvocationCounts.setCounts(new Object[] {new int[] {methodId}, new String[] {"shop.Shop"}, new String[] {"order"},
                new String[] {"(Ljava/lang/String;)V"}});
        String xml = "<config><sessions><session id=\"5\"><compiledScripts>" + Base64.getEncoder().encodeToString(compressed.toByteArray())
                + "</compiledScripts><scriptProbes><scriptProbe name=\"Orders\" description=\"orders of the shop\">"
                + "<method className=\"shop.Shop\" methodName=\"order\" signature=\"(Ljava/lang/String;)V\">"
                + "<script compiledClassName=\"__ZendeNo_OrderScript\"/></method></scriptProbe></scriptProbes></session></sessions></config>";
        assertNotNull(SessionLoader.loadSessionFromBytes(5, null, xml, null, null));

        ProbeContext2 context = null;
        for (ProbeContext2 candidate : ProbeHandler.getJavaCollector().allContexts) {
            if (candidate.getEventWriter().isScript() && "Orders".equals(candidate.getMetaData().getName())) {
                context = candidate;
            }
        }
        assertNotNull(context);
        Agent.setProbeRecording(context.getTargetName(), true, true, null, false);
        Object shop = new Object();
        PM43Callee.__ejt_i_enter_method(Object.class, ScriptLoaderContextImpl.INSTANCE, shop, new Object[] {"apple"}, methodId);
        PM43Callee.__ejt_i_exit_method(null, Object.class, ScriptLoaderContextImpl.INSTANCE, methodId);

        assertEquals(Map.of("order apple", 1), RecordedProbes.payloadCounts(context.getTargetName()));
    }
}
