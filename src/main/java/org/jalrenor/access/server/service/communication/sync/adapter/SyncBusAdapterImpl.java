/*
 * Publishes sync changes to peer servers through SyncBusAdapterBase, which calls back into this
 * class for the per-server filter, validation and sending. Peers are validated by ServerValidator,
 * and each send goes through the injected gRPC sync handler with retry settings from the cluster
 * configuration. Peers older than a given version receive only a fixed set of change types.
 */
package org.jalrenor.access.server.service.communication.sync.adapter;

import com.github.zafarkhaja.semver.ParseException;
import com.github.zafarkhaja.semver.Version;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.jalrenor.access.server.config.immutable.ConfigCluster;
import org.jalrenor.access.server.model.Server;
import org.jalrenor.access.server.service.communication.sync.AccessSyncChangeType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.ServerStorageService;
import org.jalrenor.app.server.service.communication.sync.SyncChange;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.jalrenor.app.server.service.communication.sync.SyncCommunicationHandler;
import org.jalrenor.app.server.service.communication.sync.adapter.SyncBusAdapter;
import org.jalrenor.app.server.service.communication.sync.adapter.SyncBusAdapterBase;
import org.jalrenor.common.Retryable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SyncBusAdapterImpl extends SyncBusAdapterBase<Server> implements SyncBusAdapter<Server> {

    private static final Logger log = LoggerFactory.getLogger(SyncBusAdapterImpl.class);

    private final AccessInternalConfigurationService internalConfigurationService;
    private final ServerStorageService serverStorageService;
    private final ServerValidator serverValidator;
    /**
     * Builds the per-server call for each change; this class only adds the retry settings around
     * it.
     */
    private final SyncCommunicationHandler<SyncChange, ?, Server> grpcCommunicationHandler;

    @Autowired
    public SyncBusAdapterImpl(ServerStorageService serverStorageService,
                              AccessInternalConfigurationService internalConfigurationService,
                              ServerValidator serverValidator,
                              SyncCommunicationHandler<SyncChange, ?, Server> grpcCommunicationHandler) {
        this.serverStorageService = serverStorageService;
        this.internalConfigurationService = internalConfigurationService;
        this.serverValidator = serverValidator;
        this.grpcCommunicationHandler = grpcCommunicationHandler;
    }

    /**
     * Change types that every peer receives whatever its version; other types go only to peers at
     * version 4.5.0 or later.
     */
    @SuppressWarnings("ConstantConditions")
    private static final ImmutableList<SyncChangeType> preArtifactory6_11_0SyncChangeTypes = ImmutableList.<SyncChangeType>builder()
                    .add(AccessSyncChangeType.groupCacheInvalidate)
                    .add(AccessSyncChangeType.permissionsCacheInvalidate)
                    .add(AccessSyncChangeType.userCacheInvalidate)
                    .add(AccessSyncChangeType.configurationChange)
                    .build();

    @Override
    protected boolean shouldPublishChange(SyncChange data, Server server) {
        try {
            // A peer on 4.4.2 gets a user cache invalidation but not a type outside the list,
            // while a peer on 4.5.0 gets both.
            return preArtifactory6_11_0SyncChangeTypes.stream().anyMatch(type -> type.equals(data.getChangeType())) ||
                    Version.valueOf(server.getVersion()).greaterThanOrEqualTo(Version.valueOf("4.5.0"));
        } catch (ParseException e) {
            log.info("failed to parse access version for server {}. ignoring", server.getId());
            log.debug("", e);
            return true;
        }
    }

    @Override
    protected CompletableFuture executeOnServer(SyncChange data, Server server) {
        Retryable<?> retryableFunc = grpcCommunicationHandler.getRetryableFunc(data, server);
        ConfigCluster clusterConfiguration = internalConfigurationService.getConfiguration().getCluster();
        // The retry predicate reloads the server by unique name and revalidates it, so retries
        // stop once the peer leaves storage or fails validation.
        return executeOnServer(
                retryableFunc,
                () -> serverStorageService.findServerByUniqueName(server.getUniqueName()).map(this::validateServer).orElse(false),
                clusterConfiguration.getSync().getTimeoutMillis(),
                clusterConfiguration.getSync().getExponentialBackoffMultiplier(),
                clusterConfiguration.getSync().getBackoffMaxDelayMillis(),
                clusterConfiguration.getSync().getNumberOfRetries()
        );
    }

    @Override
    protected boolean validateServer(Server server) {
        // Uses the same check as CacheSyncBusAdapterImpl, so both adapters pick peers the same
        // way.
        return serverValidator.validateServer(server);
    }

    protected List<Server> findAllServers() {
        // List.copyOf gives an unmodifiable snapshot and rejects null elements with a
        // NullPointerException.
        return List.copyOf(serverStorageService.findAllServers());
    }

}
