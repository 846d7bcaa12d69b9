package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;
import com.zendeno.agent.ComplexityCallee;
import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.SplitCallee;
import com.zendeno.agent.callee.PM43Callee;
import com.zendeno.agent.callee.context.ComplexityContextImpl;
import com.zendeno.agent.callee.context.ScriptLoaderContextImpl;
import com.zendeno.agent.callee.context.SplitContextImpl;
import com.zendeno.agent.complexity.ComplexityMethodData;
import com.zendeno.agent.config.MethodIdentifier;
import com.zendeno.agent.config.MethodInvocationCounts;
import com.zendeno.agent.probe.context.ProbeContext2;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * The methods of a session config: the engine gives each method that the session names an id, which instrumented code
 * hands to the hooks (PM43Callee for script probes, SplitCallee, ComplexityCallee); the hooks record what the
 * session's compiled scripts compute.
 */
class ScriptProbeTest {

    private static final String ORDER = "className=\"shop.Shop\" methodName=\"order\" signature=\"(Ljava/lang/String;)V\"";

    @TempDir
    Path dir;

    private static int id(String methodName) {
        return MethodInvocationCounts.getCount(new MethodIdentifier("shop.Shop", methodName, "(Ljava/lang/String;)V"));
    }

    /** Loads a session with the script probe "Orders" on shop.Shop.order and returns the probe's target name. */
    private String loadOrdersProbe() throws Throwable {
        RecordedProbes.initialize();
        String scripts = RecordedProbes.compiledScripts(dir, "__ZendeNo_OrderScript extends com.zendeno.agent.util.Script implements com.zendeno.agent.scripts.ProbeScript {\n"
                + "  public String getPayload(com.zendeno.api.agent.ScriptContext context, Class<?> clazz, Object object, Object[] parameters) {\n"
                + "    return \"order \" + parameters[0];\n"
                + "  }\n"
                + "}\n");
        assertNotNull(RecordedProbes.loadSession("", "<compiledScripts>" + scripts + "</compiledScripts><scriptProbes>"
                + "<scriptProbe name=\"Orders\" description=\"orders of the shop\"><method " + ORDER + "><script compiledClassName=\"__ZendeNo_OrderScript\"/></method>"
                + "</scriptProbe></scriptProbes>"));

        ProbeContext2 context = null;
        for (ProbeContext2 candidate : ProbeHandler.getJavaCollector().allContexts) {
            if (candidate.getEventWriter().isScript() && "Orders".equals(candidate.getMetaData().getName())) {
                context = candidate;
            }
        }
        assertNotNull(context);
        return context.getTargetName();
    }

    @Test
    void scriptProbeOfASessionRecordsThePayloadOfItsScript() throws Throwable {
        String probe = loadOrdersProbe();
        Agent.setProbeRecording(probe, true, true, null, false);
        Object shop = new Object();
        PM43Callee.__ejt_i_enter_method(Object.class, ScriptLoaderContextImpl.INSTANCE, shop, new Object[] {"apple"}, id("order"));
        PM43Callee.__ejt_i_exit_method(null, Object.class, ScriptLoaderContextImpl.INSTANCE, id("order"));

        assertEquals(Map.of("order apple", 1), RecordedProbes.payloadCounts(probe));
    }

    @Test
    void nestedCallMadeWhileRecordingWasOffDoesNotEndTheOuterCall() throws Throwable {
        String probe = loadOrdersProbe();

        Agent.setProbeRecording(probe, true, true, null, false);
        PM43Callee.__ejt_i_enter_method(Object.class, ScriptLoaderContextImpl.INSTANCE, null, new Object[] {"apple"}, id("order"));
        Agent.setProbeRecording(probe, false, false, null, false);
        PM43Callee.__ejt_i_enter_method(Object.class, ScriptLoaderContextImpl.INSTANCE, null, new Object[] {"pear"}, id("order"));
        PM43Callee.__ejt_i_exit_method(null, Object.class, ScriptLoaderContextImpl.INSTANCE, id("order"));
        Agent.setProbeRecording(probe, true, true, null, false);
        PM43Callee.__ejt_i_enter_method(Object.class, ScriptLoaderContextImpl.INSTANCE, null, new Object[] {"banana"}, id("order"));
        PM43Callee.__ejt_i_exit_method(null, Object.class, ScriptLoaderContextImpl.INSTANCE, id("order"));
        PM43Callee.__ejt_i_exit_method(null, Object.class, ScriptLoaderContextImpl.INSTANCE, id("order"));

        // only the outer call is an event: the nested ones, whether recording was off or on, are part of it
        assertEquals(Map.of("order apple", 1), RecordedProbes.payloadCounts(probe));
    }

    @Test
    void splitAndComplexityMethodsOfASessionRecordWhatTheirScriptsCompute() throws Throwable {
        RecordedProbes.initialize();
        String scripts = RecordedProbes.compiledScripts(dir,
                "__ZendeNo_Split extends com.zendeno.agent.util.Script implements com.zendeno.agent.scripts.SplitScript {\n"
                        + "  public String enter(com.zendeno.api.agent.ScriptContext c, Class t, Object o, Object p1, Object p2, Object p3, Object p4, Object p5) { return \"basket \" + p1; }\n"
                        + "  public String enter(com.zendeno.api.agent.ScriptContext c, Class t, Object o, Object[] p) { return null; }\n"
                        + "}\n",
                "__ZendeNo_Size extends com.zendeno.agent.util.Script implements com.zendeno.agent.scripts.ComplexityScript {\n"
                        + "  public long enter(com.zendeno.api.agent.ScriptContext c, Class t, Object o, Object p1, Object p2, Object p3, Object p4, Object p5) { return -1; }\n"
                        + "  public long enter(com.zendeno.api.agent.ScriptContext c, Class t, Object o, Object[] p) { return ((String) p[0]).length(); }\n"
                        + "}\n");
        assertNotNull(RecordedProbes.loadSession("", "<compiledScripts>" + scripts + "</compiledScripts>"
                + "<splitMethods><splitMethod " + ORDER + "><script compiledClassName=\"__ZendeNo_Split\"/></splitMethod></splitMethods>"
                + "<complexityMethods><complexityMethod className=\"shop.Shop\" methodName=\"pack\" signature=\"(Ljava/lang/String;)V\">"
                + "<script compiledClassName=\"__ZendeNo_Size\"/></complexityMethod></complexityMethods>"));
        ControllerImpl.startCPURecording(true);
        ControllerImpl.setComplexityRecording(true);
        SplitCallee.__ejt_i_enter("apples", id("order"), Object.class, SplitContextImpl.INSTANCE, null);
        ComplexityCallee.__ejt_i_enter(new Object[] {"apples"}, id("pack"), Object.class, ComplexityContextImpl.INSTANCE, null);
        ComplexityCallee.__ejt_i_exit();
        SplitCallee.__ejt_i_exit();
        ControllerImpl.setComplexityRecording(false);
        ControllerImpl.stopCPURecording();

        // the split entered the call tree under the name its script computed (the id stays after recording)
        assertNotEquals(0L, ProbeHandler.getSplitMethodId("basket apples", false));
        List<ComplexityMethodData> complexity = ProbeHandler.getJavaCollector().complexityData;
        assertEquals(1, complexity.size());
        assertEquals("pack", complexity.get(0).getMethodName());
        assertEquals(6, complexity.get(0).getDataPoints().get(0).getTimestamp());
        assertEquals(1, complexity.get(0).getDataPoints().get(0).getCount());
    }
}
