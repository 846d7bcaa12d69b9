package com.zendeno.agent.probe;

import com.sun.net.httpserver.HttpServer;
import com.zendeno.agent.JavaHttpClientHelperImpl;
import com.zendeno.agent.callee.PM21Callee;
import com.zendeno.agent.callee.PM22Callee;
import com.zendeno.agent.callee.PM23Callee;
import com.zendeno.agent.callee.context.httpclient.Apache4HttpLoaderContextImpl;
import com.zendeno.agent.callee.context.httpclient.Apache5HttpLoaderContextImpl;
import com.zendeno.agent.callee.context.httpclient.OkHttpContextImpl;
import com.zendeno.agent.probe.apache.http.HttpClientHelperLoader;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.agent.util.ReflectionUtil;
import com.zendeno.standin.EngineCalls;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.http.HttpClientConnection;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The HTTP client probe, reached as instrumented client code reaches it: through the static hooks of PM21Callee
 * (HttpURLConnection, java.net.http, OkHttp), PM22Callee (Apache HttpClient 4) and PM23Callee (Apache HttpClient 5),
 * around requests that real clients send to the JDK's HTTP server on loopback. ProbeManager builds the probe and
 * hands it and its sub-probes to their callees (RecordedProbes); each request comes back as an event with URL, method
 * and status.
 */
class HttpClientProbeTest {

    static HttpServer server;
    static String base;

    @BeforeAll
    static void start() throws Throwable {
        RecordedProbes.record("builtin.HttpClientProbe");
        // the java.net.http part comes from the agent jar, which exists only after packaging; here the agent's
        // classes are on the class path beside java.net.http, so it is put in place as the jar would give it
        Field helper = HttpClientHelperLoader.class.getDeclaredField("helper");
        helper.setAccessible(true);
        helper.set(null, new JavaHttpClientHelperImpl());

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
            int status = exchange.getRequestURI().getPath().endsWith("missing") ? 404
                    : exchange.getRequestMethod().equals("POST") ? 201 : 200;
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /** The requests recorded since the last call, as "type description [status, method, throwable]". */
    static List<String> events() throws Throwable {
        ProbeContext2 context = ProbeHandler.getJavaCollector().getProbeContext("builtin.HttpClientProbe");
        context.flushRecorder();
        // the engine hands over the thread managers of all threads: the async request is recorded on the client's threads
        ProbeHandler.getEventData(ProbeHandler.getJavaCollector(), "builtin.HttpClientProbe", ProbeEventRecordingTest.fileName(),
                EngineCalls.threadManagers(), 0);
        List<String> read = new ArrayList<String>();
        for (BaseProbeEvent event : ProbeEventRecordingTest.readEvents(new RecordedProbes.Descriptors(), new ArrayList<ControlObjectInfo>())) {
            read.add(event.getType() + " " + event.getDescriptor() + " " + Arrays.toString(event.getAdditionalData()));
        }
        read.sort(null);
        return read;
    }

    /** One request with HttpURLConnection, the hooks called where the JDK's HttpClient.New and finished() run. */
    static void urlRequest(URL url, String method) throws Throwable {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        PM21Callee.__ejt_i_enter_urlNew(url);
        if (method.equals("POST")) {
            connection.setDoOutput(true);
            connection.getOutputStream().write("pen".getBytes(StandardCharsets.UTF_8));
        } else {
            connection.connect();
        }
        Object client = ReflectionUtil.findField(connection.getClass(), "http").value.get(connection);
        PM21Callee.__ejt_i_exit_urlNew(client, client.getClass(), url, connection);
        try (InputStream in = connection.getInputStream()) {
            in.readAllBytes();
        }
        PM21Callee.__ejt_i_enter_urlFinished(client); // the keep-alive stream hands the connection back
    }

    @Test
    void httpUrlConnectionGetAndPostAreRecordedWithUrlMethodAndStatus() throws Throwable {
        events();
        urlRequest(new URL(base + "/url/orders?id=7"), "GET");
        urlRequest(new URL(base + "/url/orders"), "POST");
        assertEquals(List.of("10 " + base + "/url/orders [200, GET, null]", "10 " + base + "/url/orders [201, POST, null]"), events());
        assertEquals(2, RecordedProbes.payloadCounts("builtin.HttpClientProbe").get(base + "/url/orders"));
    }

    @Test
    void javaNetHttpClientSendAndSendAsyncAreRecorded() throws Throwable {
        events();
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest get = HttpRequest.newBuilder(URI.create(base + "/jdk/sync")).build();
        Object handler = PM21Callee.__ejt_i_enter_javaSend(client.getClass(), get, HttpResponse.BodyHandlers.ofString());
        assertEquals("ok", client.send(get, (HttpResponse.BodyHandler<String>) handler).body());
        PM21Callee.__ejt_i_exit_javaSend();

        HttpRequest post = HttpRequest.newBuilder(URI.create(base + "/jdk/async")).POST(HttpRequest.BodyPublishers.ofString("pen")).build();
        handler = PM21Callee.__ejt_i_enter_javaSendAsync(client.getClass(), post, HttpResponse.BodyHandlers.ofString());
        CompletableFuture<?> future = client.sendAsync(post, (HttpResponse.BodyHandler<String>) handler);
        future = (CompletableFuture<?>) PM21Callee.__ejt_i_exit_javaSendAsync(future);
        future.get(10, TimeUnit.SECONDS);

        assertEquals(List.of("10 " + base + "/jdk/async [201, POST, null]", "10 " + base + "/jdk/sync [200, GET, null]"), events());
    }

    @Test
    void apacheHttpClient5ClassicRequestIsRecorded() throws Throwable {
        events();
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpHost host = HttpHost.create(base);
            HttpGet get = new HttpGet(base + "/hc5/orders");
            Object request = PM23Callee.__ejt_i_enter_execute(Apache5HttpLoaderContextImpl.INSTANCE, host, get);
            org.apache.hc.client5.http.impl.classic.CloseableHttpResponse response =
                    client.execute(host, (org.apache.hc.core5.http.ClassicHttpRequest) request);
            // 5.6's response has no execRuntime to wait for, so the request is complete when execute returns
            PM23Callee.__ejt_i_exit_execute(response, Apache5HttpLoaderContextImpl.INSTANCE);
            EntityUtils.consume(response.getEntity());
            response.close();
        }
        assertEquals(List.of("10 " + base + "/hc5/orders [200, GET, null]"), events());
    }

    /** A connection manager as instrumentation makes it: releaseConnection calls the hook first. */
    static class Released extends PoolingHttpClientConnectionManager {
        @Override
        public void releaseConnection(HttpClientConnection connection, Object state, long keepAlive, TimeUnit unit) {
            try {
                PM22Callee.__ejt_i_enter_apacheRelease(connection);
            } catch (Throwable t) {
                throw new AssertionError(t);
            }
            super.releaseConnection(connection, state, keepAlive, unit);
        }
    }

    @Test
    void apacheHttpClient4RequestIsRecorded() throws Throwable {
        events();
        try (org.apache.http.impl.client.CloseableHttpClient client =
                     org.apache.http.impl.client.HttpClients.custom().setConnectionManager(new Released()).build()) {
            HttpPost post = new HttpPost(base + "/hc4/orders");
            post.setEntity(new StringEntity("pen"));
            PM22Callee.__ejt_i_patch_apacheExecuteInternalWrap(Apache4HttpLoaderContextImpl.INSTANCE, post, org.apache.http.HttpHost.create(base));
            CloseableHttpResponse response = client.execute(post);
            PM22Callee.__ejt_i_exit_apacheExecute(response, Apache4HttpLoaderContextImpl.INSTANCE);
            org.apache.http.util.EntityUtils.consume(response.getEntity());
            response.close();
        }
        assertEquals(List.of("10 " + base + "/hc4/orders [201, POST, null]"), events());
    }

    @Test
    void okHttpRequestIsRecorded() throws Throwable {
        events();
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
        okhttp3.Request request = new okhttp3.Request.Builder().url(base + "/ok/missing").build();
        PM21Callee.__ejt_i_enter_okNewCall(OkHttpContextImpl.INSTANCE, request);
        okhttp3.Call call = client.newCall(request);
        PM21Callee.__ejt_i_exit_okNewCall(call, OkHttpContextImpl.INSTANCE);
        // the probe put its generated listener in front of the call's listener; its methods are instrumented
        Object transmitter = ReflectionUtil.findField(call.getClass(), "transmitter").value.get(call);
        Object listener = ReflectionUtil.findField(transmitter.getClass(), "eventListener").value.get(transmitter);
        PM21Callee.__ejt_i_enter_okCallStart(listener.getClass(), listener);
        try (okhttp3.Response response = call.execute()) {
            PM21Callee.__ejt_i_enter_okCallResponse(OkHttpContextImpl.INSTANCE, listener, response);
            response.body().string();
        }
        PM21Callee.__ejt_i_enter_okCallEnd(listener);
        assertEquals(List.of("11 " + base + "/ok/missing [404, GET, null]"), events());
    }

    @Test
    void requestToAPortWhereNothingListensIsRecordedAsException() throws Throwable {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        events();
        URL url = new URL("http://127.0.0.1:" + port + "/down");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        PM21Callee.__ejt_i_enter_urlNew(url);
        ConnectException refused = assertThrows(ConnectException.class, connection::connect);
        PM21Callee.__ejt_i_exception_urlNew(refused);
        List<String> events = events();
        assertEquals(1, events.size());
        assertTrue(events.get(0).startsWith("12 http://127.0.0.1:" + port + "/down [0, GET, java.net.ConnectException"), events.get(0));
        assertEquals(null, RecordedProbes.payloadCounts("builtin.HttpClientProbe").get("http://127.0.0.1:" + port + "/down")); // a failed request is no hotspot
    }
}
