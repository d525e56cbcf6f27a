/*
 * Extends the storage JdbcHelper so that every select and update carries a query timeout. The
 * overloads without QueryControls build controls that hold only the default timeout and pass them
 * straight to the base class. The overloads that take QueryControls are rebuilt through
 * buildFromQueryControls, which fills in the default when the caller's query timeout is 0.
 */
package org.jalrenor.access.server.db.util;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.annotation.Nonnull;

import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.JdbcHelper;
import org.jalrenor.storage.QueryControls;

public class TimeoutJdbcHelper extends JdbcHelper {

    /**
     * Default query timeout in seconds, fixed at construction.
     */
    private final int timeout;

    public TimeoutJdbcHelper(JFrogDataSource dataSource, int timeout) {
        super(dataSource);
        this.timeout = timeout;
    }

    /**
     * Execute a select query
     *
     * @param query  the SQL query string
     * @param params the parameters to the query to bind
     * @return a JDBC result set based on the query
     * @throws SQLException If there is an issue preparing or executing the query
     */
    @Nonnull
    public ResultSet executeSelect(String query, Object... params) throws SQLException {
        QueryControls queryControls = QueryControls.builder()
            .queryTimeout(timeout)
            .build();

        // Goes straight to the base class, because these controls already hold the default timeout
        // and need no rebuilding.
        return super.executeSelect(queryControls, query, params);
    }

    @Nonnull
    @Override
    public ResultSet executeSelect(QueryControls queryControls, String query, Object... params) throws SQLException {
        QueryControls newQueryControls = buildFromQueryControls(queryControls);
        return super.executeSelect(newQueryControls, query, params);
    }

    public int executeUpdate(String query, Object... params) throws SQLException {
        QueryControls queryControls = QueryControls.builder()
            .queryTimeout(timeout)
            .build();

        return super.executeUpdate(queryControls, query, params);
    }

    @Override
    public int executeUpdate(QueryControls queryControls, String query, Object... params) throws SQLException {
        QueryControls newQueryControls = buildFromQueryControls(queryControls);
        return super.executeUpdate(newQueryControls, query, params);
    }

    /**
     * Copies only the dirty-read flag, the query timeout and the network timeout; any other
     * setting on the given controls is dropped. With timeout 600, a caller timeout of 0 becomes
     * 600, and a caller timeout of 30 stays 30.
     */
    private QueryControls buildFromQueryControls(QueryControls queryControls) {
        return QueryControls.builder()
            .allowDirtyReads(queryControls.isAllowDirtyReads())
            .queryTimeout(queryControls.getQueryTimeout() == 0 ? timeout : queryControls.getQueryTimeout())
            .networkTimeout(queryControls.getNetworkTimeout())
            .build();
    }
}
