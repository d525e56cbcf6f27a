/*
 * Builds the full topology view by left-joining every access_topology endpoint row with its
 * access_nodes row on service_id and node_id. getTopology runs a single select. It turns each row
 * into a DbEnrichedEndpoint with extractResults and toDbEnrichedEndpoint, and closes the ResultSet
 * once extraction has finished.
 */
package org.jalrenor.access.server.db.dao;

import io.vavr.control.Try;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.server.db.entity.DbEnrichedEndpoint;
import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.springframework.stereotype.Repository;

@Repository
public class AccessEnrichedTopologyDaoImpl implements AccessEnrichedTopologyDao {

    private final AccessJdbcHelper accessJdbcHelper;

    private static final String VERSION = "version";
    private static final String REVISION = "revision";
    private static final String ACCESS_NODES_TABLE = "access_nodes";

    /**
     * service_id and node_id are qualified with access_topology so they stay filled even when no
     * node matches. created is taken from access_nodes.
     */
    private static final String NODE_JOINED_COLUMNS = "endpoint_id, access_topology.service_id, access_topology.node_id, " +
            "router_id, access_nodes.created, ip, port, is_secure, paths, state, last_updated, " + VERSION + ", " + REVISION;

    /**
     * A LEFT JOIN keeps endpoints that have no node. For those rows the node columns are NULL.
     */
    private static final String SELECT_NODE_WITH_VERSION = "SELECT " + NODE_JOINED_COLUMNS + " FROM " +
            "access_topology LEFT JOIN " + ACCESS_NODES_TABLE +
            " ON (" + ACCESS_NODES_TABLE + ".service_id=access_topology.service_id" +
            " and " + ACCESS_NODES_TABLE + ".node_id=access_topology.node_id)";

    public AccessEnrichedTopologyDaoImpl(AccessJdbcHelper accessJdbcHelper) {
        this.accessJdbcHelper = accessJdbcHelper;
    }

    @Override
    public List<DbEnrichedEndpoint> getTopology() {
        // withResources closes the ResultSet after mapping. get() returns the list or rethrows the
        // failure from the query or the mapping.
        return Try.withResources(() -> accessJdbcHelper.executeSelect(SELECT_NODE_WITH_VERSION))
                .of(this::extractResults)
                .get();
    }

    @Nonnull
    private List<DbEnrichedEndpoint> extractResults(ResultSet resultSet) throws SQLException {
        List<DbEnrichedEndpoint> result = new ArrayList<>();
        // Returns an empty list when the topology table has no rows.
        while (resultSet.next()) {
            DbEnrichedEndpoint dbEnrichedEndpoint = toDbEnrichedEndpoint(resultSet);
            result.add(dbEnrichedEndpoint);
        }
        return result;
    }

    /**
     * For an endpoint with no node, standard JDBC getters turn the NULL columns into defaults.
     * Strings become null, numbers become 0 and is_secure becomes false, so created 0 can mean
     * either "no node" or a real zero.
     */
    private DbEnrichedEndpoint toDbEnrichedEndpoint(ResultSet resultSet) throws SQLException {
        return DbEnrichedEndpoint.builder()
                .serviceId(ServiceId.fromFormattedName(resultSet.getString("service_id")))
                .nodeId(resultSet.getString("node_id"))
                .routerId(resultSet.getString("router_id"))
                .state(resultSet.getString("state"))
                .created(resultSet.getLong("created"))
                .lastUpdated(resultSet.getLong("last_updated"))
                .ip(resultSet.getString("ip"))
                .port(resultSet.getInt("port"))
                .secure(resultSet.getBoolean("is_secure"))
                .paths(resultSet.getString("paths"))
                .version(resultSet.getString(VERSION))
                .revision(resultSet.getString(REVISION))
                .build();
    }
}
