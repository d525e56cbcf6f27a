// Stand-in for the maker's JDBC library (org.jalrenor.storage.multitenant): connection pool figures.
package org.jalrenor.storage.multitenant;

import com.zaxxer.hikari.HikariPoolMXBean;

import java.sql.SQLException;
import java.util.Optional;

import org.jalrenor.storage.HikariJDBCDataSource;
import org.jalrenor.storage.JFrogDataSource;

public final class DataSourceMetricUtils {
    private DataSourceMetricUtils() {
    }

    public record DataSourcePoolMetrics(int activeConnection, int idleConnection, int awaitingConnection,
                                        int totalConnection, int maxPoolSize, int minIdle) {
    }

    /**
     * The pool figures of the HikariCP pool behind a data source, if it has one that is running.
     */
    public static Optional<DataSourcePoolMetrics> poolMetrics(JFrogDataSource dataSource) {
        HikariJDBCDataSource hikari;
        try {
            if (!dataSource.isWrapperFor(HikariJDBCDataSource.class)) {
                return Optional.empty();
            }
            hikari = dataSource.unwrap(HikariJDBCDataSource.class);
        } catch (SQLException e) {
            return Optional.empty();
        }
        HikariPoolMXBean pool = hikari.getHikariPoolMXBean();
        if (pool == null) {
            return Optional.empty();
        }
        return Optional.of(new DataSourcePoolMetrics(pool.getActiveConnections(), pool.getIdleConnections(),
                pool.getThreadsAwaitingConnection(), pool.getTotalConnections(), hikari.getMaximumPoolSize(),
                hikari.getMinimumIdle()));
    }
}
