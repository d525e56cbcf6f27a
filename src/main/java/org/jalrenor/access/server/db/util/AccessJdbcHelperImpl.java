/*
 * Spring service that builds a TimeoutJdbcHelper over the configured data source, runs the
 * database schema migrations while it is being constructed, and then hands each select or update
 * to that helper. The constructor reads the query timeout and the migration parallelism from the
 * system configuration, builds the helper and only then calls init. init asks MigrationUtil to
 * initialise the schemas, unless multi-tenant mode is on and there are no tenants yet. On
 * container shutdown the helper is destroyed.
 */
package org.jalrenor.access.server.db.util;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;

import jakarta.annotation.PreDestroy;
import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.db.dao.dbtype.DbSpecificHelper;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.util.migration.MigrationConfiguration;
import org.jalrenor.storage.util.migration.MigrationUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class AccessJdbcHelperImpl implements AccessJdbcHelper {

    private static final Logger log = LoggerFactory.getLogger(AccessJdbcHelperImpl.class);
    /**
     * Used when access.database.timeoutSecs is absent from the system configuration; 600 seconds
     * is ten minutes.
     */
    private static final int DEFAULT_TIMEOUT_SECS = 600;
    /**
     * Used when access.database.maxParallelMigrations is absent; it is passed to the migration
     * configuration as the number of parallel migrations.
     */
    private final static int DEFAULT_MAX_PARALLEL_MIGRATIONS = 10;

    private final int maxParallelMigrations;
    private final AccessHome accessHome;
    private final DbProperties dbProperties;
    private final TimeoutJdbcHelper jdbcHelper;
    private final MigrationUtil migrationUtil;
    private final MultiTenantService multiTenantService;
    private final DbSpecificHelper dbSpecificHelper;

    @Autowired
    public AccessJdbcHelperImpl(DbProperties dbProperties, @Qualifier("dataSource") JFrogDataSource dataSource,
                                AccessHome accessHome, MigrationUtil migrationUtil,
                                MultiTenantService multiTenantService, DbSpecificHelper dbSpecificHelper) {

        // The helper is built here with this timeout, so every query made through this class gets
        // it unless a caller supplies its own non-zero timeout.
        int queryTimeoutSeconds = accessHome.getSysConf().getInt("access.database.timeoutSecs", DEFAULT_TIMEOUT_SECS);
        jdbcHelper = new TimeoutJdbcHelper(dataSource, queryTimeoutSeconds);
        this.dbProperties = dbProperties;
        this.accessHome = accessHome;
        maxParallelMigrations = accessHome.getSysConf().getInt("access.database.maxParallelMigrations",
                DEFAULT_MAX_PARALLEL_MIGRATIONS);
        this.migrationUtil = migrationUtil;
        this.multiTenantService = multiTenantService;
        this.dbSpecificHelper = dbSpecificHelper;
        // Must stay the last step, because init reads maxParallelMigrations, migrationUtil and
        // multiTenantService; called earlier, it would see 0 and nulls.
        init();
    }

    public void init() {
        try {
            // In multi-tenant mode with an empty tenant list, schema setup is skipped entirely and
            // the constructor returns normally.
            if (multiTenantService.isEnabled() && multiTenantService.getAllTenantIds().isEmpty()) {
                return;
            }
            MigrationConfiguration migrationConfiguration = MigrationConfiguration.builder()
                    .numberOfParallelMigrations(maxParallelMigrations)
                    .dbPermissionCheckRequired(isDbPermissionCheckRequired())
                    .tableNameToCheckBeforeDbInit("access_tokens")
                    .build();
            migrationUtil.initSchemas(migrationConfiguration);
        } catch (RuntimeException e) {
            log.error("Could not initialize database: ", e);
            // Rethrown after logging, so building this bean fails instead of going on with an
            // uninitialised schema.
            throw e;
        }
    }

    /**
     * The marker file is a one-shot switch: when it exists it is deleted and the privilege check
     * is skipped for this start only. deleteQuietly ignores delete failures, so a file that cannot
     * be removed skips the check again on the next start.
     */
    private boolean isDbPermissionCheckRequired() {
        File skipVerifyPrivilegesMarkerFile = accessHome.getSkipVerifyPrivilegesMarkerFile();
        if (skipVerifyPrivilegesMarkerFile != null) {
            FileUtils.deleteQuietly(skipVerifyPrivilegesMarkerFile);
            return false;
        }
        return true;
    }

    @Override
    public ResultSet executeSelect(String query, Object... params) throws SQLException {
        return jdbcHelper.executeSelect(query, params);
    }

    @Override
    public int executeUpdate(String query, Object... params) throws SQLException {
        return jdbcHelper.executeUpdate(query, params);
    }

    @Override
    public DataSource getDataSource() {
        return jdbcHelper.getDataSource();
    }

    @Override
    public DbType getDbType() {
        return dbProperties.getDbType();
    }

    @Override
    public TimeoutJdbcHelper getJdbcHelper() {
        return jdbcHelper;
    }

    @Override
    public DbSpecificHelper getDbSpecificHelper() {
        return dbSpecificHelper;
    }

    /**
     * Run by the container on shutdown to release the helper's resources.
     */
    @PreDestroy
    private void destroy() {
        this.jdbcHelper.destroy();
    }
}
