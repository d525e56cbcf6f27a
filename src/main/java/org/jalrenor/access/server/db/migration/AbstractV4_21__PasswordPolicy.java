/*
 * Gives the stored "access" configuration a password policy of minimum length 8 when it has none.
 * migrate loads the row from access_configs through DbMigrationUtils and does nothing if it is
 * absent. doDbUpdate converts the row into a MutableAccessConfiguration and returns early if a
 * policy is already set. Otherwise it sets the default, converts the configuration back, and
 * overwrites the row's data and modified columns.
 */
package org.jalrenor.access.server.db.migration;

import com.google.common.collect.ImmutableMap;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Optional;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.common.PasswordPolicyType;
import org.jalrenor.access.server.config.mutable.MutableAccessConfiguration;
import org.jalrenor.access.server.db.entity.DbConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adding password policy minimal length to 8 for all upgrades.
 *
 */
public class AbstractV4_21__PasswordPolicy extends BaseJavaMigration {

    private static final Logger log = LoggerFactory.getLogger(AbstractV4_21__PasswordPolicy.class);
    /**
     * A single entry, keyed by the length policy type's key, with the value "8" stored as a
     * string.
     */
    private static final Map<String, String> DEFAULT_PASSWORD_POLICY = ImmutableMap.of(PasswordPolicyType.LENGTH.getKey(), "8");

    public static final String ACCESS_CONFIG_KEY_NAME = "access";
    /**
     * Starts with a space because it is concatenated directly after "FROM" and "UPDATE".
     */
    private static final String CONFIGS_TABLE = " access_configs";
    private static final String WHERE_CLAUSE = " WHERE config_name = '" + ACCESS_CONFIG_KEY_NAME + "'";
    private static final String ACCESS_CONFIG_SELECT =
            "SELECT data, modified FROM" + CONFIGS_TABLE + WHERE_CLAUSE;

    private static final String ERR_UPDATE_FAILED = "Failed to update Access config in db";

    @Override
    public void migrate(Context context) throws Exception {
        log.info("Access config Password policy migration started.");
        Connection connection = context.getConnection();
        Optional<DbConfig> accessConfig = DbMigrationUtils.getConfigFromDB(
                connection,
                ACCESS_CONFIG_SELECT,
                ACCESS_CONFIG_KEY_NAME);
        if (accessConfig.isPresent()) {
            doDbUpdate(connection, accessConfig.get());
        } else {
            log.info("Access configuration not persisted in db, nothing to migrate.");
        }
    }

    private void doDbUpdate(Connection connection, DbConfig accessConfig) throws SQLException {
        log.debug("Verifying the Access config doesn't have password policy setting set");

        MutableAccessConfiguration accessConfiguration = DbMigrationUtils.dbConfigToAccessConfig(accessConfig);
        // An existing policy of any value is kept, so running the migration again writes nothing.
        if (accessConfiguration.getSecurity().isPasswordPolicySet()) {
            log.info("Access configuration for Password policy is already persisted in db, nothing to migrate.");
            return;
        }

        log.debug("No Password policy in the Access config, setting minimal length to 8");
        accessConfiguration.getSecurity().setPasswordPolicy(DEFAULT_PASSWORD_POLICY);

        DbConfig newAccessConfig = DbMigrationUtils.accessConfigToDbConfig(accessConfiguration);
        updateAccessConfigInDb(connection, newAccessConfig);
        log.info("Access config Password policy migration completed.");
    }

    /**
     * The modified value comes from the converted DbConfig, not from the row that was read.
     */
    private void updateAccessConfigInDb(Connection connection, DbConfig newAccessConfig) throws SQLException {
        int res = DbMigrationUtils.executeUpdate(connection,
                "UPDATE" + CONFIGS_TABLE + " SET " +
                        "modified = ?, data = ? " + WHERE_CLAUSE,
                newAccessConfig.getModified(),
                newAccessConfig.getData());

        // A row count other than one is only logged and never thrown, so Flyway still records the
        // migration as successful.
        if (res != 1) {
            log.error(ERR_UPDATE_FAILED);
            log.error("In order to overcome, a Password policy overwriting the new defaults can be set via config " +
                    " file at var/etc/access/access.config.import.yml with password-policy settings + restart.");
        }
    }
}
