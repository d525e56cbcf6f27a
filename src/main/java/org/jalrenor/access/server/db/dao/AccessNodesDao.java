package org.jalrenor.access.server.db.dao;

import jakarta.annotation.Nonnull;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.server.db.entity.DbNode;
import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.storage.SqlDaoHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * will handle the access to the db on the access nodes table
 *
 */

@Repository
public class AccessNodesDao {
    private static final Logger log = LoggerFactory.getLogger(AccessNodesDao.class);

    private static final String NODES_TABLE = "access_nodes";

    // ACCESS_NODES table columns
    private static final String NODE_ID_COLUMN = "node_id";
    private static final String SERVICE_ID_COLUMN = "service_id";
    private static final String TOKEN_ID_COLUMN = "token_id";
    private static final String VERSION_COLUMN = "version";
    private static final String REVISION_COLUMN = "revision";
    private static final String CREATED_COLUMN = "created";

    // Queries

    private static final String INSERT_NODE_SQL = "INSERT INTO access_nodes (node_id, " +
            "service_id, token_id, version, revision, created) VALUES (?, ?, ?, ?, ?, ?)";
    /**
     * Bind order is the SET values first and the key columns node_id and service_id last.
     * updateNode passes its arguments in that order, and changing either side alone binds values
     * to the wrong columns.
     */
    private static final String UPDATE_NODE_SQL = "UPDATE access_nodes SET token_id = ?," +
            "version = ?,revision = ?,created = ? WHERE node_id = ? AND service_id = ?";

    private static final String SELECT_NODES_SQL =
            String.format("SELECT * FROM %s WHERE %s = ?", NODES_TABLE, NODE_ID_COLUMN);
    private static final String SELECT_NODE_SQL = SELECT_NODES_SQL + " AND service_id = ?";

    private static final String SELECT_NODES_SERVICE_TYPE_SQL =
            SELECT_NODES_SQL + " AND service_id LIKE ?";

    /**
     * The %s is filled with one ? per node id at call time, so the ids are always bound as
     * parameters. An empty set would leave "NOT IN ()", which is not valid SQL, so findStaleNodes
     * returns early in that case.
     */
    private static final String SELECT_NODES_NOT_IN_NODEIDS =
            "SELECT * FROM access_nodes WHERE created < ? AND node_id NOT IN (%s)";

    private final AccessJdbcHelper jdbcHelper;
    private final SqlDaoHelper<DbNode> nodesDaoHelper;

    @Autowired
    public AccessNodesDao(SqlDaoHelperFactory sqlDaoHelperFactory) {
        this.jdbcHelper = sqlDaoHelperFactory.getAccessJdbcHelper();
        this.nodesDaoHelper = sqlDaoHelperFactory.createSqlDaoHelper(NODES_TABLE,
                this::getFromResultSet);
    }

    /**
     * Store nodes in DB
     *
     * @param node : node provided
     * @return int
     * @throws SQLException throws if the query throws an error
     */
    public int createNode(@Nonnull DbNode node) throws SQLException {

        log.debug("Creating Node in db for nodeId: {} and serviceId: {}",
                node.getId(), node.getServiceId());
        // Arguments follow the INSERT column order, and the returned value is the affected row
        // count.
        return jdbcHelper.executeUpdate(INSERT_NODE_SQL,
                node.getId(), node.getServiceId(), node.getTokenId(), node.getVersion(),
                node.getRevision(), node.getCreated());
    }

    /**
     * Deletes a node from the DB by node id and service id.
     *
     * @param serviceId : the service id of the node
     * @param nodeId    : the unique id for a node
     * @return true if exactly one row was deleted
     * @throws SQLException throws if the query throws an error
     */
    public boolean deleteNode(@Nonnull String nodeId, String serviceId) throws SQLException {
        log.debug("Deleting Node in db for nodeId: {}", nodeId);
        // Returns true only when exactly one row was removed. No match yields false, and if
        // several rows matched they are all deleted but false is still returned.
        return nodesDaoHelper.deleteByProperties(Arrays.asList(Pair.of(NODE_ID_COLUMN, nodeId),
                Pair.of(SERVICE_ID_COLUMN, serviceId))) == 1;
    }

    /**
     * retrieve a node from the DB according to provided nodeId
     *
     * @param nodeId    : the node id which should be fetched
     * @param serviceId : the service id of the node
     * @return {@link DbNode}
     * @throws SQLException throws if the query throws an error
     */
    @Nonnull
    public Optional<DbNode> findNodeById(@Nonnull String nodeId, String serviceId) throws SQLException {

        log.debug("Searching for  Node in db for nodeId: {} and serviceId: {}", nodeId, serviceId);
        return nodesDaoHelper.findFirstByQuery(SELECT_NODE_SQL, nodeId, serviceId);
    }

    /**
     * retrieve a node from the DB according to provided nodeId
     *
     * @param nodeId    : the node id which should be fetched
     * @return {@link DbNode}
     * @throws SQLException throws if the query throws an error
     */
    @Nonnull
    public List<DbNode> findNodeById(@Nonnull String nodeId) throws SQLException {
        log.debug("Searching for  Node in db for nodeId: {}", nodeId);
        // Without a service id this returns every row for the node, one per service id, or an
        // empty list.
        return nodesDaoHelper.findAllByQuery(SELECT_NODES_SQL, nodeId);
    }

    /**
     *
     * retrieve a node from the DB according to provided nodeId and servicetype
     *
     * @param nodeId : the node id which should be fetched
     * @param serviceType : the prefix of the service id, before the '@'
     * @return {@link DbNode}
     * @throws SQLException throws if the query throws an error
     */
    @Nonnull
    public List<DbNode> findNodesByIdAndServiceType(@Nonnull String nodeId, String serviceType) throws SQLException {
        log.debug("Searching for  Node in db for nodeId: {} and serviceType: {}", nodeId, serviceType);
        // Service ids are matched by prefix up to the '@'. For example, serviceType "abc" becomes
        // the LIKE pattern "abc@%", which matches "abc@1" but not "abcd@1".
        String serviceTypePattern = serviceType + "@%";
        return nodesDaoHelper.findAllByQuery(SELECT_NODES_SERVICE_TYPE_SQL, nodeId, serviceTypePattern);
    }

    /**
     * update the node according to node id , service id
     *
     * @param node : the node which should be updated
     * @return int
     * @throws SQLException throws if the query throws an error
     */
    public int updateNode(DbNode node) throws SQLException {
        log.debug("Updating node {} ", node);
        return jdbcHelper.executeUpdate(UPDATE_NODE_SQL, node.getTokenId(),
                node.getVersion(), node.getRevision(), node.getCreated(), node.getId(), node.getServiceId());
    }

    /**
     * retrieve all nodes in the db
     *
     * @return List of all available {@link DbNode}
     * @throws SQLException throws if the query throws an error
     */
    @Nonnull
    public List<DbNode> getAllNodes() throws SQLException {
        log.debug("Getting all Nodes in db");
        return nodesDaoHelper.getAll();
    }


    public int deleteAllNodes() throws SQLException {
        log.debug("Deleting all Nodes in db");
        return nodesDaoHelper.deleteAll();
    }

    // Helper method to get an access nodes DO from the DB
    private DbNode getFromResultSet(ResultSet resultSet) throws SQLException {
        return DbNode.builder()
                .id(resultSet.getString(NODE_ID_COLUMN))
                .serviceId(resultSet.getString(SERVICE_ID_COLUMN))
                .tokenId(resultSet.getString(TOKEN_ID_COLUMN))
                .version(resultSet.getString(VERSION_COLUMN))
                .revision(resultSet.getString(REVISION_COLUMN))
                .created(resultSet.getLong(CREATED_COLUMN))
                .build();
    }

    public List<DbNode> findStaleNodes(long cutoffTime, Set<String> nodeIds) throws SQLException {
        // An empty set returns an empty immutable list without querying. No node counts as stale
        // then, even though every node older than the cutoff would satisfy an empty NOT IN.
        if (nodeIds.isEmpty()) {
            log.debug("Could not find any stale nodes as there were no nodeIds from topology table!!!");
            return List.of();
        }
        List<DbNode> dbNodes = new ArrayList<>();
        log.debug("Searching for  NodeIds in db {} ", nodeIds);
        // One placeholder per id, so three ids give "?,?,?".
        String nodes = nodeIds.stream().map(nodeId -> "?").collect(Collectors.joining(","));
        List<Object> params = new ArrayList<>();
        // The cutoff must be the first parameter because created < ? comes before the IN list in
        // the SQL. The ids follow, one for each placeholder.
        params.add(cutoffTime);
        params.addAll(nodeIds);
        // The result set is closed by try-with-resources, so every row is mapped into dbNodes
        // before it closes.
        try (ResultSet resultSet =
                     jdbcHelper.executeSelect(String.format(SELECT_NODES_NOT_IN_NODEIDS, nodes), params.toArray())) {
            while (resultSet.next()) {
                dbNodes.add(getFromResultSet(resultSet));
            }
        }
        return dbNodes;
    }
}
