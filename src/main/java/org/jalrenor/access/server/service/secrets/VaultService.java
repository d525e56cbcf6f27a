/*
 * Declares vault operations: listing, saving and deleting configurations by key, testing a
 * configuration, and resolving a secret URI to a value that may be absent.
 */
package org.jalrenor.access.server.service.secrets;

import java.net.URI;
import java.util.List;
import java.util.Optional;

/**
 * Main Vault service interface.
 */
public interface VaultService {

    List<VaultConfigurationWrapper> getConfigs();

    VaultConfigurationWrapper saveConfig(VaultConfigurationWrapper vaultConfigurationWrapper);

    void deleteConfig(String vaultKey);

    Optional<String> getSecretValue(URI secretUri);

    VaultTestConnectionResult testConfig(VaultConfigurationWrapper vaultConfigurationWrapper);
}
