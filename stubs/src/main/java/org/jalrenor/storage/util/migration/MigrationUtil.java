// Stand-in for the maker's JDBC library (org.jalrenor.storage.util.migration): brings the schema of the
// service's database, or of every tenant's database, to the latest version with Flyway.
package org.jalrenor.storage.util.migration;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import org.flywaydb.core.Flyway;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.JFrogDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Flyway instance comes from the supplier each time, inside the tenant's context when
 * multi-tenancy is on, so it connects to the right database.
 */
public class MigrationUtil {
    private static final Logger log = LoggerFactory.getLogger(MigrationUtil.class);
    private static final String INIT_VERSION = "1.1";

    private final MultiTenantConfiguration multiTenantConfiguration;
    private final TenantRegistryService tenantRegistryService;
    private final TenantContextService tenantContextService;
    private final Supplier<Flyway> flywaySupplier;
    private final String serviceName;
    private final JFrogDataSource dataSource;
    private final DbType dbType;

    public MigrationUtil(MultiTenantConfiguration multiTenantConfiguration, TenantRegistryService tenantRegistryService,
            TenantContextService tenantContextService, Supplier<Flyway> flywaySupplier, String serviceName,
            JFrogDataSource dataSource, DbType dbType) {
        this.multiTenantConfiguration = multiTenantConfiguration;
        this.tenantRegistryService = tenantRegistryService;
        this.tenantContextService = tenantContextService;
        this.flywaySupplier = flywaySupplier;
        this.serviceName = serviceName;
        this.dataSource = dataSource;
        this.dbType = dbType;
    }

    public void initSchemas(MigrationConfiguration configuration) {
        if (!multiTenantConfiguration.getEnabled()) {
            migrate(configuration);
            return;
        }
        Collection<String> tenantIds = tenantRegistryService.getTenantIds();
        ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, configuration.getNumberOfParallelMigrations()));
        try {
            List<Future<?>> results = new ArrayList<>();
            for (String tenantId : tenantIds) {
                results.add(executor.submit(() -> migrateTenant(tenantId, configuration)));
            }
            for (Future<?> result : results) {
                result.get();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while migrating the " + serviceName + " schemas", e);
        } catch (ExecutionException e) {
            throw new IllegalStateException("Could not migrate the " + serviceName + " schemas", e.getCause());
        } finally {
            executor.shutdownNow();
        }
    }

    private Void migrateTenant(String tenantId, MigrationConfiguration configuration) throws TenantRegistryException {
        tenantContextService.setTenantContext(tenantRegistryService.getTenantContext(tenantId));
        try {
            migrate(configuration);
            return null;
        } finally {
            tenantContextService.clearTenantContext();
        }
    }

    private void migrate(MigrationConfiguration configuration) {
        try {
            if (configuration.isDbPermissionCheckRequired()) {
                checkPermissions();
            }
            Flyway flyway = flywaySupplier.get();
            String checkTable = configuration.getTableNameToCheckBeforeDbInit();
            if (checkTable != null && flyway.info().current() == null && tableExists(checkTable)) {
                // The schema predates the history table: record the init step as done instead of running it.
                log.info("Found table {} without schema history, baselining {} at {}", checkTable, serviceName, INIT_VERSION);
                flyway.setBaselineVersionAsString(INIT_VERSION);
            }
            int applied = flyway.migrate();
            log.info("Database schema of {} ({}) is up to date, {} migrations applied", serviceName, dbType, applied);
        } catch (SQLException e) {
            throw new IllegalStateException("Could not prepare the " + serviceName + " database", e);
        }
    }

    private void checkPermissions() throws SQLException {
        String table = serviceName + "_permission_check";
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE " + table + " (id INT)");
            statement.execute("DROP TABLE " + table);
        } catch (SQLException e) {
            throw new SQLException("The database user lacks the privileges to create and drop tables", e);
        }
    }

    private boolean tableExists(String table) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            for (String name : List.of(table, table.toUpperCase(Locale.ROOT))) {
                try (ResultSet tables = metaData.getTables(null, null, name, new String[]{"TABLE"})) {
                    if (tables.next()) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
