/*
 * Stores named binary blobs in the same configs table as the Access configuration, one row per
 * AccessSharedData name. The bytes are passed through with no serialization. Lookups return the
 * raw bytes or null. Saves stamp the current epoch millis and then insert or update, with an
 * insert-only mode that refuses to overwrite an existing row.
 */
package org.jalrenor.access.server.db.service;

import java.sql.SQLException;
import java.util.Optional;

import org.jalrenor.access.server.config.mutable.AccessSharedData;
import org.jalrenor.access.server.db.dao.AccessConfigsDao;
import org.jalrenor.access.server.db.entity.DbConfig;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.util.ClockUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A {@code service} that holds Access config data in a DB.
 *
 */
@Service
public class AccessSharedDataConfigurationStorageServiceImpl implements AccessSharedDataConfigurationStorageService {

    @Autowired
    private AccessConfigsDao accessConfigsDao;

    @Override
    public byte[] findConfig(String configName) {
        Optional<DbConfig> config;
        try {
            config = accessConfigsDao.findConfigByConfigName(configName);
            // A missing row maps to null rather than an empty array, as the interface promises.
            return config.map(DbConfig::getData).orElse(null);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not find config by config name: " + configName);
        }
    }

    @Override
    public boolean saveConfig(AccessSharedData data, boolean insertOnly) {
        DbConfig dbConfig = DbConfig.builder()
                .configName(data.getName())
                .data(data.getData())
                .modified(ClockUtils.epochMillis())
                .build();
        try {
            // With insertOnly set, an existing name raises AlreadyExistsException before any
            // write, so the stored row keeps its old bytes and timestamp.
            if(accessConfigsDao.isConfigExist(data.getName())) {
                if(insertOnly) {
                    throw new AlreadyExistsException("Data: "+data.getName()+" already exists in the DB.");
                }
                // Success means the DAO reported more than zero affected rows, in both the update
                // and the create branch.
                return accessConfigsDao.updateConfig(dbConfig) > 0;
            } else {
                return accessConfigsDao.createConfig(dbConfig) > 0;
            }
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to update shared data: " + data.getName(), e);
        }
    }
}
