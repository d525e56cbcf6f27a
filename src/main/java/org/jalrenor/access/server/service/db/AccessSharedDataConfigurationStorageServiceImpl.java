/*
 * Keeps shared configuration data and the service id as rows in the configs table through
 * AccessConfigsDao, each keyed by a config name. The service id is stored under the fixed name
 * "serviceId". Saves stamp rows with the current epoch millis and choose between update and create
 * by checking for an existing row. With insertOnly, an existing row raises AlreadyExistsException
 * instead of being updated. SQL failures mostly surface as AccessStorageException, while the bulk
 * update passes IllegalStateException to ExceptionUtils.wrapException.
 */
package org.jalrenor.access.server.service.db;

import io.vavr.control.Try;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import org.jalrenor.access.server.config.mutable.AccessSharedData;
import org.jalrenor.access.server.db.dao.AccessConfigsDao;
import org.jalrenor.access.server.db.entity.DbConfig;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AccessSharedDataConfigurationStorageServiceImpl implements AccessSharedDataConfigurationStorageService {
    private static final Logger log = LoggerFactory.getLogger(AccessSharedDataConfigurationStorageServiceImpl.class);

    /**
     * Fixed config name of the service id row, used by insert, upsert and find alike.
     */
    public static final String SERVICE_ID = "serviceId";
    private final AccessConfigsDao accessConfigsDao;

    @Autowired
    public AccessSharedDataConfigurationStorageServiceImpl(AccessConfigsDao accessConfigsDao) {
        this.accessConfigsDao = accessConfigsDao;
    }

    @Override
    public byte[] findConfig(String configName) {
        try {
            Optional<DbConfig> config = accessConfigsDao.findConfigByConfigName(configName);

            // A missing config returns null rather than an empty array, so callers must check for
            // null.
            return config.map(DbConfig::getData).orElse(null);
        } catch (SQLException e) {
            String message = "Could not find config by config name: " + configName;
            // The cause is logged at trace level only and is not attached to the thrown
            // AccessStorageException.
            log.trace(message, e);
            throw new AccessStorageException(message);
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
            // With insertOnly, an existing row raises AlreadyExistsException. It is not an
            // SQLException, so the catch below does not wrap it. The existence check and the write
            // are separate calls, so a failed insert is checked again for a row that a concurrent
            // save wrote in between.
            if (accessConfigsDao.isConfigExist(data.getName())) {
                if (insertOnly) {
                    throw new AlreadyExistsException("Data: " + data.getName() + " already exists in the DB.");
                }
                return accessConfigsDao.updateConfig(dbConfig) > 0;
            }

            try {
                return accessConfigsDao.createConfig(dbConfig) > 0;
            } catch (SQLException createError) {
                // If the row still does not exist, the create failed for some other reason, and
                // the original SQLException goes to the outer catch.
                if (!accessConfigsDao.isConfigExist(data.getName())) {
                    throw createError;
                }
                if (insertOnly) {
                    throw new AlreadyExistsException("Data: " + data.getName() + " already exists in the DB.");
                }
                // Without insertOnly, the row written concurrently is overwritten with this data
                // and timestamp.
                return accessConfigsDao.updateConfig(dbConfig) > 0;
            }
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to update shared data: " + data.getName(), e);
        }
    }

    @Override
    public List<DbConfig> findAllConfigs() {
        try {
            return accessConfigsDao.findAllConfigs();
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to find all configs", e);
        }
    }

    @Override
    public void updateConfigsWithoutTimestamp(List<DbConfig> configs) {
        // Each DbConfig is written as given, keeping its own modified value instead of a fresh
        // ClockUtils stamp.
        configs.forEach(config -> ExceptionUtils.wrapException(() -> accessConfigsDao.updateConfig(config), IllegalStateException.class));
    }

    @Override
    public boolean insertServiceId(String serviceId) {
        DbConfig dbConfig = getServiceIdDbConfig(serviceId);

        // Any failure from createConfig, including one caused by an existing row, becomes
        // AccessStorageException; zero affected rows yields false.
        return Try.of(() -> accessConfigsDao.createConfig(dbConfig))
                .map(rowAffected -> rowAffected > 0)
                .getOrElseThrow(
                        e -> new AccessStorageException("Failed to save serviceId: " + serviceId, e)
                );
    }

    @Override
    public boolean upsertServiceId(String serviceId) {
        DbConfig dbConfig = getServiceIdDbConfig(serviceId);

        // Try.orElse falls back to create whenever the earlier chain is not a success. For
        // example, no row gives an empty Optional, which the filter rejects, so createConfig runs.
        // An update that returns 0 is also rejected by its filter and falls back to create. A
        // present row with an update returning 1 yields true. Failures in find or update also fall
        // back to create, and only a failed create becomes AccessStorageException.
        return Try.of(this::findServiceId)
                .filter(Optional::isPresent)
                .mapTry(existing -> accessConfigsDao.updateConfig(dbConfig))
                .filter(updatedCount -> updatedCount > 0)
                .orElse(() -> Try.of(() -> accessConfigsDao.createConfig(dbConfig)))
                .map(rowAffected -> rowAffected > 0)
                .getOrElseThrow(
                        e -> new AccessStorageException("Failed to save serviceId: " + serviceId, e)
                );
    }

    private DbConfig getServiceIdDbConfig(String serviceId) {
        return DbConfig.builder()
                .configName(SERVICE_ID)
                .data(serviceId.getBytes())
                .modified(ClockUtils.epochMillis())
                .build();
    }

    @Override
    public Optional<String> findServiceId() {
        try {
            Optional<DbConfig> serviceIdConfig = accessConfigsDao.findConfigByConfigName(SERVICE_ID);
            return serviceIdConfig
                    .map(DbConfig::getData)
                    .map(String::new);
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to find serviceId", e);
        }
    }
}
