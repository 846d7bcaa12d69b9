package com.zendeno.agent.probe;

import com.zendeno.agent.callee.PM32Callee;
import com.zendeno.agent.callee.PM34Callee;
import com.zendeno.agent.callee.PM47Callee;
import com.zendeno.agent.callee.context.rpc.GrpcContextImpl;
import com.zendeno.agent.callee.context.tracking.WildflyContextImpl;
import com.zendeno.agent.config.SessionLoader;
import com.zendeno.agent.probe.structures.RemoteCallSite;
import com.zendeno.api.agent.Controller;
import com.zendeno.api.agent.TrackingOptions;
import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ClientInterceptors;
import io.grpc.ForwardingClientCall;
import io.grpc.ForwardingClientCallListener;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;
import org.jboss.ejb.client.Affinity;
import org.jboss.ejb.client.EJBClient;
import org.jboss.ejb.client.EJBClientContext;
import org.jboss.ejb.client.EJBClientInvocationContext;
import org.jboss.ejb.client.EJBIdentifier;
import org.jboss.ejb.client.EJBReceiver;
import org.jboss.ejb.client.EJBReceiverContext;
import org.jboss.ejb.client.EJBReceiverInvocationContext;
import org.jboss.ejb.client.EJBTransportProvider;
import org.jboss.ejb.client.StatelessEJBLocator;
import org.jboss.invocation.InterceptorContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Remote calls: an RMI call on loopback through the PM32 hooks of UnicastRef.invoke, and a gRPC call over the
 * in-process transport through the PM47 hooks of ClientCallImpl.start and the client listener's onClose, and a remote
 * EJB call through a JBoss EJB client proxy with the PM34 hooks of the client's and the server's invocation.
 */
class RemoteProbesTest {

    @BeforeAll
    static void probes() {
        RecordedProbes.initialize();
    }

    static List<String> customEvents(String probeName) throws IOException {
        List<String> result = new ArrayList<String>();
        for (RecordedProbes.Event event : RecordedProbes.events(probeName)) {
            result.add(event.toString());
        }
        return result;
    }

    public interface Greeter extends Remote {
        String greet(String name) throws RemoteException;
    }

    static class GreeterImpl implements Greeter {
        public String greet(String name) {
            return "hello " + name;
        }
    }

    @Test
    void rmiCallIsRecordedWithItsRemoteMethod() throws Throwable {
        RecordedProbes.record("builtin.RmiProbe");
        String loopback = InetAddress.getLoopbackAddress().getHostAddress();
        System.setProperty("java.rmi.server.hostname", loopback);
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Registry registry = LocateRegistry.createRegistry(port);
        GreeterImpl impl = new GreeterImpl();
        try {
            registry.rebind("greeter", UnicastRemoteObject.exportObject(impl, 0));
            Greeter client = (Greeter) LocateRegistry.getRegistry(loopback, port).lookup("greeter");

            Method greet = Greeter.class.getMethod("greet", String.class);
            PM32Callee.__ejt_i_enter_invoke(client, greet); // UnicastRef.invoke(proxy, method, args, hash) as instrumented
            String answer = client.greet("rmi");
            PM32Callee.__ejt_i_exit_invoke();

            assertEquals("hello rmi", answer);
            assertEquals(List.of("10 " + Greeter.class.getName() + ".greet"), customEvents("builtin.RmiProbe"));
        } finally {
            UnicastRemoteObject.unexportObject(impl, true);
            UnicastRemoteObject.unexportObject(registry, true);
        }
    }

    static final MethodDescriptor.Marshaller<String> TEXT = new MethodDescriptor.Marshaller<String>() {
        public InputStream stream(String value) {
            return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
        }

        public String parse(InputStream stream) {
            try {
                return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    };

    /** ClientCallImpl.start and GrpcClientCallListener.onClose as instrumented. */
    static class InstrumentedStart implements ClientInterceptor {
        public <Q, R> ClientCall<Q, R> interceptCall(MethodDescriptor<Q, R> method, CallOptions options, Channel next) {
            final ClientCall<Q, R> call = next.newCall(method, options);
            return new ForwardingClientCall.SimpleForwardingClientCall<Q, R>(call) {
                @Override
                @SuppressWarnings("unchecked")
                public void start(Listener<R> listener, Metadata headers) {
                    try {
                        final Listener<R> wrapped = (Listener<R>) PM47Callee.__ejt_i_enter_startClientListener(GrpcContextImpl.INSTANCE, call, listener);
                        Metadata sent = (Metadata) PM47Callee.__ejt_i_enter_startClientMetadata(GrpcContextImpl.INSTANCE, headers);
                        super.start(new ForwardingClientCallListener.SimpleForwardingClientCallListener<R>(wrapped) {
                            @Override
                            public void onClose(Status status, Metadata trailers) {
                                try {
                                    PM47Callee.__ejt_i_enter_close(GrpcContextImpl.INSTANCE, wrapped, status);
                                } catch (Throwable t) {
                                    throw new IllegalStateException(t);
                                }
                                super.onClose(status, trailers);
                            }
                        }, sent);
                    } catch (Throwable t) {
                        throw new IllegalStateException(t);
                    }
                }
            };
        }
    }

    @Test
    void grpcClientCallIsRecordedWithItsMethod() throws Throwable {
        RecordedProbes.record("builtin.GrpcProbe");
        MethodDescriptor<String, String> greet = MethodDescriptor.<String, String>newBuilder()
                .setType(MethodDescriptor.MethodType.UNARY)
                .setFullMethodName(MethodDescriptor.generateFullMethodName("demo.Greeter", "Greet"))
                .setRequestMarshaller(TEXT).setResponseMarshaller(TEXT).build();
        ServerServiceDefinition service = ServerServiceDefinition.builder("demo.Greeter")
                .addMethod(greet, ServerCalls.asyncUnaryCall((String name, io.grpc.stub.StreamObserver<String> reply) -> {
                    reply.onNext("hello " + name);
                    reply.onCompleted();
                })).build();
        String name = InProcessServerBuilder.generateName();
        Server server = InProcessServerBuilder.forName(name).directExecutor().addService(service).build().start();
        ManagedChannel channel = InProcessChannelBuilder.forName(name).directExecutor().build();
        try {
            ClientCalls.blockingUnaryCall(channel, greet, CallOptions.DEFAULT, "warm-up"); // the channel resolves its name
            RecordedProbes.events("builtin.GrpcProbe");

            Channel instrumented = ClientInterceptors.intercept(channel, new InstrumentedStart());
            assertEquals("hello grpc", ClientCalls.blockingUnaryCall(instrumented, greet, CallOptions.DEFAULT, "grpc"));

            List<String> events = customEvents("builtin.GrpcProbe");
            assertEquals(1, events.size(), events.toString());
            assertTrue(events.get(0).startsWith("10 ") && events.get(0).endsWith("demo.Greeter/Greet"), events.toString());
        } finally {
            channel.shutdownNow();
            server.shutdownNow();
        }
    }

    public interface Echo {
        String echo(String text);
    }

    /**
     * The remoting transport's part: RemoteEJBReceiver.processInvocation on the client and, on a server thread,
     * AssociationImpl.invokeWithIdentity, both as instrumented.
     */
    static class InstrumentedReceiver extends EJBReceiver {
        final ExecutorService server = Executors.newSingleThreadExecutor();
        final List<String> sentKeys = new ArrayList<String>();
        final List<Set<String>> serverEntered = new ArrayList<Set<String>>();

        protected void processInvocation(EJBReceiverInvocationContext receiverContext) throws Exception {
            try {
                PM34Callee.__ejt_i_enter_jbClient11(WildflyContextImpl.INSTANCE, receiverContext);
                EJBClientInvocationContext invocation = receiverContext.getClientInvocationContext();
                Map<String, Object> sent = new HashMap<String, Object>(invocation.getContextData());
                sentKeys.add((String) sent.get("__ejt.rcs"));
                server.execute(() -> {
                    try {
                        InterceptorContext interceptorContext = new InterceptorContext();
                        interceptorContext.setContextData(sent);
                        Set<String> entered = new HashSet<String>(interceptionNames());
                        PM34Callee.__ejt_i_enter_jbServer11(WildflyContextImpl.INSTANCE, interceptorContext);
                        Object result = invocation.getInvokedMethod().invoke((Echo) text -> "echo " + text, invocation.getParameters());
                        PM34Callee.__ejt_i_exit_jbServer11();
                        Set<String> added = new HashSet<String>(interceptionNames());
                        added.removeAll(entered);
                        serverEntered.add(added);
                        receiverContext.resultReady(new EJBReceiverInvocationContext.ResultProducer.Immediate(result));
                    } catch (Throwable t) {
                        receiverContext.requestFailed(new Exception(t));
                    }
                });
                PM34Callee.__ejt_i_exit_jbClient11();
            } catch (Throwable t) {
                throw new Exception(t);
            }
        }
    }

    /** The names of the interception methods that the profiled threads have entered. */
    @SuppressWarnings("unchecked")
    static Set<String> interceptionNames() throws ReflectiveOperationException {
        Field names = ProbeHandler.class.getDeclaredField("interceptionMethodNameToId");
        names.setAccessible(true);
        return ((Map<String, Long>) names.get(null)).keySet();
    }

    @Test
    void remoteEjbCallCarriesItsCallSiteToTheServer() throws Throwable {
        InstrumentedReceiver receiver = new InstrumentedReceiver();
        EJBClientContext context = new EJBClientContext.Builder().addTransportProvider(new EJBTransportProvider() {
            public boolean supportsProtocol(String scheme) {
                return "test-ejb".equals(scheme);
            }

            public EJBReceiver getReceiver(EJBReceiverContext receiverContext, String scheme) {
                return receiver;
            }
        }).build();
        Echo echo = EJBClient.createProxy(new StatelessEJBLocator<Echo>(Echo.class,
                new EJBIdentifier("app", "module", "EchoBean", ""), Affinity.forUri(URI.create("test-ejb://server"))));
        SessionLoader.sessionActive = true;
        Controller.startCPURecording(false, new TrackingOptions().remoteEjb(true));
        try {
            assertEquals("echo one", context.runCallable(() -> echo.echo("one")));
            assertEquals("echo two", context.runCallable(() -> echo.echo("two")));
        } finally {
            Controller.stopCPURecording();
            receiver.server.shutdown();
        }

        assertEquals(2, receiver.sentKeys.size(), receiver.sentKeys.toString());
        assertNotEquals(receiver.sentKeys.get(0), receiver.sentKeys.get(1));
        for (int i = 0; i < 2; i++) {
            String key = receiver.sentKeys.get(i);
            assertTrue(String.valueOf(key).startsWith("R1:"), key);
            assertEquals(Set.of(RemoteCallSite.fromRemoteString(key).getBaseRemoteString()), receiver.serverEntered.get(i));
        }
    }
}
