package com.zendeno.agent.probe;

import com.zendeno.agent.callee.PM32Callee;
import com.zendeno.agent.callee.PM47Callee;
import com.zendeno.agent.callee.context.rpc.GrpcContextImpl;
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
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Remote calls: an RMI call on loopback through the PM32 hooks of UnicastRef.invoke, and a gRPC call over the
 * in-process transport through the PM47 hooks of ClientCallImpl.start and the client listener's onClose.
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
}
