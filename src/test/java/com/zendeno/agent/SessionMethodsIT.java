package com.zendeno.agent;

import com.zendeno.agent.callee.PM43Callee;
import com.zendeno.agent.callee.PM7Callee;
import com.zendeno.agent.callee.context.ScriptLoaderContextImpl;
import com.zendeno.agent.config.MethodIdentifier;
import com.zendeno.agent.config.MethodInvocationCounts;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.RecordedProbes;
import com.zendeno.agent.probe.context.EventKey;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The methods of a session in a JVM started with the agent and a config file: the target program does the
 * instrumentation's part, looking up each method's id and calling the hooks with it.
 */
class SessionMethodsIT {

    private static final String ORDER = "className=\"shop.Shop\" methodName=\"order\" signature=\"(Ljava/lang/String;)V\"";
    private static final String PAY = "className=\"shop.Shop\" methodName=\"pay\" signature=\"()V\"";

    @TempDir
    Path dir;

    @Test
    void methodTriggerAndScriptProbesRunForTheSessionsMethods() throws Exception {
        String scripts = RecordedProbes.compiledScripts(dir, "__ZendeNo_ShopScript extends com.zendeno.agent.util.Script implements com.zendeno.agent.scripts.ProbeScript {\n"
                + "  public String getPayload(com.zendeno.api.agent.ScriptContext context, Class<?> clazz, Object object, Object[] parameters) {\n"
                + "    return \"shop \" + java.util.Arrays.asList(parameters);\n"
                + "  }\n"
                + "}\n");
        Path config = dir.resolve("config.xml");
        Files.writeString(config, "<config><sessions><session id=\"1\"><compiledScripts>" + scripts + "</compiledScripts><triggers>"
                + "<methodInvocation><methods><method " + ORDER + "/><method " + PAY + "/></methods><actions><printMethodInvocation/></actions></methodInvocation>"
                + "</triggers><scriptProbes>"
                + "<scriptProbe name=\"Lost\"><method " + ORDER + "><script compiledClassName=\"__ZendeNo_Missing\"/></method></scriptProbe>"
                + "<scriptProbe name=\"Shop\"><method " + ORDER + "><script compiledClassName=\"__ZendeNo_ShopScript\"/></method>"
                + "<method " + PAY + "><script compiledClassName=\"__ZendeNo_ShopScript\"/></method></scriptProbe>"
                + "</scriptProbes></session></sessions></config>");
        File library = new File("target/bin/" + AgentEnvironment.getPlatformDescriptor(true), System.mapLibraryName("zendenoti"));
        Path out = dir.resolve("target.out");
        Process target = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-agentpath:" + library.getAbsolutePath() + "=offline,id=1,config=" + config,
                "-cp", new File(Target.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(), Target.class.getName())
                .redirectErrorStream(true).redirectOutput(out.toFile()).start();
        assertTrue(target.waitFor(2, TimeUnit.MINUTES));
        String output = Files.readString(out);
        assertEquals(0, target.exitValue(), output);
        for (String method : new String[] {"order\n  methodSignature (Ljava/lang/String;)V\n  object shop\n  parameters [apple]",
                "pay\n  methodSignature ()V\n  object shop\n  parameters []"}) {
            assertTrue(output.contains("trigger method enter:\n  declaringClass shop.Shop\n  methodName " + method), output);
        }
        assertTrue(output.contains("Could not load script __ZendeNo_Missing"), output);
        assertTrue(output.contains("payloads of Shop: [shop [], shop [apple]]\n") && output.contains("payloads of Lost: []\n"), output);
    }

    /**
     * Calls the hooks of shop.Shop.order("apple") and shop.Shop.pay() as their instrumented code would, with the ids
     * that the engine gave the methods, and prints the payloads that each script probe recorded.
     */
    public static class Target {
        public static void main(String[] args) throws Throwable {
            List<ProbeContext2> scriptProbes = new ArrayList<ProbeContext2>();
            for (ProbeContext2 context : ProbeHandler.getJavaCollector().allContexts) {
                if (context.getEventWriter().isScript()) {
                    Agent.setProbeRecording(context.getTargetName(), true, true, null, false);
                    scriptProbes.add(context);
                }
            }
            call(new MethodIdentifier("shop.Shop", "order", "(Ljava/lang/String;)V"), new Object[] {"apple"});
            call(new MethodIdentifier("shop.Shop", "pay", "()V"), new Object[0]);
            for (ProbeContext2 context : scriptProbes) {
                final TreeSet<String> payloads = new TreeSet<String>();
                context.getEventWriter().forEachPayload(new EventKey.PayloadVisitor() {
                    public void visit(BasePayloadInfo payload) {
                        payloads.add(payload.getDescription());
                    }
                });
                System.out.println("payloads of " + context.getMetaData().getName() + ": " + payloads);
            }
        }

        private static void call(MethodIdentifier method, Object[] parameters) throws Throwable {
            int id = MethodInvocationCounts.getCount(method);
            String shop = "shop";
            PM7Callee.__ejt_i_enter_method(String.class, ScriptLoaderContextImpl.INSTANCE, shop, parameters, id);
            PM43Callee.__ejt_i_enter_method(String.class, ScriptLoaderContextImpl.INSTANCE, shop, parameters, id);
            PM43Callee.__ejt_i_exit_method(null, String.class, ScriptLoaderContextImpl.INSTANCE, id);
            PM7Callee.__ejt_i_exit_method(null, String.class, ScriptLoaderContextImpl.INSTANCE, id);
        }
    }
}
