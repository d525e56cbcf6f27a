package org.jalrenor.access.server.service.db;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.Data;

import org.jalrenor.access.server.model.ServiceNode;
import org.jalrenor.access.server.service.db.TopologyStorageService.UpdateResult;

/**
 * Stores service nodes as their endpoints in the topology table.
 */
public interface ServiceNodeStorageService {

    /**
     * Creates, updates and removes the node's endpoints so that the stored ones match the given ones.
     */
    @Nonnull
    UpsertResult upsertServiceNode(@Nonnull ServiceNode serviceNode);

    @Nonnull
    List<ServiceNode> getTopology();

    boolean deleteServiceNode(ServiceNode serviceNode);

    int deleteTopology();

    UpdateResult updateHeartbeat(ServiceNode serviceNode);

    /**
     * The stored service node after an upsert and how many endpoints were created, updated and
     * deleted.
     */
    @Data
    final class UpsertResult {
        private final ServiceNode serviceNode;
        private final int createdCount;
        private final int updatedCount;
        private final int deleteCount;
    }
}
