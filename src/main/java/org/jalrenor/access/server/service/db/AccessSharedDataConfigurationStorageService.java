package org.jalrenor.access.server.service.db;

import java.util.List;
import java.util.Optional;

import org.jalrenor.access.server.config.mutable.AccessSharedData;
import org.jalrenor.access.server.db.entity.DbConfig;

/**
 * Storage contract for named shared-data configuration rows and the stored service id. It covers
 * reading raw bytes, saving with an optional insert-only mode, bulk read and update, and insert,
 * upsert and lookup of the service id.
 */
public interface AccessSharedDataConfigurationStorageService {
    byte[] findConfig(String configName);

    boolean saveConfig(AccessSharedData data, boolean insertOnly);

    List<DbConfig> findAllConfigs();

    void updateConfigsWithoutTimestamp(List<DbConfig> dbConfigs);

    boolean insertServiceId(String serviceId);

    Optional<String> findServiceId();

    boolean upsertServiceId(String serviceId);
}
