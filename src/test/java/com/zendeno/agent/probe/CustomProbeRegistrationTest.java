package com.zendeno.agent.probe;

import com.zendeno.agent.NativeLibraryLoader;
import com.zendeno.agent.ProbeCallee;
import com.zendeno.agent.probe.context.InterceptorBase;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.ProbeProvider;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * A user's ProbeProvider named by -Dzendeno.probeProvider: its InterceptorProbe is registered by ProbeManager and
 * receives the interceptions that instrumented code hands to ProbeCallee.
 */
class CustomProbeRegistrationTest {

    static {
        NativeLibraryLoader.loadNativeLibrary(System.getProperty("java.library.path")); // the stand-in in target/bin/<platform>
    }

    static final List<String> calls = new ArrayList<String>();
    static InterceptorContext context;

    public static class UserProbe implements InterceptorProbe {
        public ProbeMetaData getMetaData() {
            return ProbeMetaData.create("Concatenations");
        }

        public InterceptionMethod[] getInterceptionMethods() {
            return new InterceptionMethod[] {new InterceptionMethod("java/lang/String", "concat", "(Ljava/lang/String;)Ljava/lang/String;")};
        }

        public void interceptionEnter(InterceptorContext ctx, Object thisObject, Class methodClass, String methodName,
                String signature, String metaDataDescription, Object[] args) {
            context = ctx;
            calls.add("enter " + thisObject + "." + methodName + "(" + args[0] + ")");
        }

        public void interceptionExit(InterceptorContext ctx, Class methodClass, String methodName, String signature,
                String metaDataDescription, Object returnValue) {
            calls.add("exit " + methodName + " = " + returnValue);
        }

        public void interceptionExceptionExit(InterceptorContext ctx, Class methodClass, String methodName,
                String signature, String metaDataDescription, Throwable ex) {
            calls.add("exception " + methodName + " " + ex.getMessage());
        }
    }

    public static class UserProvider implements ProbeProvider {
        public Probe[] getProbes() {
            return new Probe[] {new UserProbe()};
        }
    }

    @Test
    void userProbeReceivesInterceptionsThroughProbeCallee() throws Exception {
        System.setProperty("zendeno.probeProvider", UserProvider.class.getName());
        List<ProbeContext2> contexts = new ArrayList<ProbeContext2>();
        List<InterceptorBase> interceptors = new ArrayList<InterceptorBase>();
        Method registerCustomProbes = ProbeManager.class.getDeclaredMethod("registerCustomProbes", List.class, List.class);
        registerCustomProbes.setAccessible(true);
        registerCustomProbes.invoke(null, contexts, interceptors);
        assertEquals(1, contexts.size());
        ProbeManager.registerInterceptions(interceptors);

        // the engine calls the generic hook with the interceptor id of the definitions it was handed
        int probeId = contexts.get(0).getMetaDataId();
        ProbeCallee.setProbeRecording(true);
        ProbeCallee.__ejt_i_enter(new Object[] {"b"}, probeId, String.class, "concat", "(Ljava/lang/String;)Ljava/lang/String;", "String.java", "a");
        ProbeCallee.__ejt_i_exit("ab", probeId, String.class, "concat", "(Ljava/lang/String;)Ljava/lang/String;", "String.java");
        ProbeCallee.__ejt_i_exception(new IllegalStateException("x"), probeId, String.class, "concat", "(Ljava/lang/String;)Ljava/lang/String;", "String.java");
        ProbeCallee.setProbeRecording(false);
        ProbeCallee.__ejt_i_enter(new Object[] {"c"}, probeId, String.class, "concat", "(Ljava/lang/String;)Ljava/lang/String;", "String.java", "a");

        List<String> expected = new ArrayList<String>();
        expected.add("enter a.concat(b)");
        expected.add("exit concat = ab");
        expected.add("exception concat x");
        assertEquals(expected, calls);
        assertSame(contexts.get(0), context);
    }
}
