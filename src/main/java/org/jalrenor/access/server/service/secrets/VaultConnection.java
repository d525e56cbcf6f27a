package org.jalrenor.access.server.service.secrets;

import java.net.URI;
import java.util.Optional;

/**
 * Connection to the backend vault
 */
public interface VaultConnection extends AutoCloseable {

    /**
     *
     * @param uri secret uri
     * @return the secret value if found
     */
    Optional<String> get(URI uri);

    /**
     * Test the connection and return the result as a VaultTestConnectionResult
     * @return the result of an attempt to connect to the vault.
     */
    VaultTestConnectionResult testConnection();

}
