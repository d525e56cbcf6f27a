/*
 * Keeps one open Vault connection per configuration and reads secrets through it. get takes the
 * URI authority as the vault key, asks the configuration provider for the matching configuration
 * and reuses or lazily creates a connection built with the current HTTP builder. Changing the HTTP
 * builder closes and drops all cached connections, so later reads build new ones with the new
 * settings. testConnection uses a one-off connection that is never cached.
 */
package org.jalrenor.access.server.service.secrets;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.client5.http.HttpBuilder;
import org.springframework.scheduling.TaskScheduler;

@Slf4j
public class VaultClient implements AutoCloseable {

    private final VaultConfigurationProvider configurationProvider;

    /**
     * Keyed by the configuration object, so reuse depends on how configurations compare; a
     * connection keeps the HTTP builder and scheduler it was created with.
     */
    private final ConcurrentHashMap<VaultConfiguration, VaultConnection> connectionPerConfigCache = new ConcurrentHashMap<>();

    /**
     * Stays null until setHttpBuilder is called; createConnection accepts a null builder.
     */
    private HttpBuilder httpBuilder;

    public VaultClient(VaultConfigurationProvider configurationProvider) {
        this.configurationProvider = configurationProvider;
    }


    public Optional<String> get(URI uri, TaskScheduler taskScheduler) {
        return getConnection(uri, taskScheduler).get(uri);
    }

    public VaultTestConnectionResult testConnection(VaultConfiguration configuration, TaskScheduler taskScheduler) {
        // Built outside the cache, so testing never replaces or disturbs a cached connection.
        VaultConnection connection = configuration.createConnection(httpBuilder, taskScheduler);
        VaultTestConnectionResult connectionResult = connection.testConnection();
        try {
            // A failure to close is only logged; the test result is still returned.
            connection.close();
        } catch (Exception e) {
            log.warn("Error when closing vault connection", e);
        }
        return connectionResult;
    }

    public HttpBuilder getHttpBuilder() {
        return httpBuilder;
    }

    public void setHttpBuilder(HttpBuilder httpBuilder) {
        this.httpBuilder = httpBuilder;
        log.debug("Clearing all the connections after http settings change");
        closeConnections();
    }

    private VaultConnection getConnection(URI uri, TaskScheduler taskScheduler) {
        String vaultKey = uri.getAuthority();
        VaultConfiguration configuration = configurationProvider.get(vaultKey);
        if (configuration == null) {
            throw new VaultException.BadSecretUriException(String.format("No vault configuration found for vault '%s'", vaultKey));
        }

        // The scheduler is used only when the entry is first created; later calls with another
        // scheduler reuse the cached connection.
        return connectionPerConfigCache.computeIfAbsent(configuration, vaultConfiguration -> {
            log.debug("Creating a new connection for '{}'", vaultKey);
            return vaultConfiguration.createConnection(httpBuilder, taskScheduler);
        });
    }

    @Override
    public void close() throws Exception {
        log.trace("Closing all vault connections");
        closeConnections();
    }

    private void closeConnections() {
        for (VaultConnection connection : connectionPerConfigCache.values()) {
            // Each close is guarded on its own, so one failing connection does not stop the rest
            // from being closed before the map is cleared.
            try {
                connection.close();
            } catch (Exception e) {
                log.warn("Error when closing vault connection", e);
            }
        }
        connectionPerConfigCache.clear();
    }
}
