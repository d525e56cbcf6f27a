/*
 * Runs SQL for migration code through the DatabaseHelper interface, over one JDBC connection given
 * at construction and shared by every call. Each query method prepares a statement, binds the
 * arguments through DbMigrationUtils, and then reads one long or returns a live result set.
 * Updates are passed to DbMigrationUtils.
 */
package org.jalrenor.access.server.db.migration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jalrenor.storage.DatabaseHelper;

public class MigrationDatabaseHelper implements DatabaseHelper {

    private final Connection connection;

    MigrationDatabaseHelper(Connection connection) {
        this.connection = connection;
    }

    @Override
    public long executeSelectLong(String query, Object... params) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            DbMigrationUtils.setStatementArguments(statement, params);
            try (ResultSet resultSet = statement.executeQuery()) {
                // Stays -1 when the query returns no row, so callers can't tell an empty result
                // from a stored -1.
                long result = -1;
                if (resultSet != null && resultSet.next()) {
                    result = resultSet.getLong(1);
                }
                return result;
            }
        }
    }

    @Override
    public ResultSet executeSelect(String query, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(query);
        try {
            DbMigrationUtils.setStatementArguments(statement, params);
            // The statement is left open on success because closing it would also close the
            // returned ResultSet; the caller must close both.
            return statement.executeQuery();
        } catch (SQLException | RuntimeException e) {
            try {
                statement.close();
            } catch (SQLException closeError) {
                // A close error is kept as suppressed so the original failure is the one rethrown.
                e.addSuppressed(closeError);
            }
            throw e;
        }
    }

    @Override
    public int executeUpdate(String query, Object... args) throws SQLException {
        return DbMigrationUtils.executeUpdate(connection, query, args);
    }
}
