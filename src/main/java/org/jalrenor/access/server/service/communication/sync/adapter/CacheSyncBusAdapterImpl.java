/*
 * Answers cache queries and removals across the cluster by sending one gRPC request to each
 * eligible peer server and merging the replies. Each public method wraps the type and key in a
 * CacheKey and passes one of three handlers to executeAndGet. executeAndGet selects peers through
 * ServerValidator, starts a retrying call on each through executeOnServer, waits for all of them,
 * and keeps only the values of calls that succeeded. A boolean query is true when any peer says
 * true, and value removal returns one non-blank value if some peer sent one.
 */
package org.jalrenor.access.server.service.communication.sync.adapter;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.server.config.immutable.ConfigCluster;
import org.jalrenor.access.server.model.Server;
import org.jalrenor.access.server.service.communication.CacheKey;
import org.jalrenor.access.server.service.communication.CacheSyncBusAdapter;
import org.jalrenor.access.server.service.communication.DistributedCacheType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.ServerStorageService;
import org.jalrenor.app.server.service.communication.sync.SyncCommunicationHandler;
import org.jalrenor.common.ExecutionUtils;
import org.jalrenor.common.Retryable;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class CacheSyncBusAdapterImpl implements CacheSyncBusAdapter {

    /**
     * The three handlers differ only in the remote call they build for a CacheKey, so every public
     * method shares one fan-out path and varies only in the handler it passes.
     */
    private final GrpcCacheSyncExistCommunicationHandler grpcCacheSyncExistCommunicationHandler;
    private final GrpcCacheSyncRemoveCommunicationHandler grpcCacheSyncRemoveCommunicationHandler;
    private final GrpcCacheSyncRemoveKeyCommunicationHandler grpcCacheSyncRemoveKeyCommunicationHandler;

    private final AccessInternalConfigurationService internalConfigurationService;
    private final ServerStorageService serverStorageService;

    private final ServerValidator serverValidator;

    public CacheSyncBusAdapterImpl(GrpcCacheSyncExistCommunicationHandler grpcCacheSyncExistCommunicationHandler,
                                   GrpcCacheSyncRemoveCommunicationHandler grpcCacheSyncRemoveCommunicationHandler,
                                   GrpcCacheSyncRemoveKeyCommunicationHandler grpcCacheSyncRemoveKeyCommunicationHandler,
                                   AccessInternalConfigurationService internalConfigurationService,
                                   ServerStorageService serverStorageService,
                                   ServerValidator serverValidator) {
        this.grpcCacheSyncExistCommunicationHandler = grpcCacheSyncExistCommunicationHandler;
        this.grpcCacheSyncRemoveCommunicationHandler = grpcCacheSyncRemoveCommunicationHandler;
        this.grpcCacheSyncRemoveKeyCommunicationHandler = grpcCacheSyncRemoveKeyCommunicationHandler;
        this.internalConfigurationService = internalConfigurationService;
        this.serverStorageService = serverStorageService;
        this.serverValidator = serverValidator;
    }

    @Override
    public boolean isCached(DistributedCacheType type, String key) {
        // True when at least one peer reports the key; with no eligible peers or no successful
        // replies the result is false.
        return executeAndGetBool(new CacheKey(type, key), grpcCacheSyncExistCommunicationHandler);
    }

    @Override
    public boolean removeCacheKey(DistributedCacheType type, String key) {
        return executeAndGetBool(new CacheKey(type, key), grpcCacheSyncRemoveKeyCommunicationHandler);
    }

    @Override
    public Optional<Object> removeCacheValue(DistributedCacheType type, String key) {
        // Null and blank replies are dropped, so replies of null, "" and "abc" give "abc"; when
        // several peers send a value, findAny does not promise which one is returned.
        return executeAndGet(new CacheKey(type, key), grpcCacheSyncRemoveCommunicationHandler)
                .stream().filter(Objects::nonNull)
                .filter(v -> StringUtils.isNotBlank(String.valueOf(v)))
                .findAny();
    }

    private boolean executeAndGetBool(CacheKey cacheKey, SyncCommunicationHandler<CacheKey, ?, Server> syncCommunicationHandler) {
        // The cast unboxes each successful reply, so this suits only handlers whose result type is
        // Boolean.
        return executeAndGet(cacheKey, syncCommunicationHandler).stream().anyMatch(v -> (boolean) v);
    }

    private List<Object> executeAndGet(CacheKey data, SyncCommunicationHandler<CacheKey, ?, Server> syncCommunicationHandler) {
        List<Pair<Server, ? extends CompletableFuture>> futureResponses = getValidServers().stream()
                .map(server -> Pair.of(server, executeOnServer(data, server, syncCommunicationHandler))).collect(Collectors.toList());
        try {
            // allOf finishes only after every call has finished and fails if any call failed, so
            // join throws; the failure is logged and swallowed so that replies from the other
            // peers can still be used.
            CompletableFuture.allOf(futureResponses.stream().map(Pair::getRight).toArray(CompletableFuture[]::new)).join();
        } catch (CompletionException ce) {
            log.debug("A server failed", ce);
        }
        List<? extends CompletableFuture> completableFutures = futureResponses.stream().map(Pair::getRight)
                .filter(future -> !future.isCompletedExceptionally()).toList();
        return completableFutures.stream().map(CacheSyncBusAdapterImpl::getObject).toList();
    }

    /**
     * Reads an already finished future; an interruption restores the thread's flag and an
     * execution failure is logged, and both give null.
     */
    private static Object getObject(CompletableFuture<Object> f) {
        try {
            return f.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            log.debug("Failed to retrieve value", e);
        }
        return null;
    }

    /**
     * Peers come from storage and pass only if ServerValidator accepts them, which leaves out this
     * node and stale servers.
     */
    private List<Server> getValidServers() {
        return serverStorageService.findAllServers().stream()
                .filter(serverValidator::validateServer)
                .<Server>map(server -> server)
                .toList();
    }

    private CompletableFuture<?> executeOnServer(CacheKey data, Server server, SyncCommunicationHandler<CacheKey, ?, Server> syncCommunicationHandler) {
        Retryable<?> retryableFunc = syncCommunicationHandler.getRetryableFunc(data, server);
        ConfigCluster clusterConfiguration = internalConfigurationService.getConfiguration().getCluster();
        // Timeout, backoff and retry count are read from the cluster sync configuration on every
        // call; before each retry the server is looked up again by unique name and revalidated, so
        // a peer that has left storage or turned stale is no longer retried.
        ExecutionUtils.RetryOptions retryOptions = ExecutionUtils.RetryOptions.builder()
                .timeout(clusterConfiguration.getSync().getTimeoutMillis())
                .exponentialBackoffMultiplier(clusterConfiguration.getSync().getExponentialBackoffMultiplier())
                .backoffMaxDelay(clusterConfiguration.getSync().getBackoffMaxDelayMillis())
                .numberOfRetries(clusterConfiguration.getSync().getNumberOfRetries())
                .shouldRetry(() -> serverStorageService.findServerByUniqueName(server.getUniqueName())
                        .map(serverValidator::validateServer).orElse(false))
                .build();
        return ExecutionUtils.retry(retryableFunc, retryOptions);
    }

}
