package org.jalrenor.access.server.service.db;

import javax.annotation.Nonnull;

import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.service.server.FederationServer;

/**
 * Keeps the time of the last success for each federation server name.
 */
public interface FederationServerStorageService {

    /**
     * Save/update this federation server info .
     *
     * @param server      Server info to save.
     * @param lastSuccess The time of the last success.
     */
    @Nonnull
    void insertOrUpdate(@Nonnull FederationServer server, long lastSuccess) throws AccessStorageException;

    /**
     * Delete this federation server report.
     *
     * @param serverName Server to delete.
     * @return True if the server was deleted
     */
    boolean delete(String serverName);
}
