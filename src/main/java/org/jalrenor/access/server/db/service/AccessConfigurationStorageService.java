package org.jalrenor.access.server.db.service;

import java.util.Optional;

import org.jalrenor.access.server.config.immutable.AccessConfiguration;

/**
 * A provider for {@link AccessConfigurationStorageService}
 *
 */
public interface AccessConfigurationStorageService {

    /**
     * Tries to find a config in the storage service, if the config does not exist,
     * an Optional with no value is returned.
     */
    Optional<AccessConfiguration> findConfig();

    /**
     * Save the given config in the storage service. If a config already exists, it is updated.
     * Otherwise if empty, it will be created.
     *
     * @param data can NOT be {@code null}
     * @return {@code true} on update/create success, otherwise {@code false}
     */
    boolean saveConfig(AccessConfiguration data);
}
