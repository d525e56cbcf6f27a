package org.jalrenor.access.server.db.util;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.jalrenor.access.server.db.dao.dbtype.DbSpecificHelper;
import org.jalrenor.storage.DbType;

/**
 * Database access for the Access server: parameterized select and update calls, plus the data
 * source, database type and the timeout-aware helper behind them.
 */
public interface AccessJdbcHelper {

    /**
     * Execute a select query
     *
     * @param query  Query string
     * @param params Parameters to bind to the query
     * @return A JDBC result set based on the query
     * @throws SQLException If there is an issue preparing or executing the query
     */
    ResultSet executeSelect(String query, Object... params) throws SQLException;

    /**
     * Execute an update (insert, remove or modify) query
     *
     * @param query  Query string
     * @param params Parameters to bind to the query
     * @return The number of rows affected by the query
     * @throws SQLException If there is an issue preparing or executing the query
     */
    int executeUpdate(String query, Object... params) throws SQLException;

    DataSource getDataSource();

    DbType getDbType();

    /**
     * Exposes the helper itself so callers can pass their own QueryControls.
     */
    TimeoutJdbcHelper getJdbcHelper();

    /**
     * Builds the statements that bind many values at once.
     */
    DbSpecificHelper getDbSpecificHelper();
}
