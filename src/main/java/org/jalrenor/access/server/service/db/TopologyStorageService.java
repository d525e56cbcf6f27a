package org.jalrenor.access.server.service.db;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;

import lombok.Data;

import org.jalrenor.access.rest.topology.ServiceInfoResponse;
import org.jalrenor.access.server.model.ServiceNode;

public interface TopologyStorageService {

    /**
     * Insert or update service nodes in bulk.
     * @param node Service node
     */
    @Nonnull
    RefreshResult refreshServiceNode(@Nonnull ServiceNode... node);

    /**
     * Insert a service node
     * @param node ServiceNode to insert
     */
    int insertServiceNode(ServiceNode node);

    /**
     * Get the full list of service nodes
     * @return List of service nodes
     */
    @Nonnull
    List<ServiceNode> getTopology();

    /**
     * @return enriched list of all service nodes in the topology.
     */
    @Nonnull
    List<ServiceNode> getTopologyEnriched();

    /**
     * Get the list of stale service nodes, i.e. whose heartbeat older than a certain timestamp
     * @param threshold Heartbeat timestamp that separates stale nodes from live ones
     * @return List of stale service nodes
     */
    @Nonnull
    List<ServiceNode> getStaleNodes(long threshold);

    /**
     * Delete service node
     * @param node ServiceNode to remove
     * @return true if a node has been deleted, otherwise false
     */
    boolean deleteServiceNode(ServiceNode node);

    /**
     * Delete all topology metadata
     */
    int deleteTopology();

    /**
     * Delete all stale nodes from the topology
     * @param threshold Heartbeat timestamp that separates stale nodes from live ones
     * @return The number of deleted entries
     */
    int deleteStaleNodes(long threshold);

    /**
     * Get topology node
     */
    Optional<ServiceNode> getTopologyNode(String serviceId, String nodeId);

    /**
     * Get topology information from Access service.
     * @return The full list of services and their nodes included in the Access topology
     * @throws ExecutionException, InterruptedException
     */
    List<ServiceInfoResponse> getTopologyFromExternalService() throws ExecutionException, InterruptedException;

    /**
     * Refresh result item
     */
    @Data
    final class RefreshResult {
        /**
         * Number of created service nodes
         */
        private final int createdCount;
        /**
         * Number of deleted service nodes
         */
        private final int deleteCount;
    }

    /**
     * Update result item
     */
    @Data
    final class UpdateResult {
        /**
         * Number of updated heartbeats
         */
        private final int updatedHeartbeatCount;
        /**
         * Number of service nodes updated
         */
        private final int updatedCount;
    }
}
