/*
 * Serves vault configurations from a map filled by chained with calls; get returns null for keys
 * never added.
 */
package org.jalrenor.access.server.service.secrets;

import java.util.HashMap;

/**
 * @see VaultConfigurationProvider
 */
public class InMemoryVaultConfigurationProvider implements VaultConfigurationProvider {
    private final HashMap<String, VaultConfiguration> configurationHashMap = new HashMap<>();

    /**
     * A repeated key replaces the earlier configuration, and returning this allows chaining.
     */
    public InMemoryVaultConfigurationProvider with(String vaultKey, VaultConfiguration configuration) {
        configurationHashMap.put(vaultKey, configuration);
        return this;
    }

    @Override
    public VaultConfiguration get(String vaultKey) {
        return configurationHashMap.get(vaultKey);
    }
}
