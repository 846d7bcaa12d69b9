package com.zendeno.agent;

import com.zendeno.agent.callee.PM4Callee;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.RecordedProbes;
import com.zendeno.api.agent.Controller;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.ProbeProvider;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What Java hands the engine in a JVM started with the agent: a servlet's context class comes from the library's own
 * loader through ClassLoaderCallee.__ejt_loadClass, a custom probe's recording is switched on and off, probe tracking
 * reaches the probe, monitor recording turns the lock hooks' recording path on and off. A user's ProbeProvider (-Dzendeno.probeProvider) is registered and its probe gets the calls that
 * instrumented code hands to ProbeCallee while it records.
 */
class EngineCallsIT {

    private static final String CONTEXT = "com.zendeno.agent.callee.context.web.JakartaServletLoaderContextImpl";

    @TempDir
    Path dir;

    @Test
    void libraryContextCustomProbeAndTrackingReachTheProbes() throws Exception {
        File library = new File("target/bin/" + AgentEnvironment.getPlatformDescriptor(true), System.mapLibraryName("zendenoti"));
        Path out = dir.resolve("target.out");
        Process target = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-agentpath:" + library.getAbsolutePath() + "=offline", "-Dzendeno.probeProvider=" + Provider.class.getName(),
                "-cp", System.getProperty("java.class.path"), Target.class.getName())
                .redirectErrorStream(true).redirectOutput(out.toFile()).start();
        assertTrue(target.waitFor(2, TimeUnit.MINUTES));
        String output = Files.readString(out);
        assertEquals(0, target.exitValue(), output);
        assertTrue(output.contains("context loader: library\n"), output);
        assertTrue(output.contains("servlet: {/shop/missing=1, /shop/orders=2}\n"), output);
        assertTrue(output.contains("custom: {call a=1, call b=1}\n"), output);
        assertTrue(output.contains("lock hooks record: true, after stop: false\n"), output);
        assertTrue(output.contains("Tracking THROUGHPUT of HOTSPOT for " + UserProbe.class.getName() + " is not available"), output);
    }

    public static class Provider implements ProbeProvider {
        public Probe[] getProbes() {
            return new Probe[] {new UserProbe()};
        }
    }

    /** Records a payload for each call that it intercepts. */
    public static class UserProbe implements InterceptorProbe {
        public ProbeMetaData getMetaData() {
            return ProbeMetaData.create("Calls");
        }

        public InterceptionMethod[] getInterceptionMethods() {
            return new InterceptionMethod[] {new InterceptionMethod("shop/Shop", "call", "(Ljava/lang/String;)V")};
        }

        public void interceptionEnter(InterceptorContext ctx, Object thisObject, Class methodClass, String methodName,
                String signature, String metaDataDescription, Object[] args) {
            ctx.push(ctx.createPayloadInfo("call " + args[0]));
        }

        public void interceptionExit(InterceptorContext ctx, Class methodClass, String methodName, String signature,
                String metaDataDescription, Object returnValue) {
            ctx.addPayloadInfo(ctx.pop());
        }

        public void interceptionExceptionExit(InterceptorContext ctx, Class methodClass, String methodName,
                String signature, String metaDataDescription, Throwable ex) {
            ctx.addPayloadInfo(ctx.pop());
        }
    }

    /** A jakarta servlet whose service method carries the hooks of an instrumented one. */
    public static class Shop extends jakarta.servlet.http.HttpServlet {
        protected void service(jakarta.servlet.http.HttpServletRequest request, jakarta.servlet.http.HttpServletResponse response) {
            int status = request.getRequestURI().endsWith("/missing") ? 404 : 200;
            try {
                Class<?> context = ClassLoaderCallee.__ejt_loadClass(Shop.class.getClassLoader(), CONTEXT);
                System.out.println("context loader: " + (context.getClassLoader() == Shop.class.getClassLoader() ? "library" : context.getClassLoader()));
                PM4Callee.__ejt_i_enter_service(context.getField("INSTANCE").get(null), this, request);
                PM4Callee.__ejt_i_enter_status(status);
                response.setStatus(status);
                PM4Callee.__ejt_i_exit_service();
            } catch (Throwable t) {
                throw new IllegalStateException(t);
            }
        }
    }

    public static class Target {
        public static void main(String[] args) throws Throwable {
            Controller.startProbeRecording("builtin.HttpServerProbe", true);
            Server jetty = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            org.eclipse.jetty.ee10.servlet.ServletContextHandler shop = new org.eclipse.jetty.ee10.servlet.ServletContextHandler("/shop");
            shop.addServlet(Shop.class, "/*");
            jetty.setHandler(shop);
            jetty.start();
            for (String path : new String[] {"/shop/orders", "/shop/orders", "/shop/missing"}) {
                ((HttpURLConnection) new URL("http", "127.0.0.1", ((ServerConnector) jetty.getConnectors()[0]).getLocalPort(), path)
                        .openConnection()).getResponseCode();
            }
            jetty.stop();
            System.out.println("servlet: " + new TreeMap<String, Integer>(RecordedProbes.payloadCounts("builtin.HttpServerProbe")));

            String probe = UserProbe.class.getName();
            int probeId = ProbeHandler.getJavaCollector().getProbeContext(probe).getMetaDataId();
            Controller.startProbeRecording(probe, true);
            call(probeId, "a", null);
            call(probeId, "b", new IllegalStateException());
            Controller.stopProbeRecording(probe);
            call(probeId, "c", null);
            System.out.println("custom: " + new TreeMap<String, Integer>(RecordedProbes.payloadCounts(probe)));
            Controller.startProbeTracking(probe, new String[] {"call a"}, ProbeObjectType.HOTSPOT, ProbeValueType.THROUGHPUT);

            Controller.startMonitorRecording();
            boolean recording = LockManager.getRecordingThreadManagerPointer() != 0; // the condition of the lock hooks' recording path
            Controller.stopMonitorRecording();
            System.out.println("lock hooks record: " + recording + ", after stop: " + (LockManager.getRecordingThreadManagerPointer() != 0));
        }

        /** The generic hooks of shop.Shop.call(String), as instrumented code calls them: it returns or throws. */
        private static void call(int probeId, String argument, Throwable thrown) {
            ProbeCallee.__ejt_i_enter(new Object[] {argument}, probeId, Target.class, "call", "(Ljava/lang/String;)V", "Shop.java", null);
            if (thrown == null) {
                ProbeCallee.__ejt_i_exit(null, probeId, Target.class, "call", "(Ljava/lang/String;)V", "Shop.java");
            } else {
                ProbeCallee.__ejt_i_exception(thrown, probeId, Target.class, "call", "(Ljava/lang/String;)V", "Shop.java");
            }
        }
    }
}
