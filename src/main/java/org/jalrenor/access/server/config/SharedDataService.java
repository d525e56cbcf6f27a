package org.jalrenor.access.server.config;

import javax.annotation.Nonnull;

import org.jalrenor.access.server.config.mutable.AccessSharedData;

/**
 * Named binary data shared by the cluster nodes, kept encrypted with the master key.
 */
public interface SharedDataService {

    /**
     * @param addOnly true to store only when no data of that name exists yet
     */
    void saveConfiguration(@Nonnull AccessSharedData data, boolean addOnly);

    /**
     * @return the decrypted data, or null when none is stored under that name
     */
    AccessSharedData getConfigurationData(String configName);
}
