/*
 * Supplies what is needed to talk to a peer cluster node over gRPC: a cached channel for each node
 * IP, a new set of interceptors on each request, and the rule for which sync change types are
 * published to the node. Interceptors are built on each getClientInterceptor call, so the trace
 * and tenant ids come from the calling thread's MDC at that moment. Channels are created on first
 * use and reused by IP until shutdown closes them. Multi-tenant nodes get plaintext channels;
 * other nodes get TLS that trusts the CA certificate.
 */
package org.jalrenor.access.server.service.communication.grpc;

import io.grpc.ClientInterceptor;
import io.grpc.ManagedChannel;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;

import jakarta.annotation.PreDestroy;

import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLException;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.ClientVersionClientInterceptor;
import org.jalrenor.access.common.rpc.GrpcUtils;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.model.ClusterNodeServer;
import org.jalrenor.access.server.service.CertificateService;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.communication.sync.AccessSyncChangeType;
import org.jalrenor.access.server.service.communication.sync.adapter.AdminTokenInterceptor;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.app.server.service.communication.sync.SyncChange;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.slf4j.MDC;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ClusterNodeServerStrategy implements ServerStrategy<ClusterNodeServer> {
    private final SystemConfiguration systemConfiguration;
    private final InternalTokenService internalTokenService;
    private final AuthenticationService authenticationService;
    private final SyncTokenSpecProvider tokenSpecProvider;
    private final MultiTenantService multiTenantService;
    private final CertificateService certificateService;
    /**
     * Keyed by node IP only, so two ClusterNodeServer objects with the same IP share whichever
     * channel was built first, including its choice of plaintext or TLS.
     */
    private final Map<String, ManagedChannel> serverChannelMap;

    /**
     * Change types published to every node in both tenancy modes; shouldPublishChange adds either
     * the ST set or the MT set on top.
     */
    private static final Set<SyncChangeType> TYPES_TO_SYNC = Set.of(
            AccessSyncChangeType.tlsRootKeyAndCertChange,
            AccessSyncChangeType.tokenRootKeyAndCertChange,
            AccessSyncChangeType.hybridTokenCertChange,
            SyncChangeType.configurationChange,
            AccessSyncChangeType.userCacheInvalidate,
            AccessSyncChangeType.groupCacheInvalidate,
            AccessSyncChangeType.permissionsCacheInvalidate
    );

    // Synced only when multi-tenancy is disabled
    private static final Set<SyncChangeType> TYPES_TO_SYNC_ST = Set.of(
        AccessSyncChangeType.postImportEntity,
        AccessSyncChangeType.importEnd
    );

    // Synced only when multi-tenancy is enabled
    private static final Set<SyncChangeType> TYPES_TO_SYNC_MT = Set.of(
        AccessSyncChangeType.mtPostDeleteProcess,
        AccessSyncChangeType.projectConfigurations,
        AccessSyncChangeType.affectedEntities
    );

    public ClusterNodeServerStrategy(SystemConfiguration systemConfiguration,
                                     InternalTokenService internalTokenService,
                                     AuthenticationService authenticationService,
                                     SyncTokenSpecProvider tokenSpecProvider,
                                     MultiTenantService multiTenantService,
                                     CertificateService certificateService) {
        this.systemConfiguration = systemConfiguration;
        this.internalTokenService = internalTokenService;
        this.authenticationService = authenticationService;
        this.tokenSpecProvider = tokenSpecProvider;
        this.multiTenantService = multiTenantService;
        this.certificateService = certificateService;
        this.serverChannelMap = new ConcurrentHashMap<>();
    }

    @Override
    public ClientInterceptor[] getClientInterceptor(ClusterNodeServer server) {
        // A new AdminTokenInterceptor is built on each call, using the token spec current at that
        // moment.
        ClientInterceptor adminTokenInterceptor = new AdminTokenInterceptor(
                internalTokenService, authenticationService, tokenSpecProvider.getTokenSpec());
        ClientInterceptor accessGrpcTraceInterceptor = new AccessGrpcTraceInterceptor(
                MDC.get("uber-trace-id"));
        ClientVersionClientInterceptor clientVersionClientInterceptor = new ClientVersionClientInterceptor(null);
        // The tenant id from the sync config wins. Only when it is empty does the tenant come from
        // the thread's MDC, which may be null, in which case AccessTenantIdInterceptor adds no
        // header.
        String tenantId = systemConfiguration.getSyncConfig().getTenantId().orElse(MDC.get(
                "tenantid"));
        return new ClientInterceptor[]{
                new AccessTenantIdInterceptor(tenantId),
                adminTokenInterceptor,
                accessGrpcTraceInterceptor,
                clientVersionClientInterceptor
        };
    }

    @Override
    public boolean validateServer(ClusterNodeServer server) {
        // Every cluster node passes validation.
        return true;
    }

    @Override
    public ManagedChannel getManagedChannel(ClusterNodeServer clusterNodeServer) {
        // computeIfAbsent builds at most one channel per IP, even with concurrent callers. If
        // creation throws, nothing is stored and the next call tries again.
        return serverChannelMap.computeIfAbsent(clusterNodeServer.getIp(), ip -> {
            try {
                return createChannelForClusterNodeServer(clusterNodeServer);
            } catch (SSLException e) {
                // The checked SSLException is wrapped because the mapping function can't throw it;
                // OUT_OF_RANGE is the code GrpcRetryableCallSupplier reports as an unreachable
                // node.
                throw new StatusRuntimeException(Status.OUT_OF_RANGE.withCause(e).withDescription(e.getMessage()));
            }
        });
    }

    /**
     * Ignores the current tenancy mode and accepts the common and MT types: importEnd gives false
     * and mtPostDeleteProcess gives true, whatever multiTenantService reports.
     */
    public static boolean isAllowedMTSyncType(SyncChangeType changeType) {
        return TYPES_TO_SYNC.contains(changeType) || TYPES_TO_SYNC_MT.contains(changeType);
    }

    @Override
    public boolean shouldPublishChange(ClusterNodeServer clusterNodeServer, SyncChange data) {
        SyncChangeType changeType = data.getChangeType();
        // Example: with multi-tenancy enabled, affectedEntities passes and importEnd does not;
        // with it disabled the reverse holds, while configurationChange passes in both modes.
        boolean isAllowedType = TYPES_TO_SYNC.contains(changeType);
        if (multiTenantService.isEnabled()) {
            isAllowedType = isAllowedType || TYPES_TO_SYNC_MT.contains(changeType);
        } else {
            isAllowedType = isAllowedType || TYPES_TO_SYNC_ST.contains(changeType);
        }
        log.debug("Should server {} publish sync change of type {}: {}",
                clusterNodeServer, changeType, isAllowedType);
        return isAllowedType;
    }

    private ManagedChannel createChannelForClusterNodeServer(ClusterNodeServer clusterNodeServer) throws SSLException {
        String ip = clusterNodeServer.getIp();
        // Multi-tenant nodes get a plaintext channel; single-tenant nodes use TLS on the same
        // router external port.
        if (clusterNodeServer.isMtNode()) {
            log.debug("Creating channel for multi-tenant server ip {} ", ip);
            return NettyChannelBuilder.forAddress(ip, systemConfiguration.getRouterExternalPort())
                    .usePlaintext()
                    .build();
        }
        log.debug("Creating channel for single-tenant server ip {} ", ip);
        // The TLS client trusts the CA certificate from CertificateService, which must be an
        // X509Certificate for the cast. Building this SSL context is what can throw SSLException.
        return NettyChannelBuilder.forAddress(ip, systemConfiguration.getRouterExternalPort())
                .sslContext(GrpcSslContexts.forClient().trustManager((X509Certificate) certificateService.getCACertificate()).build())
                .build();
    }

    @PreDestroy
    public void shutdown() {
        // Runs on bean destruction. Channels are shut down before the map is cleared, so a later
        // getManagedChannel call would build new ones.
        serverChannelMap.values().forEach(GrpcUtils::shutdown);
        serverChannelMap.clear();
    }

}
