/*
 * Keeps the single Access configuration as a YAML byte array in the configs table, under the fixed
 * name held in ACCESS_CONFIGURATION_NAME. Reads fetch that row through the DAO and parse its bytes
 * back into an AccessConfigurationImpl. Writes serialize the given configuration, stamp it with
 * the current epoch millis, and then update or insert depending on whether the row already exists.
 * SQL failures in either path surface as AccessStorageException.
 */
package org.jalrenor.access.server.db.service;

import java.sql.SQLException;
import java.util.Optional;

import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.config.mapping.AccessConfigurationImpl;
import org.jalrenor.access.server.db.dao.AccessConfigsDao;
import org.jalrenor.access.server.db.entity.DbConfig;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.model.mapping.ModelMappingHelper;
import org.jalrenor.access.util.ClockUtils;
import org.jalrenor.common.YamlUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A {@code service} that holds Access configuration data {@link DbConfig}.
 *
 */
@Service
public class AccessConfigurationStorageServiceImpl implements AccessConfigurationStorageService {

    private final AccessConfigsDao accessConfigsDao;
    private final YamlUtils yamlUtils;

    /**
     * Row key used by both the read and write paths; changing it would leave any row stored under
     * the old name unread.
     */
    static final String ACCESS_CONFIGURATION_NAME = "access";

    @Autowired
    public AccessConfigurationStorageServiceImpl(AccessConfigsDao accessConfigsDao,
                                                 ModelMappingHelper modelMappingHelper) {
        this.accessConfigsDao = accessConfigsDao;
        // The YAML mapper is built once here and reused for every read and write, so both
        // directions share the same serialization settings.
        this.yamlUtils = modelMappingHelper.createYamlMapper();
    }

    @Override
    public Optional<AccessConfiguration> findConfig() {
        Optional<AccessConfiguration> ans;
        try {
            // An absent row yields an empty Optional without calling the mapper.
            ans = accessConfigsDao.findConfigByConfigName(ACCESS_CONFIGURATION_NAME).map(this::dbConfigToConfig);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not find config by config name: " + ACCESS_CONFIGURATION_NAME);
        }
        return ans;
    }

    @Override
    public boolean saveConfig(AccessConfiguration data) {
        try {
            DbConfig dbConfig = DbConfig.builder()
                    .configName(ACCESS_CONFIGURATION_NAME)
                    .data(yamlUtils.valueToByteArray(data))
                    .modified(ClockUtils.epochMillis())
                    .build();
            // Existence decides between update and insert. Either branch counts as success only
            // when the DAO returns a number above zero, for example 1 for one affected row.
            if(accessConfigsDao.isConfigExist(ACCESS_CONFIGURATION_NAME)) {
                return accessConfigsDao.updateConfig(dbConfig) > 0;
            } else {
                return accessConfigsDao.createConfig(dbConfig) > 0;
            }
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to update config: " + ACCESS_CONFIGURATION_NAME);
        }
    }

    private AccessConfiguration dbConfigToConfig(DbConfig dbConfig) {
        return yamlUtils.readValue(dbConfig.getData(), AccessConfigurationImpl.class);
    }
}
