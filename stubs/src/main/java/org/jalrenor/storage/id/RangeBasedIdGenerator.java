// Stand-in for the maker's JDBC library (org.jalrenor.storage.id): unique ids handed out from ranges
// reserved in a database table.
package org.jalrenor.storage.id;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.jalrenor.storage.DatabaseHelper;

/**
 * Ids of one index type come from a table of (index_type, current_id) rows, where current_id is
 * the last id reserved. A generator reserves the next "step" ids at a time by moving current_id
 * forward with a compare-and-set update, retrying when another generator got there first, so
 * several servers sharing the table never hand out the same id.
 */
public class RangeBasedIdGenerator implements IdGenerator {
    private final DatabaseHelper db;
    private final long step;
    private final String table;
    private final String indexType;
    private final int maxRetries;
    private long next = 1;
    private long last = 0;
    private boolean initialized;

    public RangeBasedIdGenerator(DatabaseHelper db, long step, String table, String indexType, int maxRetries) {
        if (step < 1 || maxRetries < 1) {
            throw new IllegalArgumentException("Step and retries must be positive");
        }
        this.db = db;
        this.step = step;
        this.table = table;
        this.indexType = indexType;
        this.maxRetries = maxRetries;
    }

    /**
     * Each statement runs on its own connection from the data source.
     */
    public RangeBasedIdGenerator(DataSource dataSource, long step, String table, String indexType, int maxRetries) {
        this(new DataSourceDatabaseHelper(dataSource), step, table, indexType, maxRetries);
    }

    @Override
    public synchronized void initialize() throws SQLException {
        if (currentId() < 0) {
            try {
                db.executeUpdate("INSERT INTO " + table + " (index_type, current_id) VALUES (?, ?)", indexType, 0L);
            } catch (SQLException e) {
                // Another generator may have inserted the row meanwhile.
                if (currentId() < 0) {
                    throw e;
                }
            }
        }
        initialized = true;
    }

    @Override
    public synchronized long nextId() {
        if (next > last) {
            reserveRange();
        }
        return next++;
    }

    private void reserveRange() {
        try {
            if (!initialized) {
                initialize();
            }
            for (int attempt = 0; attempt < maxRetries; attempt++) {
                long current = currentId();
                int updated = db.executeUpdate("UPDATE " + table + " SET current_id = ? WHERE index_type = ? AND current_id = ?",
                        current + step, indexType, current);
                if (updated == 1) {
                    next = current + 1;
                    last = current + step;
                    return;
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not reserve ids of type '" + indexType + "'", e);
        }
        throw new IllegalStateException("Could not reserve ids of type '" + indexType + "' after " + maxRetries + " attempts");
    }

    private long currentId() throws SQLException {
        return db.executeSelectLong("SELECT current_id FROM " + table + " WHERE index_type = ?", indexType);
    }

    private static final class DataSourceDatabaseHelper implements DatabaseHelper {
        private final DataSource dataSource;

        private DataSourceDatabaseHelper(DataSource dataSource) {
            this.dataSource = dataSource;
        }

        @Override
        public long executeSelectLong(String query, Object... params) throws SQLException {
            try (Connection connection = dataSource.getConnection();
                 PreparedStatement statement = prepare(connection, query, params);
                 ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getLong(1) : -1;
            }
        }

        /**
         * The rows are copied, so the connection is handed back before the result set is returned.
         */
        @Override
        public ResultSet executeSelect(String query, Object... params) throws SQLException {
            try (Connection connection = dataSource.getConnection();
                 PreparedStatement statement = prepare(connection, query, params);
                 ResultSet resultSet = statement.executeQuery()) {
                CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
                rows.populate(resultSet);
                return rows;
            }
        }

        @Override
        public int executeUpdate(String query, Object... params) throws SQLException {
            try (Connection connection = dataSource.getConnection();
                 PreparedStatement statement = prepare(connection, query, params)) {
                int updated = statement.executeUpdate();
                if (!connection.getAutoCommit()) {
                    connection.commit();
                }
                return updated;
            }
        }

        private static PreparedStatement prepare(Connection connection, String query, Object... params) throws SQLException {
            PreparedStatement statement = connection.prepareStatement(query);
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            return statement;
        }
    }
}
