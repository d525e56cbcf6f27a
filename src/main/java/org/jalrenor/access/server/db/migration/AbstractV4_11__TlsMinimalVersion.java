/*
 * Sets a minimal TLS version in the stored "access" configuration, without any schema change. The
 * config row is loaded with its data and modified columns and converted to a
 * MutableAccessConfiguration. Only if its TLS setting is enabled is the minimal version set to
 * TLS-1.0. It is then converted back and written to the same row. A missing row or a disabled TLS
 * setting leaves the database unchanged.
 */
package org.jalrenor.access.server.db.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

import org.flywaydb.core.api.migration.jdbc.JdbcMigration;
import org.jalrenor.access.server.config.mutable.MutableAccessConfiguration;
import org.jalrenor.access.server.db.entity.DbConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Set a default minimal tls version in data base for existed access TLS security configurations.
 * No table schema changes in this migration.
 */
public class AbstractV4_11__TlsMinimalVersion implements JdbcMigration {

    private static final Logger log = LoggerFactory.getLogger(AbstractV4_11__TlsMinimalVersion.class);

    public static final String MINIMAL_ALLOWED_TLS_VERSION = "TLS-1.0";
    public static final String ACCESS_CONFIG_KEY_NAME = "access";

    /**
     * The leading spaces matter because the parts are joined directly, giving "SELECT data,
     * modified FROM access_configs WHERE config_name = 'access'".
     */
    private static final String CONFIGS_TABLE = " access_configs";
    private static final String WHERE_CLAUSE = " WHERE config_name = '" + ACCESS_CONFIG_KEY_NAME + "'";
    private static final String ACCESS_CONFIG_SELECT =
            "SELECT data, modified" +
                    " FROM" + CONFIGS_TABLE +
                    WHERE_CLAUSE;


    private static final String ERR_UPDATE_FAILED = "Failed to update Access config in db";


    @Override
    public void migrate(Connection connection) throws Exception {
        log.info("TLS minimal allowed version migration started.");

        // Empty when no row with config_name 'access' exists, which the else branch treats as
        // nothing to migrate.
        Optional<DbConfig> accessConfig = DbMigrationUtils.getConfigFromDB(connection, ACCESS_CONFIG_SELECT, ACCESS_CONFIG_KEY_NAME);
        if (accessConfig.isPresent()) {
            doDbUpdate(connection, accessConfig.get());
        } else {
            log.info("Access configuration not persisted in db, nothing to migrate.");
        }
    }

    private void doDbUpdate(Connection connection, DbConfig accessConfig) throws SQLException {
        log.debug("Verifying the Access config has a TLS setting set");
        MutableAccessConfiguration accessConfiguration = DbMigrationUtils.dbConfigToAccessConfig(accessConfig);
        if (!accessConfiguration.getSecurity().getTls()) {
            log.info("Access configuration for TLS not persisted in db, nothing to migrate.");
            return;
        }
        log.debug("Found TLS settings in the Access config, setting minimal version to 1.0");
        accessConfiguration.getSecurity().setTlsMinimalVersion(MINIMAL_ALLOWED_TLS_VERSION);

        // The data and modified values written back come from this conversion of the edited
        // configuration.
        DbConfig newAccessConfig = DbMigrationUtils.accessConfigToDbConfig(accessConfiguration);
        updateAccessConfigInDb(connection, newAccessConfig);
        log.info("Access config TLS minimal version migration completed.");
    }

    private void updateAccessConfigInDb(Connection connection, DbConfig newAccessConfig) throws SQLException {
        // WHERE_CLAUSE is reused so the update hits the same row that was read; the parameters
        // follow the SET order, modified then data.
        int res = DbMigrationUtils.executeUpdate(connection,
                "UPDATE access_configs"
                        + " SET modified = ?, data = ? "
                        + WHERE_CLAUSE,
                newAccessConfig.getModified(), newAccessConfig.getData()
        );

        // An update count other than 1 only logs errors; the migration still returns normally and
        // is not treated as failed.
        if (res != 1) {
            log.error(ERR_UPDATE_FAILED);
            log.error("This should not impact normal behavior as TLS minimal version can always be set via config " +
                    " file at var/etc/access/access.config.import.yml with tls-minimal-version settings" +
                    " + restart.");
        }
    }
}
