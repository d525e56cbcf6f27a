/*
 * Multiplexes one loopback entry port: the first four bytes of each accepted connection are read,
 * and if they start the HTTP/2 connection preface the connection is piped to the internal gRPC
 * server, otherwise to the JDK HTTP server that answers readiness and the check URL with whatever
 * setCheckHeaders last set. The gRPC server answers the service registry itself and hands every
 * other method, as raw bytes, to the channel addNode set for the request's node id header, failing
 * with UNAVAILABLE when there is none.
 */
package org.jalrenor.stubs.router;

import com.google.protobuf.Empty;
import com.google.protobuf.Message;
import com.jalrenor.access.v1.serviceregistry.ServiceRegistryGrpc;
import com.jalrenor.access.v1.serviceregistry.Serviceregistry;
import com.sun.net.httpserver.HttpServer;

import io.grpc.CallOptions;
import io.grpc.ClientCall;
import io.grpc.HandlerRegistry;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.ServerCall;
import io.grpc.ServerMethodDefinition;
import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the router in front of the nodes, on one loopback port as the real one: its readiness
 * endpoint, a check URL answering with the service and node id headers a joining router sets, its service
 * registry (keeps the register and unregister calls), and the forwarding of other node-to-node gRPC calls
 * to the node named by the x-jfrog-node-id header.
 */
public class RouterStandIn implements AutoCloseable {

    public static final String CHECK_PATH = "/check";
    private static final Metadata.Key<String> NODE_ID = Metadata.Key.of("x-jfrog-node-id", Metadata.ASCII_STRING_MARSHALLER);
    private static final byte[] HTTP2_PREFACE_START = "PRI ".getBytes();

    private final HttpServer http;
    private final Server grpc;
    private final ServerSocket entry;
    private final Map<String, ManagedChannel> nodes = new ConcurrentHashMap<>();
    private final List<Message> registryCalls = new CopyOnWriteArrayList<>();
    private volatile Map<String, String> checkHeaders = Map.of();

    public RouterStandIn() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/router/api/v1/system/readiness", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        http.createContext(CHECK_PATH, exchange -> {
            checkHeaders.forEach(exchange.getResponseHeaders()::add);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        http.start();
        grpc = ServerBuilder.forPort(0).addService(new ServiceRegistry()).fallbackHandlerRegistry(new ForwardingRegistry()).build().start();
        entry = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread.ofPlatform().daemon().name("router-stand-in").start(this::acceptLoop);
    }

    public int getPort() {
        return entry.getLocalPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The headers the check URL answers with. */
    public void setCheckHeaders(String serviceId, String nodeId) {
        checkHeaders = Map.of("X-JFrog-Service-Id", serviceId, "X-JFrog-Node-Id", nodeId);
    }

    /** The register and unregister requests its service registry received, in order. */
    public List<Message> getRegistryCalls() {
        return registryCalls;
    }

    /** Calls for this node id go to the node's gRPC port. */
    public void addNode(String nodeId, int grpcPort) {
        nodes.put(nodeId, ManagedChannelBuilder.forAddress("127.0.0.1", grpcPort).usePlaintext().build());
    }

    private void acceptLoop() {
        while (!entry.isClosed()) {
            try {
                Socket client = entry.accept();
                Thread.ofVirtual().start(() -> route(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** HTTP/2 (gRPC) connections go to the forwarding server, the rest to the HTTP server. */
    private void route(Socket client) {
        try {
            byte[] start = client.getInputStream().readNBytes(HTTP2_PREFACE_START.length);
            int port = Arrays.equals(start, HTTP2_PREFACE_START) ? grpc.getPort() : http.getAddress().getPort();
            Socket target = new Socket(InetAddress.getLoopbackAddress(), port);
            target.getOutputStream().write(start);
            Thread.ofVirtual().start(() -> pipe(target, client));
            pipe(client, target);
        } catch (IOException e) {
            closeQuietly(client);
        }
    }

    private static void pipe(Socket from, Socket to) {
        try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
            in.transferTo(out);
        } catch (IOException ignored) {
            // the other side closed
        } finally {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static void closeQuietly(java.io.Closeable socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // closing
        }
    }

    @Override
    public void close() {
        closeQuietly(entry);
        http.stop(0);
        grpc.shutdownNow();
        nodes.values().forEach(ManagedChannel::shutdownNow);
    }

    private static final class Bytes implements MethodDescriptor.Marshaller<byte[]> {
        @Override
        public InputStream stream(byte[] value) {
            return new ByteArrayInputStream(value);
        }

        @Override
        public byte[] parse(InputStream stream) {
            try {
                return stream.readAllBytes();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private final class ServiceRegistry extends ServiceRegistryGrpc.ServiceRegistryImplBase {
        @Override
        public void registerService(Serviceregistry.RegisterServiceRequest request, StreamObserver<Empty> response) {
            keep(request, response);
        }

        @Override
        public void unregisterService(Serviceregistry.UnregisterServiceRequest request, StreamObserver<Empty> response) {
            keep(request, response);
        }

        /**
         * Unlike a real registry, a request is only recorded and answered with Empty; nothing is
         * stored that a later call could read back.
         */
        private void keep(Message request, StreamObserver<Empty> response) {
            registryCalls.add(request);
            response.onNext(Empty.getDefaultInstance());
            response.onCompleted();
        }
    }

    private final class ForwardingRegistry extends HandlerRegistry {
        @Override
        public ServerMethodDefinition<?, ?> lookupMethod(String methodName, String authority) {
            MethodDescriptor<byte[], byte[]> method = MethodDescriptor.newBuilder(new Bytes(), new Bytes())
                    .setFullMethodName(methodName).setType(MethodDescriptor.MethodType.UNKNOWN).build();
            return ServerMethodDefinition.create(method, (call, headers) -> forward(method, call, headers));
        }
    }

    private ServerCall.Listener<byte[]> forward(MethodDescriptor<byte[], byte[]> method, ServerCall<byte[], byte[]> call,
                                                Metadata headers) {
        String nodeId = headers.get(NODE_ID);
        ManagedChannel channel = nodeId == null ? null : nodes.get(nodeId);
        if (channel == null) {
            call.close(Status.UNAVAILABLE.withDescription("No node " + nodeId), new Metadata());
            return new ServerCall.Listener<>() {
            };
        }
        ClientCall<byte[], byte[]> out = channel.newCall(method, CallOptions.DEFAULT);
        out.start(new ClientCall.Listener<>() {
            @Override
            public void onHeaders(Metadata responseHeaders) {
                call.sendHeaders(responseHeaders);
            }

            @Override
            public void onMessage(byte[] message) {
                call.sendMessage(message);
            }

            @Override
            public void onClose(Status status, Metadata trailers) {
                call.close(status, trailers);
            }
        }, headers);
        out.request(Integer.MAX_VALUE);
        call.request(Integer.MAX_VALUE);
        return new ServerCall.Listener<>() {
            @Override
            public void onMessage(byte[] message) {
                out.sendMessage(message);
            }

            @Override
            public void onHalfClose() {
                out.halfClose();
            }

            @Override
            public void onCancel() {
                out.cancel("cancelled by the caller", null);
            }
        };
    }
}
