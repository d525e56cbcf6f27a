package org.jalrenor.access.server.service.db;

import io.vavr.API;
import io.vavr.CheckedFunction0;
import io.vavr.Predicates;
import io.vavr.control.Try;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jalrenor.access.server.db.dao.AccessNodesDao;
import org.jalrenor.access.server.db.entity.DbNode;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.springframework.stereotype.Service;

/**
 * Thin layer over AccessNodesDao that turns SQLException into AccessStorageException carrying a
 * node-specific message.
 */
@Service
public class AccessNodesStorage {

    private final AccessNodesDao accessNodesDao;

    public AccessNodesStorage(AccessNodesDao accessNodesDao) {
        this.accessNodesDao = accessNodesDao;
    }

    /**
     * Saves a given DbNode to the database.
     * This method does NOT perform node existence checks. Assumes they have already been done.
     *
     * @param node the DbNode to be saved
     * @return the number of inserted rows
     */
    public int save(DbNode node) {
        // The error message is built before the query runs, so a null node fails with
        // NullPointerException before the DAO is reached.
        return executeQuery(() -> accessNodesDao.createNode(node), "Could not save node for node id " +
                "\"" + node.getId() + "\".");
    }

    /**
     * Updates an access nodes entry in the database with the provided node details.
     *
     * @param dbNode The DbNode object representing the node to update.
     * @return The number of rows affected by the update operation (typically 1 or 0).
     * @throws AccessStorageException if an error occurs during the database operation.
     */
    public int update(DbNode dbNode) {
        return executeQuery(() -> accessNodesDao.updateNode(dbNode), String.format("Could not update node for " +
                "node id \"%s\", serviceId \"%s.", dbNode.getId(), dbNode.getServiceId()));
    }

    /**
     * Deletes a node from the database based on its ID and service ID.
     *
     * @param nodeId The ID of the node to delete.
     * @param serviceId The service ID of the node to delete.
     * @return True if the node was successfully deleted, false otherwise.
     */
    public boolean delete(String nodeId, String serviceId) {
        return executeQuery(() -> accessNodesDao.deleteNode(nodeId, serviceId), String.format("Could not delete " +
                "node for node id \"%s\", serviceId \"%s.", nodeId, serviceId));
    }

    /**
     * Retrieves a DbNode object from the database based on its ID and service ID.
     *
     * @param nodeId The ID of the node to retrieve.
     * @param serviceId The service ID of the node to retrieve.
     * @return An Optional containing the DbNode object if found, otherwise an empty Optional.
     */
    public Optional<DbNode> find(String nodeId, String serviceId) {
        return executeQuery(() -> accessNodesDao.findNodeById(nodeId, serviceId), String.format("Could not find node for node id " +
                "\"%s\", serviceId \"%s.", nodeId, serviceId));
    }

    /**
     * Finds the DbNodes with the given node ID.
     *
     * @param nodeId The node ID to search for.
     * @return The DbNodes with this node ID.
     * @throws RuntimeException if there is an error while finding the node.
     */
    public List<DbNode> findByNodeId(String nodeId) {
        return executeQuery(() -> accessNodesDao.findNodeById(nodeId), String.format("Could not find node for node id " +
                "\"%s\"", nodeId));
    }

    /**
     * Retrieves a list of DbNode objects for a given node ID and service type.
     *
     * @param nodeId The ID of the node to search for.
     * @param serviceType The service type to filter the search, need not be an exact types like Access, Artifactory etc.
     * Eg:- If I wish to find all the Router nodes for a particular nodeId, I can pass serviceType as router.
     * @return A List of DbNode objects matching the given criteria.
     * @throws AccessStorageException If there is an error accessing the underlying storage.
     */
    public List<DbNode> findByNodeIdAndServiceType(String nodeId, String serviceType) {
        try {
            return accessNodesDao.findNodesByIdAndServiceType(nodeId, serviceType);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not find access nodes based on " + nodeId + " and service type" +
                    serviceType, e);
        }
    }

    /**
     * Finds a list of stale nodes that have not been updated recently and whose node IDs are not in the provided list.
     *
     * @param cutoffTime The cutoff time (in milliseconds since epoch).  Nodes updated after this time are not considered stale.
     * @param nodeIds A set of node IDs to exclude from the search.  Nodes with these IDs are not considered stale.
     * @return A list of DbNode objects representing the stale nodes.
     * @throws AccessStorageException If an error occurs while accessing the underlying data store.
     */
    public List<DbNode> findStaleNodes(long cutoffTime, Set<String> nodeIds) {
        try {
            return accessNodesDao.findStaleNodes(cutoffTime, nodeIds);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not find access nodes which are not in " + nodeIds, e);
        }
    }

    /**
     * Inserts or updates a DbNode record in the database.
     *
     * <p>If the node exists it is updated; if it does not exist, or the update affected no rows, it is created.
     *
     * @param dbNode The DbNode object to insert or update.
     * @return The number of affected rows of the update, or of the insert if one was done.
     */
    public int upsert(DbNode dbNode) {
        // Falls back to insert both when no row is found and when the update touched 0 rows, such
        // as a row removed between find and update. For example, an update returning 1 yields 1,
        // while an update returning 0 yields save's count. A failure in find or update is thrown
        // and does not fall back.
        return find(dbNode.getId(), dbNode.getServiceId())
                .map(d -> update(dbNode))
                .filter(i -> i > 0)
                .orElseGet(() -> save(dbNode));
    }

    /**
     * Only SQLException is converted. get() rethrows any other failure unchanged, since an
     * unmatched Case leaves the failure as it is.
     */
    private <T> T executeQuery(CheckedFunction0<? extends T> query, String error) {
        return Try.of(query)
                .mapFailure(
                        API.Case(API.$(Predicates.instanceOf(SQLException.class)),
                                e -> new AccessStorageException(error, e))
                )
                .get();
    }
}
