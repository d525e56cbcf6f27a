package org.jalrenor.access.server.service.db;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Optional;

import org.jalrenor.access.server.model.NodeServer;

/**
 * Storage of node server records, addressed by unique name.
 */
public interface ServerStorageService {

    /**
     * Save (or update) a server record
     *
     * @param server the server to save
     * @return newly saved or updated server
     */
    @Nonnull
    NodeServer saveServer(@Nonnull NodeServer server);

    /**
     * Get a server with unique name
     *
     * @param uniqueName unique name
     * @return optional server
     */
    @Nonnull
    Optional<NodeServer> findServerByUniqueName(@Nonnull String uniqueName);

    /**
     * Get the latest server with a private key
     *
     * @return optional server
     */
    @Nonnull
    Optional<NodeServer> findServerWithLastModifiedPrivateKey();

    /**
     * Get all servers
     *
     * @return all servers
     */
    @Nonnull
    List<NodeServer> findAllServers();

    /**
     * Records a heartbeat for the server of the given unique name and reports the outcome as a
     * boolean.
     */
    boolean heartbeat(String uniqueName);

    /**
     * Delete server with unique name
     *
     * @param uniqueName unique name
     * @return true if the server was found and deleted
     */
    boolean deleteServer(String uniqueName);

    /**
     * Removes stale server records using the given time and server id, and returns the number
     * removed.
     */
    int deleteStaleServers(long askedTime, String serverId);
}
