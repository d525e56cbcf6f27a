package org.jalrenor.stubs.router;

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

/**
 * Stands in for the router's routing of gRPC calls to the platform services behind it: serves the given stand-in
 * services on the router's internal port ({@code router.entrypoints.internalPort}), where the program reaches them.
 */
public final class RouterPortServer {

    private RouterPortServer() {
    }

    public static Server serve(int port, List<BindableService> services, ServerServiceDefinition... definitions) {
        ServerBuilder<?> builder = NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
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
