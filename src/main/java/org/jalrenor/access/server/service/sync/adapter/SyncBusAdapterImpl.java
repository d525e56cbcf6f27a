/*
 * Fans a sync change out to every live peer and waits until each has accepted it or run out of
 * retries. Peers come from server storage. This server, servers still on the default base URL, and
 * servers whose last heartbeat is older than the stale threshold plus ten seconds are filtered
 * out. For each remaining peer a communication handler is chosen by the gRPC setting, and its
 * Retryable runs under retry options from the cluster sync configuration; the resulting futures
 * are then joined. The REST handler is required at injection time, while the gRPC handler is
 * optional.
 */
package org.jalrenor.access.server.service.sync.adapter;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jalrenor.access.server.config.ConfigCluster;
import org.jalrenor.access.server.config.ConfigHeartbeat;
import org.jalrenor.access.server.config.InternalConfigurationService;
import org.jalrenor.access.server.db.service.ServerStorageService;
import org.jalrenor.access.server.home.AccessProperties;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.server.model.Server;
import org.jalrenor.access.server.service.sync.SyncBusAdapter;
import org.jalrenor.access.server.service.sync.SyncChange;
import org.jalrenor.access.server.service.sync.SyncServiceCommunicationHandler;
import org.jalrenor.access.util.ClockUtils;
import org.jalrenor.common.ExecutionUtils;
import org.jalrenor.common.Retryable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class SyncBusAdapterImpl implements SyncBusAdapter {
    private static final Logger log = LoggerFactory.getLogger(SyncBusAdapterImpl.class);
    /**
     * Injected by setter under the rest-sync-handler qualifier and used whenever gRPC is disabled.
     */
    private SyncServiceCommunicationHandler<?, SyncChange> restCommunicationHandler;
    /**
     * Optional injection: it stays null when no grpc-sync-handler bean exists, which
     * fetchCommunicationHandler rejects only when gRPC is enabled.
     */
    private SyncServiceCommunicationHandler<?, SyncChange> grpcCommunicationHandler;
    private final ServerStorageService serverStorageService;
    private final InternalConfigurationService internalConfigurationService;
    private final InternalAccessHome internalAccessHome;

    @Autowired
    public SyncBusAdapterImpl(ServerStorageService serverStorageService,
            InternalConfigurationService internalConfigurationService, InternalAccessHome internalAccessHome) {
        this.serverStorageService = serverStorageService;
        this.internalConfigurationService = internalConfigurationService;
        this.internalAccessHome = internalAccessHome;
    }

    @Override
    public void publishChange(SyncChange data) {
        ConfigCluster clusterConfiguration = internalConfigurationService.getAccessConfiguration().getCluster();
        ConfigHeartbeat heartbeatConfiguration = internalConfigurationService.getAccessConfiguration()
                .getTask().getHeartbeat();
        try {
            // The stream is fully collected before allOf, so every peer's retry is started before
            // any waiting. An IllegalStateException from fetchCommunicationHandler escapes this
            // method directly instead of being wrapped by the catch below.
            CompletableFuture<?>[] futureResponses = serverStorageService.findAllServers().stream()
                    .filter(server -> validateServer(heartbeatConfiguration, server))
                    .map(server -> {
                        SyncServiceCommunicationHandler<?, SyncChange> communicationHandler = fetchCommunicationHandler(server);
                        log.debug("Using " + communicationHandler.getClass() + " communication handler");
                        Retryable<?> retryableFunc = communicationHandler.getRetryableFunc(data, server);
                        return executeOnServer(retryableFunc, clusterConfiguration);
                    })
                    .collect(Collectors.toList())
                    .toArray(new CompletableFuture[0]);
            // With no live peers the array is empty and allOf completes at once. If any peer's
            // future completes exceptionally, get throws ExecutionException, which is rethrown as
            // IllegalStateException.
            CompletableFuture.allOf(futureResponses).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(
                    "Failed to publish change [type: " + data.getChangeType() + "] to at least one peer", e);
        }
    }

    private SyncServiceCommunicationHandler<?, SyncChange> fetchCommunicationHandler(Server server) {
        SyncServiceCommunicationHandler<?, SyncChange> syncServiceCommunicationHandler;
        // When gRPC is enabled, a peer without gRPC info fails the whole publish instead of
        // falling back to REST.
        if (internalConfigurationService.getAccessConfiguration().getGrpc().isGrpcEnabled()) {
            if (server.getGrpcInfo() == null || grpcCommunicationHandler == null) {
                String msg = "Grpc enabled but no GRPC communication hander or no GRPC info: " +
                        server.getGrpcInfo();
                log.error(msg);
                throw new IllegalStateException(msg);
            }
            syncServiceCommunicationHandler = grpcCommunicationHandler;
        } else {
            syncServiceCommunicationHandler = restCommunicationHandler;
        }
        return syncServiceCommunicationHandler;
    }

    private boolean validateServer(ConfigHeartbeat heartbeatConfiguration, Server server) {
        // if current server skip
        AccessProperties props = new AccessProperties(internalAccessHome.getAccessHome());
        if (props.getServerName().filter(v -> v.equals(server.getUniqueName())).isPresent()) {
            log.debug("Skipping this server [{}]", server.getUniqueName());
            return false;
        }
        // if default context url used skip
        if (server.getBaseUrl().equals("https://localhost:8340")) {
            log.debug("Skipping server with default context url [{}]", server.getId());
            return false;
        }
        // if server considered stale skip - give some error time
        long staleMillis = TimeUnit.MILLISECONDS.convert(
                heartbeatConfiguration.getConsiderStaleSeconds() + 10, TimeUnit.SECONDS);
        if (server.getLastHeartbeat() < ClockUtils.epochMillis() - staleMillis) {
            log.debug("Skipping stale server [{}], last heartbeat: {}",
                    server.getId(), server.getLastHeartbeat());
            return false;
        }
        log.debug("Found live server [{}]", server.getId());
        return true;
    }

    private CompletableFuture<?> executeOnServer(Retryable<?> funcToRetry, ConfigCluster clusterConfiguration) {
        // Options are rebuilt from the current cluster sync configuration on every call, so
        // timeout, backoff and retry count follow configuration changes.
        ExecutionUtils.RetryOptions retryOptions = ExecutionUtils.RetryOptions.builder()
                .timeout(clusterConfiguration.getSync().getTimeoutMillis())
                .exponentialBackoffMultiplier(clusterConfiguration.getSync().getExponentialBackoffMultiplier())
                .backoffMaxDelay(clusterConfiguration.getSync().getBackoffMaxDelayMillis())
                .numberOfRetries(clusterConfiguration.getSync().getNumberOfRetries()).build();
        return ExecutionUtils.retry(funcToRetry, retryOptions);
    }

    @Autowired
    @Qualifier("rest-sync-handler")
    public void setRestCommunicationHandler(SyncServiceCommunicationHandler<?, SyncChange> restCommunicationHandler) {
        this.restCommunicationHandler = restCommunicationHandler;
    }

    @Autowired(required = false)
    @Qualifier("grpc-sync-handler")
    public void setGrpcCommunicationHandler(SyncServiceCommunicationHandler<?, SyncChange> grpcCommunicationHandler) {
        this.grpcCommunicationHandler = grpcCommunicationHandler;
    }
}
