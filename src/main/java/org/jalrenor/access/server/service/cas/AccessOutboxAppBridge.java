/*
 * Adapts Access's JDBC helper to the outbox library's bridge interfaces. The outer class hands out
 * one database bridge, built in its constructor, and that inner bridge forwards selects, updates,
 * timed updates and batches to the helper. The static mapping turns the storage DbType into the
 * outbox's DatabaseType. The constructor takes an already mapped DatabaseType, which the inner
 * bridge only reports back, so callers convert first.
 */
package org.jalrenor.access.server.service.cas;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.eventing.jfbus.outbox.bridge.DatabaseType;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridge;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxDatabaseBridge;
import org.jalrenor.eventing.jfbus.outbox.bridge.ResultSetExtractor;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.QueryControls;

/**
 * JDBC bridge for the CAS bus outbox, backed by {@link AccessJdbcHelper}.
 */
public class AccessOutboxAppBridge implements OutboxAppBridge {

    /**
     * Map Access's JFrog-commons DbType to the jfbus outbox's bridge-agnostic DatabaseType.
     *
     * A {@code null} or unknown type maps to {@link DatabaseType#GENERIC}.
     */
    static DatabaseType databaseTypeFrom(DbType dbType) {
        // A missing type is treated like an unrecognised one, so this method never returns null.
        if (dbType == null) {
            return DatabaseType.GENERIC;
        }
        return switch (dbType) {
            case POSTGRESQL -> DatabaseType.POSTGRESQL;
            case MYSQL      -> DatabaseType.MYSQL;
            case MARIADB    -> DatabaseType.MARIADB;
            case ORACLE     -> DatabaseType.ORACLE;
            case MSSQL      -> DatabaseType.MSSQL;
            case DERBY      -> DatabaseType.DERBY;
            // Any other DbType constant falls to GENERIC instead of throwing.
            default         -> DatabaseType.GENERIC;
        };
    }

    /**
     * Built once per app bridge, so every getDatabaseBridge call returns the same instance.
     */
    private final OutboxDatabaseBridge databaseBridge;

    public AccessOutboxAppBridge(AccessJdbcHelper jdbcHelper, DatabaseType databaseType) {
        this.databaseBridge = new AccessOutboxDatabaseBridge(jdbcHelper, databaseType);
    }

    @Override
    public OutboxDatabaseBridge getDatabaseBridge() {
        return databaseBridge;
    }

    /** JDBC database bridge for the CAS outbox, backed by Access's AccessJdbcHelper. */
    static final class AccessOutboxDatabaseBridge implements OutboxDatabaseBridge {

        private final AccessJdbcHelper jdbcHelper;
        private final DatabaseType databaseType;

        AccessOutboxDatabaseBridge(AccessJdbcHelper jdbcHelper, DatabaseType databaseType) {
            this.jdbcHelper = jdbcHelper;
            this.databaseType = databaseType;
        }

        @Override
        public <T> T executeSelect(ResultSetExtractor<T> extractor, String sql, Object... params) throws SQLException {
            // The result set is closed as soon as extract returns, so the extractor must read all
            // it needs before returning and must not keep rs.
            try (ResultSet rs = jdbcHelper.executeSelect(sql, params)) {
                return extractor.extract(rs);
            }
        }

        @Override
        public int executeUpdate(String sql, Object... params) throws SQLException {
            return jdbcHelper.executeUpdate(sql, params);
        }

        @Override
        public int executeUpdateWithTimeout(int timeoutSec, String sql, Object... params) throws SQLException {
            // Only the per-query timeout, in seconds, sets this apart from executeUpdate.
            QueryControls controls = QueryControls.builder().queryTimeout(timeoutSec).build();
            return jdbcHelper.getJdbcHelper().executeUpdate(controls, sql, params);
        }

        @Override
        public void executeBatch(String sql, List<Object[]> batchParams) throws SQLException {
            // Each Object[] in batchParams binds one execution of the same SQL.
            jdbcHelper.getJdbcHelper().executeBulkUpdate(sql, batchParams);
        }

        @Override
        public DatabaseType getDatabaseType() {
            return databaseType;
        }
    }
}
