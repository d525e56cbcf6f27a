package org.jalrenor.access.server.service.secrets;

/**
 * Provides the vault configuration for the given vault key
 */
@FunctionalInterface
public interface VaultConfigurationProvider {
    /**
     * @param vaultKey the vault key
     * @return the configuration for this vaultKey. Null if no conf found.
     */
    VaultConfiguration get(String vaultKey);
}
