/*
 * Supplies the gRPC settings used to talk to node servers. Each call to getClientInterceptor
 * builds a fresh set of client interceptors. Every node shares one plaintext channel to the router
 * host and port read from system configuration. Validation is delegated to ServerValidator, and a
 * version check decides which sync changes a node receives. The channel is built once in the
 * constructor and shut down in the PreDestroy hook, so it lives as long as this bean.
 * ServerStrategyManager reads the NodeServerImpl type argument of the implemented interface to
 * route NodeServerImpl instances here.
 */
package org.jalrenor.access.server.service.communication.grpc;

import com.github.zafarkhaja.semver.ParseException;
import com.github.zafarkhaja.semver.Version;
import com.google.common.collect.ImmutableList;

import io.grpc.ClientInterceptor;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import jakarta.annotation.PreDestroy;

import java.net.MalformedURLException;
import java.net.URL;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.ClientVersionClientInterceptor;
import org.jalrenor.access.common.rpc.GrpcUtils;
import org.jalrenor.access.server.model.NodeServerImpl;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.communication.sync.AccessSyncChangeType;
import org.jalrenor.access.server.service.communication.sync.adapter.AdminTokenInterceptor;
import org.jalrenor.access.server.service.communication.sync.adapter.NodeIdInterceptor;
import org.jalrenor.access.server.service.communication.sync.adapter.ServerValidator;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.app.server.service.communication.sync.SyncChange;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.slf4j.MDC;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class NodeServerStrategy implements ServerStrategy<NodeServerImpl> {

    // The following Sync change types are the only types that are published to Artifactory instances running on versions lower than 6.11
    private static final ImmutableList<SyncChangeType> preArtifactory6_11_0SyncChangeTypes = ImmutableList.<SyncChangeType>builder().
            add(AccessSyncChangeType.groupCacheInvalidate).
            add(AccessSyncChangeType.permissionsCacheInvalidate).
            add(AccessSyncChangeType.userCacheInvalidate).
            add(AccessSyncChangeType.configurationChange).
            build();

    private final InternalTokenService internalTokenService;
    private final AuthenticationService authenticationService;
    /**
     * Asked for a spec on every getClientInterceptor call, so each interceptor set gets its own
     * token spec with the current expiry setting.
     */
    private final SyncTokenSpecProvider tokenSpecProvider;
    /**
     * Built once in the constructor and returned for every node by getManagedChannel.
     */
    private final ManagedChannel singleTenantChannel;
    private final SystemConfiguration systemConfiguration;
    private final ServerValidator serverValidator;

    public NodeServerStrategy(InternalTokenService internalTokenService, AuthenticationService authenticationService, SyncTokenSpecProvider syncTokenSpecProvider,
                              SystemConfiguration systemConfiguration, ServerValidator serverValidator) {
        this.internalTokenService = internalTokenService;
        this.authenticationService = authenticationService;
        this.tokenSpecProvider = syncTokenSpecProvider;
        this.systemConfiguration = systemConfiguration;
        this.serverValidator = serverValidator;
        // Must run after systemConfiguration is assigned, because the builder reads the router URL
        // from it. A malformed URL makes construction throw IllegalStateException, so the bean
        // fails to start.
        this.singleTenantChannel = getSingleTenantManagedChannel();
    }

    @Override
    public ClientInterceptor[] getClientInterceptor(NodeServerImpl server) {
        // A new token spec is requested each time, so the expiry from InternalTokenService is
        // applied per interceptor set rather than once for the bean.
        ClientInterceptor adminTokenInterceptor = new AdminTokenInterceptor(internalTokenService, authenticationService, tokenSpecProvider.getTokenSpec());
        // The trace id is taken from the MDC of the calling thread when the interceptors are
        // built, not when calls are made, and is null if no id was set on that thread.
        ClientInterceptor accessGrpcTraceInterceptor = new AccessGrpcTraceInterceptor(MDC.get("uber-trace-id"));
        ClientVersionClientInterceptor clientVersionClientInterceptor = new ClientVersionClientInterceptor(null);
        // Interceptors are returned in the order admin token, node id, trace, client version. The
        // node id comes from the server's unique name and differs per server, which is why the
        // array is built per call.
        return new ClientInterceptor[]{adminTokenInterceptor, new NodeIdInterceptor(server.getUniqueName()), accessGrpcTraceInterceptor,
                clientVersionClientInterceptor};
    }

    @Override
    public boolean validateServer(NodeServerImpl server) {
        return serverValidator.validateServer(server);
    }

    @Override
    public boolean shouldPublishChange(final NodeServerImpl nodeServer, SyncChange data) {
        try {
            // A change is published if its type is in the fixed list, or if the node version is at
            // least 4.5.0. For example, a type outside the list reaches nodes at 4.5.0 or 5.0.0
            // but not one at 4.4.9. Because of short-circuiting, the version is parsed only for
            // types outside the list.
            return preArtifactory6_11_0SyncChangeTypes.stream().anyMatch(type -> type.equals(data.getChangeType()))
                    || (Version.parse(nodeServer.getVersion()).isHigherThanOrEquivalentTo(Version.parse("4.5.0")));
        } catch (ParseException e) {
            log.info("failed to parse access version for server {}. ignoring", nodeServer.getId());
            log.debug("", e);
            // An unparsable version means publish anyway, so a node whose version string can't be
            // parsed receives every change.
            return true; // ignore
        }
    }

    @Override
    public ManagedChannel getManagedChannel(NodeServerImpl nodeServer) {
        // The node argument is ignored; all nodes share the single channel to the router.
        return this.singleTenantChannel;
    }

    private ManagedChannel getSingleTenantManagedChannel() {
        try {
            URL routerUrl = new URL(systemConfiguration.getRouterUrl());
            // Only the host and port of the URL are used; the scheme and path are dropped, and the
            // channel runs without TLS.
            return ManagedChannelBuilder.forAddress(routerUrl.getHost(), routerUrl.getPort()).usePlaintext().build();
        } catch (MalformedURLException e) {
            log.error("Unable to parse Router URL", e);
            throw new IllegalStateException("Unable to parse Router URL", e);
        }
    }

    @PreDestroy
    public void shutdown() {
        // Skips a channel that is already shut down, so a repeated destroy call doesn't shut it
        // down a second time.
        if (singleTenantChannel != null && !singleTenantChannel.isShutdown()) {
            GrpcUtils.shutdown(this.singleTenantChannel);
        }
    }
}
