/*
 * Declares storage operations for the endpoint records that make up a topology: creating, listing,
 * updating and deleting them. Lookups and deletions can be narrowed by service and node ids, by
 * router ids, or by a last-update time for stale nodes. Every method declares SQLException.
 */
package org.jalrenor.access.server.db.dao;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.jalrenor.access.server.db.entity.DbEndpoint;

/**
 * Access topology DB Dao.
 */
public interface AccessTopologyDao {
    int createEndpoint(@Nonnull DbEndpoint... endpoint) throws SQLException;

    @Nonnull
    List<DbEndpoint> getTopology() throws SQLException;

    @Nonnull
    List<DbEndpoint> getStaleNodes(long lastUpdateMs) throws SQLException;

    int deleteServiceNode(@Nonnull String serviceId, @Nonnull String nodeId) throws SQLException;

    int deleteTopology(@Nonnull String routerId) throws SQLException;

    /**
     * This overload takes no router id, unlike deleteTopology(String).
     */
    int deleteTopology() throws SQLException;

    int deleteStaleNodes(long lastUpdateMs) throws SQLException;

    List<DbEndpoint> getServiceNode(String serviceId, String nodeId) throws SQLException;

    List<DbEndpoint> getTopology(Set<String> routerIds) throws SQLException;

    int updateEndpoints(List<DbEndpoint> endpointsToUpdate) throws SQLException;

    int deleteEndpoints(Collection<DbEndpoint> endpointsToDelete) throws SQLException;
}
