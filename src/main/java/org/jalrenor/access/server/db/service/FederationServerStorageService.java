package org.jalrenor.access.server.db.service;

import javax.annotation.Nonnull;

import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.service.server.FederationServer;

/**
 * A provider for storing and retrieving federation servers
 *
 */
public interface FederationServerStorageService {

    /**
     * Insert or update the given federation server with its last success time
     *
     * @throws AccessStorageException when operation fails
     */
    @Nonnull void insertOrUpdate(@Nonnull FederationServer server, long lastSuccess) throws AccessStorageException;

    /**
     * Delete the server; return true/false if any deleted or not.
     */
    boolean delete(String serverName);
}
