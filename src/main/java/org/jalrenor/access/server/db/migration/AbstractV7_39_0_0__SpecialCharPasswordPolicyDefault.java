/*
 * Flyway JDBC migration that, on databases that already have users, rewrites the stored 'access'
 * configuration YAML so its security password-policy holds 'special-char' set to "0". migrate
 * reads the row from access_configs through DbMigrationUtils and parses it into a raw nested Map,
 * or builds one from the default configuration when no row exists. migrateSpecialCharValue and
 * modifyConfigurationMap then set the key, creating any missing 'security' or 'password-policy'
 * level. The result is written back as YAML with an UPDATE that falls back to an INSERT. One
 * static YAML mapper does both the reading and the writing.
 */
package org.jalrenor.access.server.db.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.flywaydb.core.api.migration.jdbc.JdbcMigration;
import org.jalrenor.access.common.PasswordPolicyType;
import org.jalrenor.access.server.config.mapping.AccessConfigurationImpl;
import org.jalrenor.access.server.db.entity.DbConfig;
import org.jalrenor.access.server.model.mapping.jackson.ModelMappingHelper;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.YamlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists the old default ('0') of the password policy 'special-char' key in the stored Access configuration
 * of existing installations. New installations are skipped.
 */

public class AbstractV7_39_0_0__SpecialCharPasswordPolicyDefault implements JdbcMigration {

    private static final Logger log = LoggerFactory.getLogger(AbstractV7_39_0_0__SpecialCharPasswordPolicyDefault.class);

    /**
     * Shared by the static and instance methods, so parsing and serializing use the same mapping
     * settings.
     */
    private static final YamlUtils yamlUtils = new ModelMappingHelper().createYamlMapper();

    /**
     * Stored as a string, like the values in DEFAULT_PASSWORD_POLICY.
     */
    public static final String OLD_SPECIAL_CHAR_VALUE = "0";

    // Keys inside the persisted Access configuration
    public static final String SECURITY_CONFIG_KEY = "security";
    public static final String PASSWORD_POLICY_CONFIG_KEY = "password-policy";
    public static final String SPECIAL_CHAR_CONFIG_KEY = "special-char";

    /**
     * Used only when the stored config has no 'password-policy' map; it seeds a new mutable copy,
     * so the result holds length 8, one uppercase, one lowercase, one digit and special-char "0".
     * Map.of is immutable, so this map itself is never changed.
     */
    public static final Map DEFAULT_PASSWORD_POLICY = Map.of(
            PasswordPolicyType.LENGTH.getKey(), "8",
            PasswordPolicyType.UPPERCASE.getKey(), "1",
            PasswordPolicyType.LOWERCASE.getKey(), "1",
            PasswordPolicyType.DIGIT.getKey(), "1");

    public static final String ACCESS_CONFIG_KEY_NAME = "access";
    /**
     * The leading space lets this be appended directly after "FROM" and "UPDATE" in the built SQL.
     */
    private static final String CONFIGS_TABLE = " access_configs";
    /**
     * The config name is inlined as a quoted literal, so neither the select nor the update binds a
     * parameter for it.
     */
    private static final String WHERE_CLAUSE = " WHERE config_name = '" + ACCESS_CONFIG_KEY_NAME + "'";
    /**
     * getConfigFromDB reads only the first row this returns and takes its data and modified
     * columns.
     */
    private static final String ACCESS_CONFIG_SELECT =
            "SELECT data, modified FROM" + CONFIGS_TABLE + WHERE_CLAUSE;

    @Override
    public void migrate(Connection connection) throws Exception {
        // A database with no users counts as new; if the count query fails, the check reports
        // not-new, so the migration goes ahead.
        if (DbMigrationUtils.isNewInstallation(connection)) {
            log.debug("New installation detected, skipping 'special-char' migration");
            return;
        }
        log.info("Migrating 'special-char' value in the DB to old default ({})", OLD_SPECIAL_CHAR_VALUE);
        Optional<DbConfig> accessConfig = DbMigrationUtils.getConfigFromDB(connection, ACCESS_CONFIG_SELECT,
                ACCESS_CONFIG_KEY_NAME);
        // Stays null when no row exists, which migrateSpecialCharValue treats as a signal to start
        // from the default configuration.
        Map accessConfigurationMap = null;
        if (accessConfig.isPresent()) {
            accessConfigurationMap = dbConfigToMap(accessConfig.get());
        }
        accessConfigurationMap = migrateSpecialCharValue(accessConfigurationMap);
        // A false result is only logged; migrate still returns normally rather than throwing.
        if (upsertAccessConfigInDb(connection, accessConfigurationMap)) {
            log.info("Access config key 'special-char' was migrated in the DB.");
        } else {
            log.info("Access config failed to migrated in the DB. " +
                    "Your 'special-char' key will be set to the new key default value (1)");
        }

    }

    /***
     * Returns a copy of the given Access configuration map (or of the default Access configuration when the
     * given map is null) whose 'password-policy' has 'special-char' set to its old default ("0").
     * @param accessConfigMap - the map represent the access config before migrating,
     *                        or null if no access config was persisted.
     */
    public static Map migrateSpecialCharValue(@Nullable Map accessConfigMap) {
        Map migratedAccessConfig;
        log.debug("Verifying the Access config exists and contains the 'special-char' key");
        if (accessConfigMap == null) {
            log.info("Access configuration not persisted in db, migrating new configuration with old default values.");
            // The default configuration is serialized and parsed back, so it becomes the same kind
            // of nested Map a stored row would give.
            migratedAccessConfig = getDefaultAccessConfigMap();
        } else {
            // Copy so the given top-level map is not modified
            migratedAccessConfig = new HashMap(accessConfigMap);
        }
        log.debug("Setting access configuration version to v1 so it will continue to the access config migration flow");
        // Mutates migratedAccessConfig in place; the top-level copy is shallow, so a 'security'
        // map taken from the caller's map is the same object and is changed too.
        modifyConfigurationMap(migratedAccessConfig);
        log.info("Access 'special-char' config value was changed to the value ({}).", OLD_SPECIAL_CHAR_VALUE);
        return migratedAccessConfig;
    }

    /**
     * Walks security, then password-policy, creating an empty security map or a copy of
     * DEFAULT_PASSWORD_POLICY where a level is missing, then sets special-char. Existing policy
     * keys are kept and an existing special-char is overwritten. A level that holds a non-map
     * value makes the cast throw ClassCastException.
     */
    private static void modifyConfigurationMap(Map accessConfigurationMap) {
        Map securityMap = (Map) accessConfigurationMap.get(SECURITY_CONFIG_KEY);
        if (securityMap == null) {
            securityMap = new HashMap();
        }
        Map policyMap = (Map) securityMap.get(PASSWORD_POLICY_CONFIG_KEY);
        if (policyMap == null) {
            policyMap = new HashMap(DEFAULT_PASSWORD_POLICY);
        }
        policyMap.put(SPECIAL_CHAR_CONFIG_KEY, OLD_SPECIAL_CHAR_VALUE);
        // Putting the maps back matters for levels created just above; for levels that already
        // existed it replaces them with the same object.
        securityMap.put(PASSWORD_POLICY_CONFIG_KEY, policyMap);
        accessConfigurationMap.put(SECURITY_CONFIG_KEY, securityMap);
    }


    /**
     * Tries UPDATE first; zero affected rows means no 'access' row exists, so one is INSERTed.
     * Success means exactly one affected row; for example, an update matching two rows returns 2
     * and gives false.
     */
    private boolean upsertAccessConfigInDb(Connection connection, Map accessConfigurationMap) throws SQLException {
        DbConfig newAccessDbConfig = accessConfigMapToDbConfig(accessConfigurationMap);
        int res = DbMigrationUtils.executeUpdate(
                connection, "UPDATE" + CONFIGS_TABLE + " SET modified = ?, data = ? " + WHERE_CLAUSE,
                newAccessDbConfig.getModified(), newAccessDbConfig.getData()
        );
        if (res == 0) {
            log.info("Config field does not exists, creating it.");
            res = DbMigrationUtils.executeUpdate(connection,
                    "INSERT INTO " + CONFIGS_TABLE + " (config_name, modified, data) VALUES (?, ?, ?)",
                    ACCESS_CONFIG_KEY_NAME, newAccessDbConfig.getModified(), newAccessDbConfig.getData()
            );
        }
        if (res != 1) {
            log.error("DB migrating of Access configuration failed, err: Failed to update Access config in db");
            return false;
        }
        return true;
    }

    /**
     * modified is set to the current epoch millis, so the stored timestamp is the migration time,
     * not the old row's.
     */
    private DbConfig accessConfigMapToDbConfig(Map accessConfigurationMap) {
        return DbConfig.builder()
                .configName(ACCESS_CONFIG_KEY_NAME)
                .data(yamlUtils.valueToByteArray(accessConfigurationMap))
                .modified(ClockUtils.epochMillis())
                .build();
    }

    private Map dbConfigToMap(DbConfig dbConfig) {
        return yamlUtils.readValue(dbConfig.getData(), Map.class);
    }

    /**
     * The false argument is passed as is; the object is then turned into YAML text and read back
     * as a Map.
     */
    private static Map getDefaultAccessConfigMap() {
        AccessConfigurationImpl defaultConfig = new AccessConfigurationImpl(false);
        String defaultConfigString = yamlUtils.valueToString(defaultConfig);
        return yamlUtils.readValue(defaultConfigString, Map.class);
    }
}
