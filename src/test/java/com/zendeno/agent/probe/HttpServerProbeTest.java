package com.zendeno.agent.probe;

import com.zendeno.agent.NativeLibraryLoader;
import com.zendeno.agent.Agent;
import com.zendeno.agent.__ZendeNo_GenericResolver;
import com.zendeno.agent.__ZendeNo_ServletResolver;
import com.zendeno.agent.callee.PM20Callee;
import com.zendeno.agent.callee.PM33Callee;
import com.zendeno.agent.callee.PM4Callee;
import com.zendeno.agent.callee.context.netty.NettyHttp1LoaderContextImpl;
import com.zendeno.agent.callee.context.web.JakartaServletLoaderContextImpl;
import com.zendeno.agent.callee.context.web.JakartaWsLoaderContextImpl;
import com.zendeno.agent.callee.context.web.ServletLoaderContextImpl;
import com.zendeno.agent.config.SessionLoader;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.standin.EngineCalls;
import com.sun.net.httpserver.HttpServer;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.ReferenceCountUtil;
import jakarta.xml.ws.Dispatch;
import jakarta.xml.ws.Service;
import jakarta.xml.ws.soap.SOAPBinding;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The server-side HTTP probes, reached as instrumented server code reaches them: servlets in an embedded Jetty call
 * the PM4Callee hooks that the agent puts at the entry and exit of service and at the entry of setStatus; a Netty
 * HTTP/1 server pipeline calls the PM20Callee hooks of the decoder's fireChannelRead and the encoder's write; a CXF
 * JAX-WS client call is surrounded by the PM33Callee hooks of createDispatch and invoke. ProbeManager builds the
 * probes' contexts and hands each probe to its callee.
 */
class HttpServerProbeTest {

    static final String SERVER_PROBE = "builtin.HttpServerProbe";
    static ProbeContext2[] othersContexts;
    static Server jetty;

    @BeforeAll
    static void startProbesAndJetty() throws Exception {
        NativeLibraryLoader.loadNativeLibrary(System.getProperty("java.library.path")); // the stand-in in target/bin/<platform>
        othersContexts = ProbeHandler.getJavaCollector().allContexts;
        ProbeManager.initialize(true);
        for (String probe : new String[] {SERVER_PROBE, "builtin.WsProbe"}) {
            Agent.setProbeRecording(probe, true, true, null, false);
        }
        for (Class<?> script : new Class<?>[] {__ZendeNo_ServletResolver.class, __ZendeNo_GenericResolver.class}) {
            try (InputStream in = script.getResourceAsStream(script.getSimpleName() + ".class")) {
                SessionLoader.putCompiledClass(scriptName(script), in.readAllBytes());
            }
        }

        jetty = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        org.eclipse.jetty.ee10.servlet.ServletContextHandler shop = new org.eclipse.jetty.ee10.servlet.ServletContextHandler("/shop");
        shop.addServlet(Shop.class, "/*");
        contexts.addHandler(shop);
        new org.eclipse.jetty.ee8.servlet.ServletContextHandler(contexts, "/legacy").addServlet(Legacy.class, "/*");
        jetty.setHandler(contexts);
        jetty.start();
    }

    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
        RecordedProbes.loadSession("", "");
        ProbeHandler.getJavaCollector().initProbes(Arrays.asList(othersContexts));
    }

    static String scriptName(Class<?> script) { // compiled scripts are named below the agent's package
        return script.getSimpleName();
    }

    interface Hook {
        void call() throws Throwable;
    }

    /** The hooks declare Throwable, which instrumented code may throw; the callers here declare less. */
    static void hook(Hook hook) {
        try {
            hook.call();
        } catch (Throwable t) {
            throw new AssertionError(t);
        }
    }

    static int status(String path) {
        return path.endsWith("/missing") ? 404 : 200;
    }

    /** A jakarta servlet whose service method carries the hooks of an instrumented one. */
    public static class Shop extends jakarta.servlet.http.HttpServlet {
        @Override
        protected void service(jakarta.servlet.http.HttpServletRequest request, jakarta.servlet.http.HttpServletResponse response) {
            hook(() -> PM4Callee.__ejt_i_enter_service(JakartaServletLoaderContextImpl.INSTANCE, this, request));
            hook(() -> PM4Callee.__ejt_i_enter_status(status(request.getRequestURI())));
            response.setStatus(status(request.getRequestURI()));
            hook(() -> PM4Callee.__ejt_i_exit_service());
        }
    }

    /** The same for the javax servlet API. */
    public static class Legacy extends javax.servlet.http.HttpServlet {
        @Override
        protected void service(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) {
            hook(() -> PM4Callee.__ejt_i_enter_service(ServletLoaderContextImpl.INSTANCE, this, request));
            hook(() -> PM4Callee.__ejt_i_enter_status(status(request.getRequestURI())));
            response.setStatus(status(request.getRequestURI()));
            hook(() -> PM4Callee.__ejt_i_exit_service());
        }
    }

    static void get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http", InetAddress.getLoopbackAddress().getHostAddress(),
                ((ServerConnector) jetty.getConnectors()[0]).getLocalPort(), path).openConnection();
        assertEquals(status(path.replaceAll("\\?.*", "")), connection.getResponseCode());
        connection.disconnect();
    }

    /** Between Netty's HTTP codec and the application: the hooks of the decoder's fireChannelRead and the encoder's write. */
    static class DecoderAndEncoderHooks extends ChannelDuplexHandler {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            hook(() -> PM20Callee.__ejt_i_enter_fireChannelRead(NettyHttp1LoaderContextImpl.INSTANCE, ctx, new ArrayList<Object>(List.of(msg)), 1));
            try {
                ctx.fireChannelRead(msg);
            } finally {
                hook(() -> PM20Callee.__ejt_i_exit_fireChannelRead());
            }
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
            hook(() -> PM20Callee.__ejt_i_enter_encoderWrite(NettyHttp1LoaderContextImpl.INSTANCE, ctx, msg));
            ctx.write(msg, promise);
        }
    }

    /** Answers each request once it is read whole: one below /ws by switching protocols, any other with not found. */
    static class Answer extends ChannelInboundHandlerAdapter {
        HttpResponseStatus status;

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (msg instanceof HttpRequest) {
                status = ((HttpRequest) msg).uri().startsWith("/ws/") ? HttpResponseStatus.SWITCHING_PROTOCOLS : HttpResponseStatus.NOT_FOUND;
            }
            if (msg instanceof LastHttpContent) {
                ctx.writeAndFlush(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status));
            }
            ReferenceCountUtil.release(msg);
        }
    }

    static String netty(String method, String uri) {
        EmbeddedChannel channel = new EmbeddedChannel(new HttpServerCodec(), new DecoderAndEncoderHooks(), new Answer());
        channel.writeInbound(Unpooled.copiedBuffer(method + " " + uri + " HTTP/1.1\r\nHost: shop\r\nContent-Length: 0\r\n\r\n", StandardCharsets.US_ASCII));
        ByteBuf response = channel.readOutbound();
        String statusLine = response.toString(StandardCharsets.US_ASCII).split("\r\n")[0];
        response.release();
        channel.finishAndReleaseAll();
        return statusLine;
    }

    static Set<String> payloads(String probe, String part) {
        Set<String> names = new TreeSet<String>();
        ProbeHandler.getJavaCollector().getProbeContext(probe).getEventWriter().forEachPayload(payload -> {
            if (payload.getDescription().contains(part)) {
                names.add(payload.getDescription());
            }
        });
        return names;
    }

    /** The events recorded so far on this thread and on the servlet threads, as "type description". */
    static Set<String> events(String part) throws IOException {
        ProbeHandler.getJavaCollector().getProbeContext(SERVER_PROBE).flushRecorder();
        ProbeHandler.getEventData(ProbeHandler.getJavaCollector(), SERVER_PROBE, ProbeEventRecordingTest.fileName(),
                EngineCalls.threadManagers(), 0); // the engine hands over the thread managers of all threads
        Set<String> events = new TreeSet<String>();
        for (BaseProbeEvent event : ProbeEventRecordingTest.readEvents(new RecordedProbes.Descriptors(), new ArrayList<ControlObjectInfo>())) {
            if (event.getDescriptor().toString().contains(part)) {
                events.add(event.getType() + " " + event.getDescriptor());
            }
        }
        return events;
    }

    @Test
    void servletRequestsInEmbeddedJettyAreRecordedWithTheirUriAndStatus() throws IOException {
        get("/shop/orders?id=7");
        get("/shop/orders/missing");
        get("/legacy/orders");

        assertEquals(Set.of("/legacy/orders", "/shop/orders", "/shop/orders/missing"), payloads(SERVER_PROBE, "orders"));
        // custom event types from 10: completed, error, exception, not found
        assertEquals(Set.of("10 /legacy/orders", "10 /shop/orders", "13 /shop/orders/missing"), events("orders"));
    }

    @Test
    void aRequestEndsAlsoWhenItsServletCallsOneThatIsNotTimed() {
        javax.servlet.GenericServlet plain = new javax.servlet.GenericServlet() { // no HttpServlet: not timed on its own
            public void service(javax.servlet.ServletRequest request, javax.servlet.ServletResponse response) {
            }
        };
        for (String path : List.of("/legacy/nested/1", "/legacy/nested/2")) {
            Object request = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {javax.servlet.http.HttpServletRequest.class},
                    (proxy, method, args) -> method.getName().equals("getRequestURI") ? path : null);
            hook(() -> PM4Callee.__ejt_i_enter_service(ServletLoaderContextImpl.INSTANCE, new Legacy(), request));
            hook(() -> PM4Callee.__ejt_i_enter_service(ServletLoaderContextImpl.INSTANCE, plain, request));
            hook(() -> PM4Callee.__ejt_i_exit_service());
            hook(() -> PM4Callee.__ejt_i_exit_service());
        }
        assertEquals(Set.of("/legacy/nested/1", "/legacy/nested/2"), payloads(SERVER_PROBE, "nested"));
    }

    @Test
    void requestsOfANettyHttpServerPipelineAreRecordedWithTheirStatus() throws IOException {
        assertEquals("HTTP/1.1 404 Not Found", netty("GET", "/ping?id=7"));

        assertEquals(Set.of("/ping"), payloads(SERVER_PROBE, "ping"));
        assertEquals(Set.of("13 /ping"), events("ping"));
    }

    @Test
    void aNettyRequestAnsweredBySwitchingProtocolsIsRecorded() throws IOException {
        assertEquals("HTTP/1.1 101 Switching Protocols", netty("GET", "/ws/chat"));

        assertEquals(Set.of("/ws/chat"), payloads(SERVER_PROBE, "chat"));
    }

    @Test
    void requestsAreNamedByThePathOrByTheResolverScriptsOfTheSplitSetting() throws IOException {
        String probe = "<probes><probe name=\"" + SERVER_PROBE + "\" splitType=\"%s\">%s</probe></probes>";
        String resolvers = "<%1$s enabled=\"true\"><entry><script compiledClassName=\"%2$s\"/></entry></%1$s>";
        try {
            // servlet resolvers are written for javax requests; for jakarta ones they run transformed
            RecordedProbes.loadSession("", String.format(probe, "script", String.format(resolvers, "requestResolvers", scriptName(__ZendeNo_ServletResolver.class))));
            get("/shop/cart");
            get("/legacy/cart");
            // generic resolvers get any server's request, Netty's too
            RecordedProbes.loadSession("", String.format(probe, "generic", String.format(resolvers, "genericResolvers", scriptName(__ZendeNo_GenericResolver.class))));
            get("/shop/cart?id=7");
            netty("POST", "/cart");
            // the script setting without scripts names requests by their path
            RecordedProbes.loadSession("", String.format(probe, "script", ""));
            get("/legacy/cart");
        } finally {
            RecordedProbes.loadSession("", "");
        }
        assertEquals(Set.of("/legacy/cart", "generic:GET /shop/cart", "generic:POST /cart", "script:/legacy/cart", "script:/shop/cart"),
                payloads(SERVER_PROBE, "cart"));
    }

    @Test
    void aJaxWsCallIsRecordedWithTheNameOfItsService() throws Throwable {
        HttpServer soapServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        soapServer.createContext("/orders", exchange -> {
            byte[] reply = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                    + "<accepted xmlns=\"urn:shop\"/></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        soapServer.start();
        try {
            QName port = new QName("urn:shop", "OrderPort");
            Service service = Service.create(new QName("urn:shop", "OrderService"));
            service.addPort(port, SOAPBinding.SOAP11HTTP_BINDING, "http://" + InetAddress.getLoopbackAddress().getHostAddress()
                    + ":" + soapServer.getAddress().getPort() + "/orders");
            PM33Callee.__ejt_i_enter_createDispatch(service);
            Dispatch<Source> dispatch = service.createDispatch(port, Source.class, Service.Mode.PAYLOAD);
            PM33Callee.__ejt_i_exit_createDispatch(dispatch, JakartaWsLoaderContextImpl.INSTANCE);

            PM33Callee.__ejt_i_enter_invoke_invoke(dispatch.getClass(), dispatch);
            dispatch.invoke(new StreamSource(new StringReader("<order xmlns=\"urn:shop\">pen</order>")));
            PM33Callee.__ejt_i_exit_invoke_invoke();
        } finally {
            soapServer.stop(0);
        }
        assertEquals(Set.of("{urn:shop}OrderService"), payloads("builtin.WsProbe", ""));
    }
}
