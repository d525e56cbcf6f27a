/*
 * Stores and queries the service endpoints kept in the access_topology table, one row per endpoint
 * with its service, node, router, address, state and heartbeat time. The constructor binds a
 * SqlDaoHelper to the table and to getFromResultSet, and nearly every read, insert, update and
 * delete goes through it; only deleteStaleNodes runs its SQL on the AccessJdbcHelper directly.
 * Inserts take endpoint IDs from IdGeneratorService, and heartbeat and state updates rewrite state
 * and last_updated. The stale-node queries compare last_updated with a caller's cutoff, so a node
 * whose heartbeats stop falls below the cutoff and can be listed or purged.
 */
package org.jalrenor.access.server.db.dao;

import com.google.common.collect.ImmutableSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.server.db.entity.DbEndpoint;
import org.jalrenor.access.server.db.service.IdGeneratorService;
import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.storage.SqlDaoHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class AccessTopologyDaoImpl implements AccessTopologyDao, AccessServiceNodeDao {
    private static final Logger log = LoggerFactory.getLogger(AccessTopologyDaoImpl.class);

    /**
     * Used only by deleteStaleNodes, which issues its DELETE directly instead of through the table
     * helper.
     */
    private final AccessJdbcHelper accessJdbcHelper;
    /**
     * Supplies the endpoint_id of every inserted row; createEndpoint never writes the entity's own
     * ID.
     */
    private IdGeneratorService idGeneratorService;

    static final String ACCESS_TOPOLOGY_TABLE = "access_topology";

    static final String ENDPOINT_ID_COLUMN = "endpoint_id";
    static final String SERVICE_ID_COLUMN = "service_id";
    static final String NODE_ID_COLUMN = "node_id";
    static final String ROUTER_ID_COLUMN = "router_id";
    static final String CREATED_COLUMN = "created";
    static final String IP_COLUMN = "ip";
    static final String PORT_COLUMN = "port";
    static final String IS_SECURE_COLUMN = "is_secure";
    static final String PATHS_COLUMN = "paths";
    static final String STATE_COLUMN = "state";
    static final String LAST_UPDATED_COLUMN = "last_updated";
    static final String AVAILABILITY_ZONE_ID_COLUMN = "availability_zone_id";

    /**
     * The order here must match the order of values in createEndpoint and the count of 12 passed
     * with them. A column added here needs a value there as well.
     */
    private static final String ALL_COLUMNS = ENDPOINT_ID_COLUMN + ", " + SERVICE_ID_COLUMN + ", " + NODE_ID_COLUMN + ", " + ROUTER_ID_COLUMN + ", " +
            CREATED_COLUMN + ", " + IP_COLUMN + ", " + PORT_COLUMN + ", " +
            IS_SECURE_COLUMN + ", " + PATHS_COLUMN + ", " + STATE_COLUMN + ", " + LAST_UPDATED_COLUMN + ", " +
            AVAILABILITY_ZONE_ID_COLUMN;
    /**
     * Strictly below the cutoff: with cutoff 5000, a row last updated at 4999 is stale and one at
     * 5000 is not. DELETE_STALE_NODES_SQL uses the same bound, so getStaleNodes and
     * deleteStaleNodes agree on which rows are stale for a given cutoff.
     */
    private static final String SELECT_STALE_NODES_SQL = "SELECT * FROM " + ACCESS_TOPOLOGY_TABLE + " WHERE last_updated < ?";
    private static final String SELECT_NODES_BY_SERVICE_NODE_SQL = "SELECT * FROM " + ACCESS_TOPOLOGY_TABLE + " WHERE service_id = ? AND node_id = ?";
    private static final String DELETE_STALE_NODES_SQL = "DELETE FROM " + ACCESS_TOPOLOGY_TABLE + " WHERE last_updated < ?";

    private final SqlDaoHelper<DbEndpoint> topologysDaoHelper;

    @Autowired
    public AccessTopologyDaoImpl(SqlDaoHelperFactory sqlDaoHelperFactory, IdGeneratorService idGeneratorService) {
        // Every row read through the helper is mapped by getFromResultSet, which looks columns up
        // by name.
        this.topologysDaoHelper = sqlDaoHelperFactory.createSqlDaoHelper(ACCESS_TOPOLOGY_TABLE, this::getFromResultSet);
        this.accessJdbcHelper = sqlDaoHelperFactory.getAccessJdbcHelper();
        this.idGeneratorService = idGeneratorService;
    }

    @Override
    public int createEndpoint(@Nonnull DbEndpoint... dbEndpoints) throws SQLException {
        // Builds one row's values in ALL_COLUMNS order. nextId is called once per endpoint as its
        // values are built. The secure flag is stored as a byte that getFromResultSet reads back
        // with getBoolean.
        Function<DbEndpoint, Stream<Object>> valuesProvider = dbEndpoint ->
                Stream.of(idGeneratorService.nextId(),
                        dbEndpoint.getServiceId(),
                        dbEndpoint.getNodeId(),
                        dbEndpoint.getRouterId(),
                        dbEndpoint.getCreated(),
                        dbEndpoint.getIp(),
                        dbEndpoint.getPort(),
                        org.jalrenor.storage.util.DaoUtils.booleanAsByte(dbEndpoint.isSecure()),
                        dbEndpoint.getPaths(),
                        dbEndpoint.getState(),
                        dbEndpoint.getLastUpdated(),
                        dbEndpoint.getAvailabilityZoneId()
                );
        // 12 columns per endpoint
        return topologysDaoHelper.paginationCreate(
                ACCESS_TOPOLOGY_TABLE + " (" + ALL_COLUMNS + ")", 12, valuesProvider, dbEndpoints);
    }

    @Override
    @Nonnull
    public List<DbEndpoint> getTopology() throws SQLException {
        log.debug("Getting all DbEndpoint in db");
        return topologysDaoHelper.getAll();
    }

    /**
     * Returns an empty list when no row is older than the cutoff; nothing is removed here, which
     * is left to deleteStaleNodes.
     */
    @Override
    @Nonnull
    public List<DbEndpoint> getStaleNodes(long cutoffTime) throws SQLException {
        log.debug("Searching for Nodes in that are older then {} (in milli)", cutoffTime);
        return topologysDaoHelper.findAllByQuery(SELECT_STALE_NODES_SQL, new Object[]{cutoffTime});
    }

    @Override
    public int deleteServiceNode(@Nonnull String serviceId, @Nonnull String nodeId) throws SQLException {
        log.debug("Deleting all endpoints in db for serviceId: {} nodeId: {}", serviceId, nodeId);
        // Removes every endpoint whose service and node both match and returns the helper's count.
        return topologysDaoHelper.deleteByProperties(Arrays.asList(
                Pair.of(SERVICE_ID_COLUMN, serviceId),
                Pair.of(NODE_ID_COLUMN, nodeId)));
    }

    @Override
    public int deleteTopology(@Nonnull String routerId) throws SQLException {
        // Removes every endpoint registered under one router.
        return topologysDaoHelper.deleteByProperty(ROUTER_ID_COLUMN, routerId);
    }

    @Override
    public int deleteTopology() throws SQLException {
        log.debug("Deleting all endpoints in db");
        // Unfiltered: empties the whole topology table.
        return topologysDaoHelper.deleteAll();
    }

    @Override
    public int deleteStaleNodes(long cutoffTime) throws SQLException {
        log.debug("Searching for Nodes in that are older then {} (in milli)", cutoffTime);
        // Returns the number of rows the DELETE affected, which are the rows getStaleNodes would
        // list for the same cutoff at that moment.
        return accessJdbcHelper.executeUpdate(DELETE_STALE_NODES_SQL, cutoffTime);
    }

    @Override
    public List<DbEndpoint> getServiceNode(String serviceId, String nodeId) throws SQLException {
        log.debug("Searching for Node with service id {}", serviceId);
        // A node may expose several endpoints, so every row for the service and node pair is
        // returned, or an empty list.
        return topologysDaoHelper.findAllByQuery(SELECT_NODES_BY_SERVICE_NODE_SQL, new Object[]{serviceId, nodeId});
    }

    @Override
    public List<DbEndpoint> getTopology(Set<String> routerIds) throws SQLException {
        log.debug("Searching for Node with router id {}", String.join(",", routerIds));
        // ImmutableSet.copyOf drops duplicate router IDs and throws on a null element. The helper
        // gets the column list, the table with its WHERE column, and the ID set to match.
        return topologysDaoHelper.findByFieldWithPagination(ALL_COLUMNS, ACCESS_TOPOLOGY_TABLE + " WHERE " + ROUTER_ID_COLUMN, ImmutableSet.copyOf(routerIds));
    }

    @Override
    public int updateEndpoints(List<DbEndpoint> toUpdate) throws SQLException {
        int res = 0;
        // Issues one UPDATE per endpoint, matched by endpoint_id, writing only state and
        // last_updated; other fields on the entity are ignored. The sum counts matched rows, so
        // three endpoints of which one no longer exists yield 2.
        for (DbEndpoint oneEndpoint : toUpdate) {
            res += topologysDaoHelper.executeUpdate(
                    "UPDATE " + ACCESS_TOPOLOGY_TABLE + " SET state = ?, last_updated = ? WHERE endpoint_id = ?",
                    new Object[]{oneEndpoint.getState(), oneEndpoint.getLastUpdated(), oneEndpoint.getId()});
        }
        return res;
    }

    @Override
    public int deleteEndpoints(Collection<DbEndpoint> dbEndpoints) throws SQLException {
        // Deletes by endpoint_id with no extra conditions and an identity parameter decorator; an
        // empty collection gives an empty ID array.
        return topologysDaoHelper.paginationDelete(ENDPOINT_ID_COLUMN, List.of(), Function.identity(),
                dbEndpoints.stream().map(DbEndpoint::getId).toArray());
    }

    @Override
    public int updateServiceNodeHeartbeat(String serviceId, String nodeId, String state, long lastUpdated) throws SQLException {
        // Touches every endpoint row of the service node at once; a result of 0 means the node has
        // no rows.
        return topologysDaoHelper.executeUpdate(
                "UPDATE " + ACCESS_TOPOLOGY_TABLE + " SET state = ?, last_updated = ? WHERE service_id = ? AND node_id = ?",
                state, lastUpdated, serviceId, nodeId);
    }

    @Override
    public int deleteEndpointsByIds(List<Long> endpointIds) throws SQLException {
        // Uses the same delete path as deleteEndpoints, taking the IDs directly.
        return topologysDaoHelper.paginationDelete(ENDPOINT_ID_COLUMN, List.of(), Function.identity(), endpointIds.toArray());
    }

    /**
     * Reads by column name, so it works with SELECT * and with ALL_COLUMNS alike. Per JDBC, a SQL
     * NULL in a numeric column comes back as 0, and in is_secure as false.
     */
    private DbEndpoint getFromResultSet(ResultSet resultSet) throws SQLException {
        return new DbEndpoint(
                resultSet.getLong(ENDPOINT_ID_COLUMN),
                resultSet.getString(SERVICE_ID_COLUMN),
                resultSet.getString(NODE_ID_COLUMN),
                resultSet.getString(ROUTER_ID_COLUMN),
                resultSet.getLong(CREATED_COLUMN),
                resultSet.getString(IP_COLUMN),
                resultSet.getInt(PORT_COLUMN),
                resultSet.getBoolean(IS_SECURE_COLUMN),
                resultSet.getString(PATHS_COLUMN),
                resultSet.getString(STATE_COLUMN),
                resultSet.getLong(LAST_UPDATED_COLUMN),
                resultSet.getString(AVAILABILITY_ZONE_ID_COLUMN));
    }
}
