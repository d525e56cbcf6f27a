/*
 * Rewrites the YAML access configuration stored in the access_configs row named 'access'. The
 * write-up is skipped entirely when DbMigrationUtils reports a new installation. migrate loads the
 * row, turns its YAML into a plain Map and passes it to the public static
 * migrateMinRevocableExpiryValue. When there is no row, that method builds the Map from a default
 * AccessConfigurationImpl instead. The result is serialized back to YAML and written by
 * upsertAccessConfigInDb, which tries an UPDATE first and falls back to an INSERT.
 */
package org.jalrenor.access.server.db.migration;

import jakarta.annotation.Nullable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.config.mapping.AccessConfigurationImpl;
import org.jalrenor.access.server.db.entity.DbConfig;
import org.jalrenor.access.server.model.mapping.jackson.ModelMappingHelper;
import org.jalrenor.access.server.service.configuration.migration.AccessConfigMigrationVersion;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.YamlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migration of config key "minimum-revocable-expiry".
 * An existing value under `token.revocation` is kept, a missing one is set to the old default (-1).
 * The `schema-version` key's value will be set to the oldest version to enter the next access config migrations.
 */
public class AbstractV4_13__InjectMinRevocableExpiryOldDefaultValue extends BaseJavaMigration {
    private static final Logger log = LoggerFactory.getLogger(AbstractV4_13__InjectMinRevocableExpiryOldDefaultValue.class);
    /**
     * This YAML mapper reads and writes the stored data. getDefaultAccessConfigMap also uses it to
     * turn the default configuration into a Map.
     */
    private static final YamlUtils yamlUtils = new ModelMappingHelper().createYamlMapper();
    public static final long OLD_MIN_REVOCABLE_EXPIRY_DEFAULT_VALUE = -1L;
    public static final String TOKEN_CONFIG_KEY = "token";
    public static final String REVOCATION_CONFIG_KEY = "revocation";
    public static final String MIN_REVOCABLE_EXPIRY_CONFIG_KEY = "minimum-revocable-expiry";
    public static final String SCHEMA_VERSION_CONFIG_KEY = "schema-version";
    public static final String ACCESS_CONFIG_KEY_NAME = "access";
    /**
     * The leading space is what separates the table name when it is appended directly, as in
     * "FROM" + CONFIGS_TABLE, which gives "FROM access_configs".
     */
    private static final String CONFIGS_TABLE = " access_configs";
    private static final String WHERE_CLAUSE = " WHERE config_name = 'access'";
    private static final String ACCESS_CONFIG_SELECT = "SELECT data, modified FROM" + CONFIGS_TABLE + WHERE_CLAUSE;

    @Override
    public void migrate(Context context) throws Exception {
        Connection connection = context.getConnection();
        if (DbMigrationUtils.isNewInstallation(connection)) {
            log.debug("New installation detected, skipping 'minimum-revocable-expiry' migration");
            return;
        }
        log.info("Migrating 'minimum-revocable-expiry' value in the DB to old default ({}) or a user custom value", OLD_MIN_REVOCABLE_EXPIRY_DEFAULT_VALUE);

        Optional<DbConfig> accessConfig = DbMigrationUtils.getConfigFromDB(connection, ACCESS_CONFIG_SELECT, ACCESS_CONFIG_KEY_NAME);
        // The map stays null when no row exists, which sends migrateMinRevocableExpiryValue down
        // the default-config path.
        Map accessConfigurationMap = null;
        if (accessConfig.isPresent()) {
            accessConfigurationMap = dbConfigToMap(accessConfig.get());
        }
        accessConfigurationMap = migrateMinRevocableExpiryValue(accessConfigurationMap);

        // A failed write is only logged. migrate still returns normally.
        if (upsertAccessConfigInDb(connection, accessConfigurationMap)) {
            log.info("Access config key 'minimum-revocable-expiry' was migrated in the DB.");
        } else {
            log.info("Access config failed to migrated in the DB. Your 'minimum-revocable-expiry' key will be set to the new key default value (6 Hours), unless the 'minimum-revocable-expiry' was set to a custom value (any value other than -1)");

        }
    }

    /**
     * The caller's map is never replaced at the top level. For example, a map whose
     * token.revocation.minimum-revocable-expiry is 3600 keeps 3600, while a map without a token
     * entry gets token: {revocation: {minimum-revocable-expiry: -1}}. In both cases schema-version
     * is set to the oldest migration version.
     */
    public static Map migrateMinRevocableExpiryValue(@Nullable Map accessConfigMap) {
        Map migratedAccessConfig;
        log.debug("Verifying the Access config exists and contains the 'minimum-revocable-expiry' key");
        if (accessConfigMap == null) {
            log.info("Access configuration not persisted in db, migrating new configuration with old default values.");
            migratedAccessConfig = getDefaultAccessConfigMap();
        } else {
            // This is a shallow copy. Nested token and revocation maps stay shared with the input,
            // so a value written into an existing revocation map also shows up in the caller's
            // map.
            migratedAccessConfig = new HashMap(accessConfigMap);
        }

        long curMinRevocableExpiry = getMinRevocableExpiryValueOrOldDefault(migratedAccessConfig);
        log.debug("Migrating 'minimum-revocable-expiry' value to the value ({})", curMinRevocableExpiry);
        log.debug("Setting access configuration version to v1 so it will continue to the access config migration flow");
        // The value is read before the map is changed. Writing it back therefore keeps any
        // existing value and only fills in a missing one.
        modifyConfigurationMap(migratedAccessConfig, curMinRevocableExpiry, AccessConfigMigrationVersion.getOldestVersion());
        log.info("Access 'minimum-revocable-expiry' config value was changed to the value ({}).", curMinRevocableExpiry);
        return migratedAccessConfig;
    }

    private static void modifyConfigurationMap(Map accessConfigurationMap, long curMinRevocableExpiry, int schemaVersion) {
        // schema-version is written on every path, before the nesting is checked.
        accessConfigurationMap.put(SCHEMA_VERSION_CONFIG_KEY, schemaVersion);
        Map tokenMap = (Map) accessConfigurationMap.get(TOKEN_CONFIG_KEY);
        if (tokenMap == null) {
            // Map.of builds immutable maps that each hold only the single key.
            accessConfigurationMap.put(TOKEN_CONFIG_KEY, Map.of(REVOCATION_CONFIG_KEY, Map.of(MIN_REVOCABLE_EXPIRY_CONFIG_KEY, curMinRevocableExpiry)));
            return;
        }
        Map revocationMap = (Map) tokenMap.get(REVOCATION_CONFIG_KEY);
        if (revocationMap == null) {
            tokenMap.put(REVOCATION_CONFIG_KEY, Map.of(MIN_REVOCABLE_EXPIRY_CONFIG_KEY, curMinRevocableExpiry));
            return;
        }
        // This rewrites the value that was just read. A number the YAML parser gave as an Integer,
        // such as 21600, is stored back as the Long 21600.
        revocationMap.put(MIN_REVOCABLE_EXPIRY_CONFIG_KEY, curMinRevocableExpiry);
    }

    private static long getMinRevocableExpiryValueOrOldDefault(Map accessConfigurationMap) {
        // The stored value must parse as a number; a String throws ClassCastException. An
        // existing value, including -1 or 0, is kept. Only a missing one becomes -1.
        Number minRevocableMap = null;
        // A non-map value under token or revocation fails this cast with a ClassCastException.
        Map tokenMap = (Map) accessConfigurationMap.get(TOKEN_CONFIG_KEY);
        if (tokenMap != null) {
            Map revocationMap = (Map) tokenMap.get(REVOCATION_CONFIG_KEY);
            if (revocationMap != null) {
                minRevocableMap = (Number) revocationMap.get(MIN_REVOCABLE_EXPIRY_CONFIG_KEY);
            }
        }
        if (minRevocableMap != null) {
            return minRevocableMap.longValue();
        }
        return OLD_MIN_REVOCABLE_EXPIRY_DEFAULT_VALUE;
    }

    private boolean upsertAccessConfigInDb(Connection connection, Map accessConfigurationMap) throws SQLException {
        DbConfig newAccessDbConfig = accessConfigMapToDbConfig(accessConfigurationMap);
        int res = DbMigrationUtils.executeUpdate(connection, "UPDATE" + CONFIGS_TABLE + " SET modified = ?, data = ? " + WHERE_CLAUSE, new Object[]{newAccessDbConfig.getModified(), newAccessDbConfig.getData()});
        // A count of 0 means no 'access' row exists yet, so the same modified time and data are
        // inserted as a new row.
        if (res == 0) {
            log.info("Config field does not exists, creating it.");
            res = DbMigrationUtils.executeUpdate(connection, "INSERT INTO " + CONFIGS_TABLE + " (config_name, modified, data) VALUES (?, ?, ?)", new Object[]{ACCESS_CONFIG_KEY_NAME, newAccessDbConfig.getModified(), newAccessDbConfig.getData()});
        }
        // This covers both paths. The method returns false unless the last statement affected
        // exactly one row.
        if (res != 1) {
            log.error("DB migrating of Access configuration failed, err: Failed to update Access config in db");
            return false;
        }
        return true;
    }

    private DbConfig accessConfigMapToDbConfig(Map accessConfigurationMap) {
        // data holds the whole map as YAML bytes, and modified is the current epoch milliseconds.
        return DbConfig.builder().configName(ACCESS_CONFIG_KEY_NAME).data(yamlUtils.valueToByteArray(accessConfigurationMap)).modified(ClockUtils.epochMillis()).build();
    }

    private Map dbConfigToMap(DbConfig dbConfig) {
        return yamlUtils.readValue(dbConfig.getData(), Map.class);
    }

    private static Map getDefaultAccessConfigMap() {
        AccessConfigurationImpl defaultConfig = new AccessConfigurationImpl(false);
        // The round trip through a YAML string turns the configuration object into nested plain
        // maps with the same keys as the stored YAML, so both paths share the same map handling.
        String defaultConfigString = yamlUtils.valueToString(defaultConfig);
        return yamlUtils.readValue(defaultConfigString, Map.class);
    }
}
