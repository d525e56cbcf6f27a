// Stand-in for the maker's JDBC library (org.jalrenor.storage): runs parameterized statements on a data
// source, joining the Spring transaction of the calling thread when there is one.
package org.jalrenor.storage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Parameter handling: a Collection parameter stands for its elements, one "?" each; when the query
 * holds a "#", the first "#" is replaced by as many "?" as the collection has elements, e.g.
 * "... user_id in (#)" with [1, 2] gives "... user_id in (?, ?)".
 */
public class JdbcHelper {
    private final JFrogDataSource dataSource;

    public JdbcHelper(JFrogDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public JFrogDataSource getDataSource() {
        return dataSource;
    }

    /**
     * The returned result set holds a connection until it is closed; closing it closes its
     * statement and hands the connection back.
     */
    @Nonnull
    public ResultSet executeSelect(QueryControls queryControls, String query, Object... params) throws SQLException {
        Connection connection = DataSourceUtils.getConnection(dataSource);
        boolean transactional = DataSourceUtils.isConnectionTransactional(connection, dataSource);
        int isolation = connection.getTransactionIsolation();
        boolean dirty = queryControls.isAllowDirtyReads() && !transactional;
        PreparedStatement statement = null;
        try {
            if (dirty) {
                connection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            }
            statement = prepare(connection, queryControls, query, params);
            return closingResultSet(statement.executeQuery(), statement, connection, dirty ? isolation : -1);
        } catch (SQLException | RuntimeException e) {
            release(statement, connection, dirty ? isolation : -1);
            throw e;
        }
    }

    public int executeUpdate(QueryControls queryControls, String query, Object... params) throws SQLException {
        Connection connection = DataSourceUtils.getConnection(dataSource);
        PreparedStatement statement = null;
        try {
            statement = prepare(connection, queryControls, query, params);
            return statement.executeUpdate();
        } finally {
            release(statement, connection, -1);
        }
    }

    /**
     * Runs one statement for every parameter row, as a single JDBC batch.
     */
    public int[] executeBulkUpdate(String query, List<Object[]> batchParams) throws SQLException {
        Connection connection = DataSourceUtils.getConnection(dataSource);
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(query);
            for (Object[] row : batchParams) {
                bind(statement, row);
                statement.addBatch();
            }
            return statement.executeBatch();
        } finally {
            release(statement, connection, -1);
        }
    }

    /**
     * Closes the data source behind this helper.
     */
    public void destroy() {
        try {
            dataSource.close();
        } catch (Exception e) {
            throw new IllegalStateException("Could not close the data source", e);
        }
    }

    private PreparedStatement prepare(Connection connection, QueryControls queryControls, String query,
            Object[] params) throws SQLException {
        List<Object> flat = new ArrayList<>();
        String sql = expand(query, params, flat);
        PreparedStatement statement = connection.prepareStatement(sql);
        if (queryControls.getQueryTimeout() > 0) {
            statement.setQueryTimeout(queryControls.getQueryTimeout());
        }
        bind(statement, flat.toArray());
        return statement;
    }

    static String expand(String query, Object[] params, List<Object> flat) {
        String sql = query;
        for (Object param : params == null ? new Object[0] : params) {
            if (param instanceof Collection<?> collection) {
                if (sql.contains("#")) {
                    sql = sql.replaceFirst("#", String.join(", ", Collections.nCopies(collection.size(), "?")));
                }
                flat.addAll(collection);
            } else {
                flat.add(param);
            }
        }
        return sql;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
    }

    private void release(PreparedStatement statement, Connection connection, int isolationToRestore) throws SQLException {
        try {
            if (statement != null) {
                statement.close();
            }
            if (isolationToRestore >= 0) {
                connection.setTransactionIsolation(isolationToRestore);
            }
        } finally {
            DataSourceUtils.releaseConnection(connection, dataSource);
        }
    }

    private ResultSet closingResultSet(ResultSet resultSet, PreparedStatement statement, Connection connection,
            int isolationToRestore) {
        AtomicBoolean closed = new AtomicBoolean();
        return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[]{ResultSet.class},
                (proxy, method, args) -> {
                    if ("close".equals(method.getName()) && method.getParameterCount() == 0) {
                        if (closed.getAndSet(true)) {
                            return null;
                        }
                        try {
                            resultSet.close();
                        } finally {
                            release(statement, connection, isolationToRestore);
                        }
                        return null;
                    }
                    try {
                        return method.invoke(resultSet, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}
