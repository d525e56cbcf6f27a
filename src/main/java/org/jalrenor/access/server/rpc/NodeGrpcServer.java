/*
 * Spring lifecycle bean that builds and starts a Netty gRPC server on start and tears it down on
 * stop. The server serves HaSyncResourceService behind an InternalSyncAuthInterceptor that this
 * class creates itself. The server field is the only state: non-null means running. All four
 * lifecycle and port methods are synchronized on the instance, so they see that field
 * consistently.
 */
package org.jalrenor.access.server.rpc;

import io.grpc.Server;
import io.grpc.ServerInterceptors;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

/**
 * This node's gRPC server (the port the router registration announces), serving the calls of the
 * other cluster nodes. It runs while the application context runs.
 */
@Slf4j
@Component
public class NodeGrpcServer implements SmartLifecycle {

    private final SystemConfiguration systemConfiguration;
    private final HaSyncResourceService haSyncResourceService;
    private final InternalSyncAuthInterceptor authInterceptor;
    /**
     * Null until start succeeds, and null again after stop; isRunning and getPort report from it.
     */
    private Server server;

    public NodeGrpcServer(SystemConfiguration systemConfiguration, HaSyncResourceService haSyncResourceService,
                          AuthenticationService authenticationService, AccessNodeIdProvider accessNodeIdProvider) {
        this.systemConfiguration = systemConfiguration;
        this.haSyncResourceService = haSyncResourceService;
        // Built here rather than injected, so the interceptor is not itself a Spring bean.
        this.authInterceptor = new InternalSyncAuthInterceptor(authenticationService, accessNodeIdProvider);
    }

    @Override
    public synchronized void start() {
        int port = systemConfiguration.getGrpcServerPort();
        try {
            // The interceptor wraps only this one service, so each of its methods requires the
            // internal-sync token.
            server = NettyServerBuilder.forPort(port)
                    .addService(ServerInterceptors.intercept(haSyncResourceService, authInterceptor))
                    .build()
                    .start();
        } catch (IOException e) {
            // If binding fails, for example because the port is in use, the exception escapes
            // before the assignment. The server field then stays null, and the lifecycle start
            // fails.
            throw new UncheckedIOException("Could not start the gRPC server on port " + port, e);
        }
        // This logs the port actually bound, which differs from the configured one when that is 0.
        log.info("gRPC server listening on port {}", server.getPort());
    }

    @Override
    public synchronized void stop() {
        if (server == null) {
            return;
        }
        // The shutdown is graceful first: no new calls are accepted and running ones may finish.
        // After 5 seconds, or on an interrupt, shutdownNow cancels whatever remains.
        server.shutdown();
        try {
            if (!server.awaitTermination(5, TimeUnit.SECONDS)) {
                server.shutdownNow();
            }
        } catch (InterruptedException e) {
            server.shutdownNow();
            // Restores the interrupt flag for the caller after forcing the shutdown.
            Thread.currentThread().interrupt();
        }
        // The field is cleared even after a forced shutdown, so isRunning turns false and a later
        // start builds a new server.
        server = null;
    }

    /**
     * The port the server listens on (a free one when the configured port is 0), or -1 when it is not running.
     */
    public synchronized int getPort() {
        return server == null ? -1 : server.getPort();
    }

    @Override
    public synchronized boolean isRunning() {
        return server != null;
    }
}
