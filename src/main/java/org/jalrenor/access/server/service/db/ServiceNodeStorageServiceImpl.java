/*
 * Keeps the stored endpoint rows of one service node in line with a requested node, and also reads
 * or deletes the whole topology, wrapping each SQLException in AccessStorageException. An upsert
 * reads the node's current rows by service and node id. It splits them against the request's rows
 * by service id, node id, ip and port. It then inserts the new rows, deletes the dropped ones by
 * row id, refreshes heartbeat and state, and reads the node back. All state lives behind the DAO;
 * the mapper converts between DbEndpoint rows and ServiceNode models in both directions.
 */
package org.jalrenor.access.server.service.db;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.Data;

import org.apache.commons.collections.ListUtils;
import org.jalrenor.access.server.db.dao.AccessServiceNodeDao;
import org.jalrenor.access.server.db.entity.DbEndpoint;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.model.ServiceNode;
import org.jalrenor.access.server.model.ServiceNodeImpl;
import org.jalrenor.access.server.model.mapping.type.ServiceNodeMapper;
import org.jalrenor.access.server.service.db.TopologyStorageService.UpdateResult;
import org.jalrenor.common.ClockUtils;
import org.mapstruct.factory.Mappers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ServiceNodeStorageServiceImpl implements ServiceNodeStorageService {

    private final AccessServiceNodeDao accessServiceNodeDao;
    private final ServiceNodeMapper serviceNodeMapper;

    @Autowired
    public ServiceNodeStorageServiceImpl(
            AccessServiceNodeDao accessServiceNodeDao
    ) {
        this.accessServiceNodeDao = accessServiceNodeDao;
        // The mapper comes from MapStruct's factory rather than from Spring, so only the DAO is
        // injected.
        this.serviceNodeMapper = Mappers.getMapper(ServiceNodeMapper.class);
    }

    @Override
    @Nonnull
    @Transactional
    public UpsertResult upsertServiceNode(@Nonnull ServiceNode serviceNode) {
        // AccessStorageException escapes methods that declare no checked exceptions, so it is
        // unchecked. Spring's default rule then rolls back the inserts and deletes of this
        // transaction when a later step throws.
        return internalUpsertServiceNodeWithId(serviceNode);
    }

    @Override
    @Nonnull
    public List<ServiceNode> getTopology() {
        try {
            // Reads every stored endpoint row; the mapper groups them into ServiceNode models.
            List<DbEndpoint>  allEndpoints = accessServiceNodeDao.getTopology();
            return serviceNodeMapper.dbEndpointsToServiceNodes(allEndpoints);
        }
        catch (SQLException e) {
            throw new AccessStorageException("Unable to get topology", e);
        }
    }

    @Override
    public boolean deleteServiceNode(ServiceNode serviceNode) {
        try {
            // True when the DAO reports at least one removed row, false when no row matched the
            // service and node id.
            return accessServiceNodeDao.deleteServiceNode(serviceNode.getServiceId().getFormattedName(),
                    serviceNode.getNodeId()) > 0;
        }
        catch (SQLException e) {
            throw new AccessStorageException("Could not delete serviceNode serviceId: " + serviceNode.getServiceId()
                    + " and nodeId:" + serviceNode.getNodeId(), e);
        }
    }

    @Override
    public int deleteTopology() {
        try {
            // Returns the DAO's count of deleted rows.
            return accessServiceNodeDao.deleteTopology();
        }
        catch (SQLException e) {
            throw new AccessStorageException("Could not delete all the topology", e);
        }
    }

    @Override
    public UpdateResult updateHeartbeat(ServiceNode inServiceNode) {
        String nodeId = inServiceNode.getNodeId();
        String state = inServiceNode.getState();
        String serviceId = inServiceNode.getServiceId().getFormattedName();

        try {
            // Read before the update so the count of rows already in the requested state reflects
            // the old values.
            List<DbEndpoint> currentEndpoints = accessServiceNodeDao.getServiceNode(serviceId, nodeId);
            long existingInRequestedState = currentEndpoints.stream()
                    .filter(endpoint -> endpoint.getState().equals(state))
                    .count();

            // Sets state and a fresh heartbeat time on every row of this service and node id, not
            // on one endpoint.
            int updateCount = accessServiceNodeDao.updateServiceNodeHeartbeat(serviceId, nodeId, state, ClockUtils.epochMillis());
            // A node with no stored rows fails here, so a heartbeat never creates rows; only the
            // upsert does.
            if (updateCount <= 0) {
                throw new AccessStorageException("Could not save endpoint");
            }
            // endpoints that were not already in the requested state count as state changes
            return new UpdateResult((int) (updateCount - existingInRequestedState), updateCount);
        }
        catch (SQLException e) {
            throw new AccessStorageException("failed to update endpoint heartbeat of serviceId: '" +
                    inServiceNode.getServiceId() + ", nodeId: '" + nodeId + "'", e);
        }
    }

    @Nonnull
    UpsertResult internalUpsertServiceNodeWithId(@Nonnull ServiceNode inServiceNode) {
        // One timestamp for the whole call, used as both created and lastUpdated of every inserted
        // row.
        long callTimestamp = ClockUtils.epochMillis();
        try {
            DbEndpointsByExistance dbEndpointsByExistance = getDbEndpointsByExistance(inServiceNode);
            int createdCount = 0;
            int deleteCount = 0;
            int updatedCount = 0;
            if (!dbEndpointsByExistance.getOnlyInRequest().isEmpty()) {
                createdCount = createEndpoints(dbEndpointsByExistance.getOnlyInRequest(), callTimestamp);
            }

            // Deletion runs after creation, but the two sets cannot overlap since they come from
            // opposite differences.
            deleteCount = deleteRemoved(dbEndpointsByExistance, deleteCount);
            // Zero when no requested endpoint already existed; otherwise the heartbeat count of
            // the update.
            updatedCount = upsertChanged(inServiceNode, callTimestamp, dbEndpointsByExistance, updatedCount);

            // Reread after all writes so the result shows the stored node, including rows the
            // request did not change; null when the mapper yields no node.
            ServiceNode currentServiceNode = getTopology(inServiceNode.getServiceId().getFormattedName(),
                    inServiceNode.getNodeId());

            return  new UpsertResult(currentServiceNode, createdCount, updatedCount, deleteCount);
        } catch (SQLException e) {
            throw new AccessStorageException("failed to create/update endpoint of serviceId: '" +
                    inServiceNode.getServiceId() + ", nodeId: '" + inServiceNode.getNodeId() + "'", e);
        }
    }

    private int upsertChanged(@Nonnull ServiceNode inServiceNode, long callTimestamp,
                              DbEndpointsByExistance dbEndpointsByExistance, int updatedCount) {
        if (!dbEndpointsByExistance.getInDatabaseAndRequest().isEmpty()) {
            List<ServiceNode> toUpdate = serviceNodeMapper.dbEndpointsToServiceNodes(
                    dbEndpointsByExistance.getInDatabaseAndRequest());
            // The shared rows all carry one service and node id, so the mapper must yield exactly
            // one node; any other count is treated as a storage error.
            if (toUpdate.size() > 1 || toUpdate.isEmpty()) {
                throw new AccessStorageException("Attempted to get ONE ServiceNode for " +
                        "existing DbEndpoints, but there were: " + toUpdate.size());
            }
            // Keeps the stored node's fields and takes only the state from the request.
            ServiceNode updatedFullServiceNode = ServiceNodeImpl.buildFrom(toUpdate.get(0))
                    .state(inServiceNode.getState()).build();

            // Runs inside the caller's transaction; it updates every row of the node by service
            // and node id, so rows inserted just before are counted too.
            UpdateResult updatedResult = updateHeartbeat(updatedFullServiceNode);
            updatedCount = updatedResult.getUpdatedHeartbeatCount();
        }
        return updatedCount;
    }

    private int deleteRemoved(DbEndpointsByExistance dbEndpointsByExistance, int deleteCount) throws SQLException {
        if (!dbEndpointsByExistance.getOnlyInDatabase().isEmpty()) {
            // Rows are deleted by their database id, which only stored rows carry.
            List<Long> deleteIds = dbEndpointsByExistance.getOnlyInDatabase().stream()
                    .map(DbEndpoint::getId)
                    .collect(Collectors.toList());
            deleteCount = accessServiceNodeDao.deleteEndpointsByIds(deleteIds);
        }
        return deleteCount;
    }

    private DbEndpointsByExistance getDbEndpointsByExistance(ServiceNode serviceNode) throws SQLException {
        List<DbEndpoint> existing = accessServiceNodeDao.getServiceNode(
                serviceNode.getServiceId().getFormattedName(), serviceNode.getNodeId());
        // With no stored list, ListUtils.removeAll against an empty list keeps every requested
        // endpoint, so all of them count as new and nothing is deleted or updated.
        if (existing == null) {
            List<DbEndpoint> onlyInRequest = getByActionAsDbEndpoints(serviceNode, serviceNode.getEndpoints(),
                    Collections.emptyList(), ListUtils::removeAll);
            return new DbEndpointsByExistance(
                    Collections.emptyList(),
                    Collections.emptyList(),
                    onlyInRequest);
        }

        List<DbEndpoint> requestedEndpoints = serviceNodeMapper.serviceNodeToDbEndpoints(serviceNode);

        // Example: stored A(ip1:80) and B(ip2:80), request A and C(ip3:80). Then onlyInRequest is
        // [C], onlyInDatabase is [B], and inDatabaseAndRequest is [A], taken from the stored rows
        // so their ids are kept.
        List<DbEndpoint> onlyInRequest = getDbEndpointsDifference(requestedEndpoints, existing);
        List<DbEndpoint> onlyInDatabase = getDbEndpointsDifference(existing, requestedEndpoints);
        List<DbEndpoint> inDatabaseAndRequest = getDbEndpointsIntersection(existing, requestedEndpoints);

        return new DbEndpointsByExistance(inDatabaseAndRequest, onlyInDatabase, onlyInRequest);
    }

    // Endpoints of a service node split by whether they exist in the database, in the request, or both
    @Data
    private static final class DbEndpointsByExistance {
        /**
         * Stored rows that the request also names; they get a heartbeat update.
         */
        private final List<DbEndpoint> inDatabaseAndRequest;
        /**
         * Stored rows missing from the request; they are deleted.
         */
        private final List<DbEndpoint> onlyInDatabase;
        /**
         * Requested rows with no stored match; they are inserted.
         */
        private final List<DbEndpoint> onlyInRequest;
    }

    /**
     * Keeps each element of first with no match in second, preserving first's order; quadratic in
     * the list sizes.
     */
    private List<DbEndpoint> getDbEndpointsDifference(List<DbEndpoint> first, List<DbEndpoint> second) {
        return first.stream()
                .filter(endpoint -> !contains(second, endpoint))
                .collect(Collectors.toList());
    }

    private List<DbEndpoint> getDbEndpointsIntersection(List<DbEndpoint> first, List<DbEndpoint> second) {
        return first.stream()
                .filter(endpoint -> contains(second, endpoint))
                .collect(Collectors.toList());
    }

    /**
     * Matches on service id, node id, ip and port only. An endpoint whose state or timestamps
     * differ still counts as the same endpoint, so a state change lands in the intersection rather
     * than in a delete and insert.
     */
    private boolean contains(List<DbEndpoint> containingEndpoints, DbEndpoint endpoint) {
        return containingEndpoints.stream()
                .anyMatch(container ->
                        container.getServiceId().equals(endpoint.getServiceId()) &&
                                container.getNodeId().equals(endpoint.getNodeId()) &&
                                container.getIp().equals(endpoint.getIp()) &&
                                container.getPort() == endpoint.getPort()
                );
    }

    private List<DbEndpoint> getByActionAsDbEndpoints(
            ServiceNode serviceNode, List<ServiceNode.Endpoint> first, List<ServiceNode.Endpoint> second,
            BiFunction<List<ServiceNode.Endpoint>,List<ServiceNode.Endpoint>,List<ServiceNode.Endpoint>> action) {
        // Applies the list operation to the model endpoints, then rebuilds the node around the
        // remainder so the mapper can turn it into rows.
        List<ServiceNode.Endpoint> remainingEndpoints = action.apply(first, second);

        ServiceNode remainingServiceNode = ServiceNodeImpl.buildFrom(serviceNode).endpoints(remainingEndpoints).build();

        return serviceNodeMapper.serviceNodeToDbEndpoints(remainingServiceNode);
    }

    private int createEndpoints(List<DbEndpoint> dbEndpoints, long callTimestamp) {
        if (dbEndpoints != null && !dbEndpoints.isEmpty()) {
            // Copies each row through its builder rather than changing the given rows, stamping
            // both timestamps with the call time.
            DbEndpoint[] endpoints = dbEndpoints.stream()
                    .map(e -> e.toBuilder()
                            .created(callTimestamp)
                            .lastUpdated(callTimestamp)
                            .build())
                    .toArray(DbEndpoint[]::new);
            try {
                // All rows go to the DAO in one call, and its returned count becomes the created
                // count.
                return accessServiceNodeDao.createEndpoint(endpoints);
            } catch (SQLException e) {
                throw new AccessStorageException("Could not create endpoints", e);
            }
        }
        return 0;
    }

    private ServiceNode getTopology(String serviceId, String nodeId) {
        try {
            List<DbEndpoint> requestedEndpoints = accessServiceNodeDao.getServiceNode(serviceId, nodeId);

            List<ServiceNode> serviceNodes = serviceNodeMapper.dbEndpointsToServiceNodes(requestedEndpoints);

            // An empty read yields null rather than an error, for example after an upsert whose
            // request removed every endpoint.
            if (serviceNodes.isEmpty()) {
                return null;
            }
            else if (serviceNodes.size() > 1) {
                throw new AccessStorageException("Should have at most ONE serviceNode for serviceId: " +
                        serviceId + " nodeId: " + nodeId);
            }
            return serviceNodes.get(0);
        }
        catch (SQLException e) {
            throw new AccessStorageException("Unable to get topology", e);
        }
    }
}
