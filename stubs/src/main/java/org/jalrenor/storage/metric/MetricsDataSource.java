// Stand-in for the maker's JDBC library (org.jalrenor.storage.metric): a data source wrapper that times the
// statements run through it.
package org.jalrenor.storage.metric;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.jalrenor.storage.JFrogDataSource;

/**
 * Records, per SQL text, how often prepared statements ran and how long they took.
 */
public class MetricsDataSource extends JFrogDataSource {
    private final JFrogDataSource target;
    private final DatabaseMetrics metrics;

    public MetricsDataSource(JFrogDataSource target, int topQueries) {
        this.target = target;
        this.metrics = new DatabaseMetrics(topQueries);
    }

    public DatabaseMetrics getMetrics() {
        return metrics;
    }

    @Override
    protected DataSource delegate() {
        return target;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return timed(target.getConnection());
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return timed(target.getConnection(username, password));
    }

    @Override
    public void close() throws java.io.IOException {
        target.close();
    }

    private Connection timed(Connection connection) {
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> {
                    Object result = invoke(connection, method, args);
                    if ("prepareStatement".equals(method.getName()) && result instanceof PreparedStatement statement) {
                        return timed(statement, (String) args[0]);
                    }
                    return result;
                });
    }

    private PreparedStatement timed(PreparedStatement statement, String sql) {
        return (PreparedStatement) Proxy.newProxyInstance(PreparedStatement.class.getClassLoader(),
                new Class<?>[]{PreparedStatement.class}, (proxy, method, args) -> {
                    if (!method.getName().startsWith("execute")) {
                        return invoke(statement, method, args);
                    }
                    long start = System.nanoTime();
                    try {
                        return invoke(statement, method, args);
                    } finally {
                        metrics.record(sql, (System.nanoTime() - start) / 1_000_000);
                    }
                });
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
