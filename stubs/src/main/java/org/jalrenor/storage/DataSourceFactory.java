// Stand-in for the maker's JDBC library (org.jalrenor.storage): builds the server's connection pools.
package org.jalrenor.storage;

import com.zaxxer.hikari.HikariConfig;

import org.jalrenor.storage.metric.MetricsDataSource;

/**
 * Builds HikariCP pools from DbProperties. The main pool is wrapped in a MetricsDataSource that
 * keeps the slowest queries; the unique-ids pool is small and auto-commits, so that a reserved id
 * range is committed at once, whatever transaction the caller is in.
 */
public class DataSourceFactory {
    private static final int TOP_QUERIES = 10;
    private static final int UNIQUE_IDS_POOL_SIZE = 5;

    public JFrogDataSource createDataSource(DbProperties dbProperties) {
        HikariConfig config = baseConfig(dbProperties, "access-pool");
        config.setMaximumPoolSize(dbProperties.getMaxActiveConnections());
        config.setMinimumIdle(Math.min(dbProperties.getMaxIdleConnections(), dbProperties.getMaxActiveConnections()));
        return new MetricsDataSource(new HikariJDBCDataSource(config), TOP_QUERIES);
    }

    public JFrogDataSource createUniqueIdsDataSource(DbProperties dbProperties) {
        HikariConfig config = baseConfig(dbProperties, "access-unique-ids-pool");
        config.setMaximumPoolSize(UNIQUE_IDS_POOL_SIZE);
        config.setMinimumIdle(1);
        return new HikariJDBCDataSource(config);
    }

    private HikariConfig baseConfig(DbProperties dbProperties, String poolName) {
        HikariConfig config = new HikariConfig();
        config.setPoolName(poolName);
        config.setJdbcUrl(dbProperties.getConnectionUrl());
        config.setDriverClassName(dbProperties.getDriverClass());
        config.setUsername(dbProperties.getUsername());
        config.setPassword(dbProperties.getPassword());
        config.setAutoCommit(true);
        return config;
    }
}
