/*
 * Flyway JDBC migration base that adds single-column indexes on user_id and group_id of
 * access_permission_action when an index with the expected name is missing. migrate first collects
 * every index name the JDBC metadata reports for the table. For each column it then builds the
 * name access_perm_act_<column>_idx and runs CREATE INDEX only when that name is absent, so
 * running it again creates nothing new. Subclasses can override the protected steps, including
 * getTableName for the metadata lookup.
 */
package org.jalrenor.access.server.db.migration;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.jdbc.JdbcMigration;

// Abstract class to be used as a template
@Slf4j
public abstract class AbstractV7_78_0_0__AddPermissionActionIndexes implements JdbcMigration {
    protected static final List<String> columnsList = new ArrayList<>(Arrays.asList("user_id", "group_id"));
    protected static final String TABLENAME = "access_permission_action";

    @Override
    public void migrate(Connection connection) throws Exception {
        log.info("Started adding permission action indexes");
        List<String> indexes = fetchIndexes(connection);
        createIndexesIfNotExist(connection, indexes);
        log.info("Done adding permission action indexes");
    }

    protected List<String> fetchIndexes(Connection connection) throws Exception {
        List<String> indexes = new ArrayList<>();
        DatabaseMetaData metaData = connection.getMetaData();
        // fetching table indexes
        try (ResultSet indexResultSet = metaData.getIndexInfo(null, null, getTableName(), false, false)) {
            while (indexResultSet.next()) {
                String indexName = indexResultSet.getString("INDEX_NAME");
                if (indexName != null) {
                    indexes.add(indexName);
                }
            }
        }
        return indexes;
    }

    protected String getTableName() {
        return TABLENAME;
    }

    protected void createIndexesIfNotExist(Connection connection, List<String> indexes) throws SQLException {
        for (String column : columnsList) {
            // For example, user_id gives access_perm_act_user_id_idx.
            String indexName = "access_perm_act_" + column + "_idx";
            if (!isIndexExist(indexName, indexes)) {
                log.info("Creating index {}", indexName);
                DbMigrationUtils.executeUpdate(connection, String.format("CREATE INDEX %s ON %s (%s)", indexName, TABLENAME,
                        column));
            }
        }
    }

    /**
     * Compares case-insensitively, since the metadata may report a name in a different case from
     * the one used when it was created.
     */
    protected boolean isIndexExist(String indexName, List<String> indexes) {
        String searchStringLower = indexName.toLowerCase();
        return indexes.stream()
                .map(String::toLowerCase)
                .anyMatch(s -> s.equals(searchStringLower));
    }
}
