package org.jalrenor.access.server.testsupport.perms;

import io.grpc.BindableService;
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.ServerServiceDefinition;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import org.jalrenor.access.server.testsupport.AccessTestServer;

/**
 * Stands in for the router's routing of gRPC calls to the platform services behind it: serves the given stand-in
 * services on the router's internal port ({@link AccessTestServer#ROUTER_PORT}), where the program reaches them.
 */
public final class RouterPortServer {

    private RouterPortServer() {
    }

    public static Server serve(List<BindableService> services, ServerServiceDefinition... definitions) {
        ServerBuilder<?> builder = NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), AccessTestServer.ROUTER_PORT));
        services.forEach(builder::addService);
        for (ServerServiceDefinition definition : definitions) {
            builder.addService(definition);
        }
        try {
            return builder.build().start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
