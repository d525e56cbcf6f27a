/*
 * Builds the Flyway engine that migrates the Access schema. createFlyway connects Flyway using the
 * system configuration's connection details, after appending driver options to the JDBC URL. It
 * then points Flyway at the per-database migration scripts and Java migration classes and records
 * history in access_schema_version. On a clean install, or when version 1.1 is already in that
 * history, the init scripts folder is put in front of the locations. Schema clean is disabled and
 * baselineOnMigrate is on.
 */
package org.jalrenor.access.server.db.spring;

import java.io.File;
import java.util.Arrays;
import java.util.Objects;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.MigrationVersion;
import org.jalrenor.access.server.config.AccessSystemConfigurationImpl;
import org.jalrenor.access.server.db.service.DbConnectionDetails;
import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.util.DbUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;

/**
 * Configures and creates the Flyway schema migration engine.
 *
 */
@Configuration
public class AccessFlywayConfiguration {
    private static final Logger log = LoggerFactory.getLogger(AccessFlywayConfiguration.class);

    private final DbProperties dbProperties;
    private final AccessSystemConfigurationImpl accessSystemConfiguration;

    @Autowired
    public AccessFlywayConfiguration(DbProperties dbProperties,
                                     AccessSystemConfigurationImpl accessSystemConfiguration) {
        this.dbProperties = dbProperties;
        this.accessSystemConfiguration = accessSystemConfiguration;
    }

    public Flyway createFlyway() {
        Flyway flyway = new Flyway();
        // Must run before addInitLocation, which calls flyway.info() and so needs a working
        // connection.
        setFlywayDataSource(flyway);
        // Migrations are not applied out of order unless the flyway.outOfOrder DB property enables
        // it.
        flyway.setOutOfOrder(dbProperties.getBooleanProperty("flyway.outOfOrder", false));

        String dbTypeName = DbUtils.getDbTypeNameForSqlResources(dbProperties.getDbType());
        setLocations(flyway, dbTypeName);
        // Set before addInitLocation so that the history lookup in flyway.info() reads this table
        // rather than Flyway's default one.
        flyway.setTable("access_schema_version");
        addInitLocation(flyway, dbTypeName);
        flyway.setCleanDisabled(true);

        /* With baselineOnMigrate, Flyway assumes an existing database without a schema history
         * table is at a baseline and won't try to run the init scripts on it.
         */
        flyway.setBaselineOnMigrate(true);

        return flyway;
    }

    private void setLocations(Flyway flyway, String dbTypeName) {
        String migrationScriptsPath = getMigrationScriptsPath(dbTypeName);
        log.debug("DB type is {}, Flyway migration scripts path is {}", dbTypeName, migrationScriptsPath);

        String migrationClassesPath = getMigrationClassesPath(dbTypeName);
        log.debug("DB type is {}, Flyway migration classes path is {}", dbTypeName, migrationClassesPath);

        flyway.setLocations(migrationScriptsPath, migrationClassesPath);
    }

    private void addInitLocation(Flyway flyway, String dbTypeName) {
        if (shouldAddInitMigration(flyway)) {
            String initScriptsPath = new File("classpath:db/" + dbTypeName + "/init").getPath();
            // Replaces the locations set by setLocations and repeats both of them after the init
            // folder.
            flyway.setLocations(
                    initScriptsPath,
                    getMigrationScriptsPath(dbTypeName),
                    getMigrationClassesPath(dbTypeName)
            );
        } else {
            log.debug("Found existing installation, ignoring init script");
        }
    }

    private String getMigrationClassesPath(String dbTypeName) {
        return new File("classpath:org/jalrenor/access/server/db/migration/" + dbTypeName).getPath();
    }

    private String getMigrationScriptsPath(String dbTypeName) {
        return new File("classpath:db/" + dbTypeName + "/migration").getPath();
    }

    private boolean shouldAddInitMigration(Flyway flyway) {
        // current() is null when the history holds no applied migration, and that case is treated
        // as a clean install.
        boolean isCleanInstall = flyway.info().current() == null;
        if (isCleanInstall) {
            log.info("Clean install found, running init migration script");
        }

        // Existing installs whose history already contains version 1.1 also keep the init
        // location.
        return isCleanInstall || isAlreadyAppliedInitMigration(flyway);
    }

    private boolean isAlreadyAppliedInitMigration(Flyway flyway) {
        // Migrations without a version, such as repeatable ones, are filtered out before the
        // comparison with 1.1.
        return Arrays.stream(flyway.info()
                .applied())
                .map(MigrationInfo::getVersion)
                .filter(Objects::nonNull)
                .anyMatch((migrationVersion) -> MigrationVersion.fromVersion("1.1").equals(migrationVersion));
    }

    /**
     * @param flyway - set flyway data source
     */
    protected void setFlywayDataSource(Flyway flyway) {
        // Protected, so a subclass can supply its own connection.
        DbConnectionDetails dbConnectionDetails = accessSystemConfiguration.getDbConnectionDetails();
        String tenantConnectionUrl = getConnectionUrl(dbConnectionDetails);
        flyway.setDataSource(tenantConnectionUrl, dbConnectionDetails.getUsername(), dbConnectionDetails.getPassword());
    }

    /**
     * Get connection Url with custom parameters
     * @param dbConnectionDetails - the db connection details
     * @return connection url
     */
    protected String getConnectionUrl(DbConnectionDetails dbConnectionDetails) {
        // Example for PostgreSQL with the caching flag set and no query string: the URL gains
        // ?preparedStatementCacheQueries=0 and then &autosave=conservative.
        String tenantConnectionUrl = dbConnectionDetails.getUrl();
        //disable prepared statement query caching
        if (dbConnectionDetails.isCachePreparedStatementQueries()) {
            tenantConnectionUrl = getConnectionUrlWithQuery(dbConnectionDetails.getUrl(), "preparedStatementCacheQueries=0");
        }

        //postgres: add autosave=conservative unless autosave is already set
        if (shouldAddAutosaveProperty(tenantConnectionUrl)) {
            tenantConnectionUrl = getConnectionUrlWithQuery(tenantConnectionUrl, "autosave=conservative");
        }
        //mariadb: Flyway 5 knows the MariaDB server only as MySQL; the MariaDB driver (3.x) reports its own
        //product name unless told to report MySQL metadata
        if (dbProperties.getDbType() == DbType.MARIADB && !tenantConnectionUrl.contains("useMysqlMetadata")) {
            tenantConnectionUrl = getConnectionUrlWithQuery(tenantConnectionUrl, "useMysqlMetadata=true");
        }
        return tenantConnectionUrl;
    }

    protected String getConnectionUrlWithQuery(String connectionUrl, String queryToAdd) {
        // Starts a query string with ? when the URL has none yet; otherwise it appends with &.
        return String.format("%s%s%s", connectionUrl, connectionUrl.contains("?") ? "&" : "?", queryToAdd);
    }

    private boolean shouldAddAutosaveProperty(String connectionUrl) {
        // Conservative autosave can be turned off with the flyway.conservativeAutosave property,
        // which defaults to true.
        return dbProperties.getDbType().equals(DbType.POSTGRESQL)
            && dbProperties.getBooleanProperty("flyway.conservativeAutosave", true) && isAutosaveMissing(connectionUrl);
    }

    private boolean isAutosaveMissing(String connectionUrl) {
        // These are plain substring checks: any autosave text counts as already set, and a setting
        // without the word conservative is kept as is but logged.
        if (connectionUrl.contains("autosave")){
            if (!connectionUrl.contains("conservative")){
                log.warn("DB property autosave was not set as conservative");
            }
            return false;
        }
        return true;
    }

}
