/*
 * Keeps the stored service topology (endpoint rows per router) in line with the service nodes
 * reported to it, and reads that topology back. It works through the topology DAO, the enriched
 * topology DAO and a MapStruct mapper that converts between ServiceNode objects and DbEndpoint
 * rows. The refresh path opens one programmatic transaction, loads the rows for the affected
 * routers and matches the requested endpoints against them by EndpointKey. It then creates the
 * unmatched requested endpoints, updates the matched ones and deletes the rows left over. Checked
 * SQLException failures are rethrown as AccessStorageException. One further method fetches the
 * topology over REST from the router's topology endpoint.
 */
package org.jalrenor.access.server.service.db;

import com.jalrenor.commons.multitenantinfra.utils.TenantTaskWrapper;

import io.vavr.control.Try;

import jakarta.annotation.Nonnull;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.rest.topology.ServiceInfoResponse;
import org.jalrenor.access.rest.topology.TopologyResponse;
import org.jalrenor.access.server.db.dao.AccessEnrichedTopologyDao;
import org.jalrenor.access.server.db.dao.AccessTopologyDao;
import org.jalrenor.access.server.db.entity.DbEndpoint;
import org.jalrenor.access.server.db.entity.DbEnrichedEndpoint;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.model.ServiceNode;
import org.jalrenor.access.server.model.mapping.type.ServiceNodeMapper;
import org.jalrenor.access.server.service.communication.RestResponse;
import org.jalrenor.access.server.service.communication.TopologyRestCommunicationHandler;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.client5.http.RestRequest;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.ExecutionUtils;
import org.jalrenor.common.JsonUtils;
import org.mapstruct.factory.Mappers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import static com.google.common.collect.Iterables.getOnlyElement;
import static io.vavr.API.$;
import static io.vavr.API.Case;
import static io.vavr.Predicates.instanceOf;

@Service
@Slf4j
public class TopologyStorageServiceImpl implements TopologyStorageService {

    private final AccessTopologyDao accessTopologyDao;
    private final AccessEnrichedTopologyDao accessEnrichedTopologyDao;
    private final ServiceNodeMapper serviceNodeMapper;
    private static final String GET_TOPOLOGY_ERROR = "Unable to get topology";
    private final PlatformTransactionManager transactionManager;
    private final InternalConfigurationServicePool pool;
    private final TopologyRestCommunicationHandler topologyRestCommunicationHandler;
    /**
     * Built once in the constructor from the router URL plus the fixed path, so a router URL
     * changed later in the system configuration is not picked up by this instance.
     */
    private final String topologyEndpoint;
    private static final String EXTERNAL_TOPOLOGY_ENDPOINT = "/topology/api/v1/topology";
    private final TenantTaskWrapper tenantTaskWrapper;

    @Autowired
    public TopologyStorageServiceImpl(
            AccessTopologyDao accessTopologyDao,
            AccessEnrichedTopologyDao accessEnrichedTopologyDao,
            PlatformTransactionManager transactionManager,
            InternalConfigurationServicePool pool,
            TopologyRestCommunicationHandler topologyRestCommunicationHandler,
            TenantTaskWrapper tenantTaskWrapper) {
        this.accessTopologyDao = accessTopologyDao;
        this.accessEnrichedTopologyDao = accessEnrichedTopologyDao;
        this.pool = pool;
        this.topologyRestCommunicationHandler = topologyRestCommunicationHandler;
        // The mapper is obtained from MapStruct's factory, not injected, so every instance gets
        // its mapper the same way regardless of the Spring context.
        this.serviceNodeMapper = Mappers.getMapper(ServiceNodeMapper.class);
        this.transactionManager = transactionManager;
        this.topologyEndpoint = this.pool.getSystemConfiguration().getRouterUrl() + EXTERNAL_TOPOLOGY_ENDPOINT;
        this.tenantTaskWrapper = tenantTaskWrapper;
    }

    /**
     * Runs in a single transaction: every create, update and delete for the given nodes commits
     * together, or the transaction is rolled back on any exception. Returns saved and deleted
     * counts built up by the helper methods below.
     */
    @Override
    @Nonnull
    public TopologyStorageService.RefreshResult refreshServiceNode(@Nonnull ServiceNode... serviceNodes) {

        DefaultTransactionDefinition txDef = new DefaultTransactionDefinition();
        TransactionStatus tx = transactionManager.getTransaction(txDef);
        AtomicBoolean sendUpdate = new AtomicBoolean(false);
        AtomicInteger savedCount = new AtomicInteger(0);
        AtomicInteger deletedCount = new AtomicInteger(0);

        try {
            // Only rows of routers named by the request are loaded, so endpoints of other routers
            // are never matched and never deleted here.
            Set<String> routerIds = Arrays.stream(serviceNodes)
                    .map(ServiceNode::getRouterId)
                    .collect(Collectors.toSet());
            List<DbEndpoint> dbEndpoints = getDbEndpoints(routerIds);

            // Rows with the same key share one list. Matching removes entries from these lists, so
            // whatever remains afterwards is the set of rows with no requested counterpart.
            Map<EndpointKey, List<DbEndpoint>> existingEndpointsByKey = dbEndpoints.stream()
                    .collect(Collectors.groupingBy(EndpointKey::fromDbEndpoint));

            List<DbEndpoint> requestedEndpoints = Arrays.stream(serviceNodes)
                    .flatMap(s -> serviceNodeMapper.serviceNodeToDbEndpoints(s).stream())
                    .toList();

            List<DbEndpoint> toCreate = new ArrayList<>();
            List<DbEndpoint> toUpdate = new ArrayList<>();
            // After this call each requested endpoint is in exactly one of toCreate or toUpdate,
            // and every matched row has been taken out of existingEndpointsByKey.
            analyzeEndpoints(sendUpdate, existingEndpointsByKey, requestedEndpoints, toCreate, toUpdate);

            // Order matters: deletion below relies on analyzeEndpoints having already drained the
            // matched rows from the map.
            createEndpoints(sendUpdate, savedCount, routerIds, toCreate);
            updateEndpoints(savedCount, deletedCount, routerIds, toUpdate);

            // Example: stored keys A, B, C and requested A, B, D give one create (D), two updates
            // (A, B) and one delete (C). If the DAO reports one row per endpoint, savedCount ends
            // at 3 and deletedCount at 3, because updateEndpoints adds its count to both.
            List<DbEndpoint> endPointToDelete = existingEndpointsByKey.values().stream()
                    .flatMap(Collection::stream)
                    .toList();
            deleteEndpoints(sendUpdate, deletedCount, routerIds, endPointToDelete);
        } catch (Exception e) {
            transactionManager.rollback(tx);
            throw e;
        }
        // Commit is reached only when no exception was thrown inside the try block.
        transactionManager.commit(tx);
        return new TopologyStorageService.RefreshResult(savedCount.get(), deletedCount.get());
    }

    /**
     * Pairs each requested endpoint with at most one stored row of the same key. If a key is
     * requested twice and stored once, the second request has nothing left to match and is added
     * to toCreate.
     */
    private static void analyzeEndpoints(AtomicBoolean sendUpdate,
                                         Map<EndpointKey, List<DbEndpoint>> existingEndpointsByKey,
                                         List<DbEndpoint> requestedEndpoints,
                                         List<DbEndpoint> toCreate,
                                         List<DbEndpoint> toUpdate) {
        for (DbEndpoint requestEndpoint : requestedEndpoints) {
            EndpointKey endpointKey = EndpointKey.fromDbEndpoint(requestEndpoint);
            List<DbEndpoint> existingEndpoints = existingEndpointsByKey.get(endpointKey);
            if (existingEndpoints != null && !existingEndpoints.isEmpty()) {
                // Taking the first element consumes the row, so it cannot be matched again and is
                // not deleted later.
                DbEndpoint latestDbEndpoint = existingEndpoints.remove(0);
                if (!Objects.equals(latestDbEndpoint.getState(), requestEndpoint.getState())) {
                    sendUpdate.set(true);
                }
                // The stored row keeps its id and other fields. Only state and lastUpdated come
                // from this request, since state is not part of the key.
                toUpdate.add(latestDbEndpoint.toBuilder()
                        .state(requestEndpoint.getState())
                        .lastUpdated(ClockUtils.epochMillis())
                        .build());
            } else {
                toCreate.add(requestEndpoint);
            }
        }
    }

    private void createEndpoints(AtomicBoolean sendUpdate,
                                 AtomicInteger savedCount,
                                 Set<String> routerIds,
                                 List<DbEndpoint> toCreate) {
        // An empty list skips the DAO call, leaving the counters unchanged.
        if (!toCreate.isEmpty()) {
            try {
                savedCount.addAndGet(createEndpoints(toCreate, ClockUtils.epochMillis()));
                sendUpdate.set(savedCount.get() > 0);
            } catch (SQLException e) {
                // The message lists all router ids of the request, because the batch insert cannot
                // say which endpoint failed.
                throw new AccessStorageException("create endpoint of routerId: '" + String.join(",", routerIds) + "' failed", e);
            }

        }
    }

    /**
     * Writes the matched rows in one DAO call and adds the updated row count to both savedCount
     * and deletedCount.
     */
    private void updateEndpoints(AtomicInteger savedCount, AtomicInteger deletedCount, Set<String> routerIds, List<DbEndpoint> toUpdate) {
        if (!toUpdate.isEmpty()) {
            try {
                // Sorts the list in place by id, so rows are always sent to the DAO in ascending
                // id order.
                toUpdate.sort(Comparator.comparing(DbEndpoint::getId));
                int updatedCount = accessTopologyDao.updateEndpoints(toUpdate);
                log.debug("TopologyStorageService updateEndpoints: updated {} endpoints in topology", updatedCount);
                savedCount.addAndGet(updatedCount);
                deletedCount.addAndGet(updatedCount);
            } catch (SQLException e) {
                throw new AccessStorageException("update endpoint of routerId: '" + String.join(",", routerIds) + "' failed", e);
            }
        }
    }

    /**
     * Removes rows that had no requested counterpart. A positive DAO count sets sendUpdate and is
     * added to deletedCount.
     */
    private void deleteEndpoints(AtomicBoolean sendUpdate, AtomicInteger deletedCount, Set<String> routerIds, List<DbEndpoint> endPointToDelete) {
        if (!endPointToDelete.isEmpty()) {
            try {
                int deleteEndpoints = accessTopologyDao.deleteEndpoints(endPointToDelete);
                sendUpdate.set(deleteEndpoints > 0);
                deletedCount.addAndGet(deleteEndpoints);
            } catch (SQLException e) {
                throw new AccessStorageException("delete endpoint of routerId: '" + String.join(",", routerIds) + "' failed", e);
            }
        }
    }

    /**
     * Loads every stored endpoint row for the given routers and wraps a SQLException with the
     * router ids in the message.
     */
    private List<DbEndpoint> getDbEndpoints(Set<String> routerIds) {
        try {
            return accessTopologyDao.getTopology(routerIds);
        } catch (SQLException e) {
            throw new AccessStorageException(String.format("Unable to find topology for router ids : %s", String.join(",", routerIds)), e);
        }
    }

    /**
     * Inserts every endpoint of one node without comparing it to stored rows and without an
     * explicit transaction. A node that maps to no endpoints returns 0 without calling the DAO.
     */
    @Override
    public int insertServiceNode(ServiceNode serviceNode) {
        int createdCount = 0;
        List<DbEndpoint> requestedEndpoints = serviceNodeMapper.serviceNodeToDbEndpoints(serviceNode);

        if (!requestedEndpoints.isEmpty()) {
            try {
                createdCount += createEndpoints(requestedEndpoints, ClockUtils.epochMillis());
            } catch (SQLException e) {
                throw new AccessStorageException("create endpoint of routerId: '" + serviceNode.getRouterId() + "'", e);
            }
        }

        return createdCount;
    }

    /**
     * Returns all stored endpoints converted to service nodes.
     */
    @Override
    @Nonnull
    public List<ServiceNode> getTopology() {
        try {
            List<DbEndpoint> allEndpoints = accessTopologyDao.getTopology();
            return serviceNodeMapper.dbEndpointsToServiceNodes(allEndpoints);
        } catch (SQLException e) {
            throw new AccessStorageException(GET_TOPOLOGY_ERROR, e);
        }
    }

    /**
     * Unlike the other reads, no SQLException is caught here, so the enriched DAO's failures pass
     * through unchanged.
     */
    @Override
    @Nonnull
    public List<ServiceNode> getTopologyEnriched() {
        List<DbEnrichedEndpoint> enrichedEndpoints = accessEnrichedTopologyDao.getTopology();
        return serviceNodeMapper.dbEnrichedEndpointsToServiceNodes(enrichedEndpoints);
    }

    /**
     * Returns the nodes whose rows the DAO selects for the given cutoff time, mapped to service
     * nodes.
     */
    @Override
    @Nonnull
    public List<ServiceNode> getStaleNodes(long cutoffTime) {
        try {
            List<DbEndpoint> staleNodes = accessTopologyDao.getStaleNodes(cutoffTime);
            return serviceNodeMapper.dbEndpointsToServiceNodes(staleNodes);
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to get stale nodes", e);
        }
    }

    /**
     * Deletes by the formatted service id and node id, and returns true when at least one row was
     * removed.
     */
    @Override
    public boolean deleteServiceNode(ServiceNode serviceNode) {
        try {
            return accessTopologyDao.deleteServiceNode(serviceNode.getServiceId().getFormattedName(),
                    serviceNode.getNodeId()) > 0;
        } catch (SQLException exception) {
            throw new AccessStorageException("Could not delete serviceNode serviceId: " + serviceNode.getServiceId() + " and nodeId:" + serviceNode.getNodeId(),
                    exception);
        }
    }

    /**
     * Removes the whole topology and returns the DAO's deleted row count.
     */
    @Override
    public int deleteTopology() {
        try {
            return accessTopologyDao.deleteTopology();
        } catch (SQLException exception) {
            throw new AccessStorageException("Could not delete all the topology", exception);
        }
    }

    /**
     * Deletes the rows the DAO selects for the cutoff and returns how many were removed.
     */
    @Override
    public int deleteStaleNodes(long cutoffTime) {
        try {
            return accessTopologyDao.deleteStaleNodes(cutoffTime);
        } catch (SQLException exception) {
            throw new AccessStorageException("Unable to delete stale nodes", exception);
        }
    }

    /**
     * Yields empty when no node matches and the single node when one does. Two or more mapped
     * nodes end in an AccessStorageException.
     */
    @Override
    public Optional<ServiceNode> getTopologyNode(String serviceId, String nodeId) {
        return Try.of(() -> accessTopologyDao.getServiceNode(serviceId, nodeId))
                .mapFailure(Case($(instanceOf(SQLException.class)),
                        e -> new AccessStorageException(String.format("Could not find server for serviceId: %s, nodeId: %s", serviceId, nodeId), e)))
                .peek(dbEndpoints -> log.debug("Service nodes received for service id: {} and node Id: {}: {}", serviceId, nodeId, dbEndpoints))
                .map(serviceNodeMapper::dbEndpointsToServiceNodes)
                .filterTry(nodes -> nodes.size() < 2, () -> new AccessStorageException(String.format("Could not find relevant node for serviceId: %s, nodeId: %s", serviceId, nodeId)))
                .map(nodes -> Optional.ofNullable(getOnlyElement(nodes, null)))
                .get();
    }

    /**
     * Blocks the calling thread until the retried call finishes, then parses the JSON body and
     * returns its services list.
     */
    @Override
    public List<ServiceInfoResponse> getTopologyFromExternalService() throws ExecutionException, InterruptedException {
        RestRequest.Builder getTopologyRequest = RestRequest.
                get(topologyEndpoint)
                .socketTimeout(pool.getInternalConfigurationService().getConfiguration().getProject().getSocketTimeoutMillis())
                .connectTimeout(pool.getInternalConfigurationService().getConfiguration().getProject().getConnectTimeoutMillis_2());
        // Socket and connect timeouts are read from the configuration on each call, not cached.
        // The tenant-context wrapper is handed to the retry helper together with the handler's
        // default retry options.
        CompletableFuture<RestResponse> getTopologyResponse = ExecutionUtils.retry(topologyRestCommunicationHandler.getCallRestOnServer(getTopologyRequest, topologyEndpoint),
                topologyRestCommunicationHandler.getDefaultRetryOptions(), tenantTaskWrapper::addTenantContext);
        RestResponse restResponse = getTopologyResponse.get();
        // The body is read as a TopologyResponse whatever the response status, since no status
        // check is made before parsing.
        TopologyResponse topologyResponse = JsonUtils.getInstance().readValue(restResponse.getBody(), TopologyResponse.class);
        return topologyResponse.getServices();
    }

    /**
     * Stamps every endpoint with the same call time as both created and lastUpdated, on builder
     * copies, then inserts them all in one DAO call. A null or empty list returns 0 without
     * calling the DAO.
     */
    private int createEndpoints(List<DbEndpoint> dbEndpoints, long callTimestamp) throws SQLException {
        if (dbEndpoints == null || dbEndpoints.isEmpty()) {
            return 0;
        }
        DbEndpoint[] endpoints = dbEndpoints.stream()
                .map(e -> e.toBuilder().created(callTimestamp).lastUpdated(callTimestamp).build())
                .toArray(DbEndpoint[]::new);
        return accessTopologyDao.createEndpoint(endpoints);
    }

    /**
     * Composite key for DbEndpoint when checking topology refresh uniqueness.
     */
    @Data
    @Builder
    private static final class EndpointKey {
        /**
         * Lombok's generated equals and hashCode cover every field, which is what lets the key
         * group rows in refreshServiceNode. Row id, state and timestamps are not fields here.
         */
        private final String serviceId;
        private final String nodeId;
        private final String routerId;
        private final String ip;
        private final int port;
        private final String paths;
        private final boolean isSecure;
        private final String availabilityZoneId;
        /**
         * Copies the eight identifying fields from a row, so a stored row and a requested endpoint
         * that differ only in state or timestamps give equal keys.
         */
        public static EndpointKey fromDbEndpoint(DbEndpoint dbEndpoint) {
            return EndpointKey.builder()
                    .ip(dbEndpoint.getIp())
                    .nodeId(dbEndpoint.getNodeId())
                    .serviceId(dbEndpoint.getServiceId())
                    .routerId(dbEndpoint.getRouterId())
                    .paths(dbEndpoint.getPaths())
                    .port(dbEndpoint.getPort())
                    .isSecure(dbEndpoint.isSecure())
                    .availabilityZoneId(dbEndpoint.getAvailabilityZoneId())
                    .build();
        }
    }

}
