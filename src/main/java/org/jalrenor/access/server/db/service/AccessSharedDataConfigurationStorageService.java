package org.jalrenor.access.server.db.service;

import org.jalrenor.access.server.config.mutable.AccessSharedData;

/**
 * A provider for {@link AccessSharedDataConfigurationStorageService}
 *
 */
public interface AccessSharedDataConfigurationStorageService {

    /**
     * Tries to find a config in the storage service, if the config does not exist,
     * a {@code null} is returned.
     */
    byte[] findConfig(String name);

    /**
     * Update the given config in the storage service. If a config already exist, an {@link AlreadyExistsException}
     * is thrown on condition that the insertOnly parameter is set to true. Otherwise if empty, it will be created.
     *
     * @param data       can NOT be {@code null}
     * @param insertOnly if {@code true}, will prevent from updating an existing value
     * @return {@code true} on update/create success, otherwise {@code false}
     */
    boolean saveConfig(AccessSharedData data, boolean insertOnly);
}
