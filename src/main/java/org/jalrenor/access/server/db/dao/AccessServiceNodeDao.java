package org.jalrenor.access.server.db.dao;

import java.sql.SQLException;
import java.util.List;

import javax.annotation.Nonnull;

import org.jalrenor.access.server.db.entity.DbEndpoint;

/**
 * Endpoint rows of access_topology, grouped by service node.
 */
public interface AccessServiceNodeDao {
    int createEndpoint(@Nonnull DbEndpoint... endpoint) throws SQLException;

    @Nonnull
    List<DbEndpoint> getTopology() throws SQLException;

    List<DbEndpoint> getServiceNode(String serviceId, String nodeId) throws SQLException;

    /**
     * Sets the state and last update time of every endpoint of the service node.
     */
    int updateServiceNodeHeartbeat(String serviceId, String nodeId, String state, long lastUpdated) throws SQLException;

    int deleteServiceNode(@Nonnull String serviceId, @Nonnull String nodeId) throws SQLException;

    int deleteEndpointsByIds(List<Long> endpointIds) throws SQLException;

    int deleteTopology() throws SQLException;
}
