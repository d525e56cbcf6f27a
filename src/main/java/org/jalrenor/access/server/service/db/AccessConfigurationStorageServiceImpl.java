/*
 * Stores the single access configuration as one YAML-serialized row in the configs table, keyed by
 * the name "access". findConfig reads that row and parses it into AccessConfigurationImpl.
 * saveConfig serializes the given configuration, stamps it with the current epoch millis, and then
 * updates the row or creates it, depending on whether it already exists. SQL failures from the DAO
 * are rethrown as AccessStorageException naming the config.
 */
package org.jalrenor.access.server.service.db;

import java.sql.SQLException;
import java.util.Optional;

import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.config.mapping.AccessConfigurationImpl;
import org.jalrenor.access.server.db.dao.AccessConfigsDao;
import org.jalrenor.access.server.db.entity.DbConfig;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.model.mapping.jackson.ModelMappingHelper;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.YamlUtils;
import org.jalrenor.config.service.ConfigurationStorageService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implementation for {@link ConfigurationStorageService<AccessConfiguration>}
 *
 */
@Service
public class AccessConfigurationStorageServiceImpl
        implements ConfigurationStorageService<AccessConfiguration> {
    private final AccessConfigsDao accessConfigsDao;
    private final YamlUtils yamlUtils;

    /**
     * Row key shared by findConfig and saveConfig, so both address the same row.
     */
    static final String ACCESS_CONFIGURATION_NAME = "access";

    @Autowired
    public AccessConfigurationStorageServiceImpl(AccessConfigsDao accessConfigsDao, ModelMappingHelper modelMappingHelper) {
        this.accessConfigsDao = accessConfigsDao;
        // The YAML mapper is built once from the mapping helper and reused for both writing and
        // parsing.
        this.yamlUtils = modelMappingHelper.createYamlMapper();
    }

    public Optional<AccessConfiguration> findConfig() {
        try {
            // A missing row yields an empty Optional rather than an error; only a present row is
            // parsed.
            return accessConfigsDao.findConfigByConfigName(ACCESS_CONFIGURATION_NAME).map(this::dbConfigToConfig);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not find config by config name: " + ACCESS_CONFIGURATION_NAME, e);
        }
    }

    @Override
    public boolean saveConfig(AccessConfiguration data) {
        try {
            DbConfig dbConfig = DbConfig.builder()
                    .configName(ACCESS_CONFIGURATION_NAME)
                    .data(yamlUtils.valueToByteArray(data))
                    .modified(ClockUtils.epochMillis())
                    .build();

            // The existence check and the write are separate DAO calls. The result is true only
            // when the chosen write reports at least one affected row.
            if (accessConfigsDao.isConfigExist(ACCESS_CONFIGURATION_NAME)) {
                return accessConfigsDao.updateConfig(dbConfig) > 0;
            }

            return accessConfigsDao.createConfig(dbConfig) > 0;
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to update config: " + ACCESS_CONFIGURATION_NAME, e);
        }
    }

    private AccessConfiguration dbConfigToConfig(DbConfig dbConfig) {
        // Stored bytes are parsed as the concrete AccessConfigurationImpl and returned under the
        // AccessConfiguration interface.
        return yamlUtils.readValue(dbConfig.getData(), AccessConfigurationImpl.class);
    }
}
