/*
 * Flyway migration that removes rows from access_permission_names_mapper that match the orphan
 * predicate. migrate counts them first and returns early when there are none, logs a bounded
 * sample, deletes them with one statement and then counts again, warning if any remain. The count,
 * sample and delete queries all embed the same ORPHAN_PREDICATE, so they agree on which rows are
 * orphans.
 */
package org.jalrenor.access.server.db.migration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

/**
 * Cleanup of orphan rows in {@code access_permission_names_mapper}.
 * <p>
 * A row is orphan when no permission named {@code name_v2} has an actions or targets row
 * of resource type {@code resource_type_v2}.
 */
@Slf4j
public abstract class AbstractV7_1185_0_0__CleanOrphanPermissionNameMapperRows extends BaseJavaMigration {

    /**
     * Correlated on the outer access_permission_names_mapper row. For example, a row (name_v2=X,
     * resource_type_v2=repo) survives if permission X has an action or target row of type repo. It
     * is an orphan if X has only rows of other types or if no permission X exists. The trailing
     * space lets ORDER BY be appended directly.
     */
    private static final String ORPHAN_PREDICATE =
            "NOT EXISTS ("
                    + "     SELECT 1"
                    + "     FROM access_permissions_v2 p"
                    + "     WHERE p.name = access_permission_names_mapper.name_v2"
                    + "       AND ("
                    + "           EXISTS ("
                    + "               SELECT 1"
                    + "               FROM access_permissions_actions_v2 a"
                    + "               WHERE a.perm_id = p.perm_id"
                    + "                 AND a.resource_type = access_permission_names_mapper.resource_type_v2"
                    + "           )"
                    + "           OR EXISTS ("
                    + "               SELECT 1"
                    + "               FROM access_permissions_targets_v2 t"
                    + "               WHERE t.perm_id = p.perm_id"
                    + "                 AND t.resource_type = access_permission_names_mapper.resource_type_v2"
                    + "           )"
                    + "       )"
                    + " ) ";

    private static final String COUNT_ORPHANS_SQL =
            "SELECT COUNT(*) FROM access_permission_names_mapper WHERE " + ORPHAN_PREDICATE;

    private static final String SAMPLE_ORPHANS_SQL =
            "SELECT name_v2, resource_type_v2, name_identifier_v1 FROM access_permission_names_mapper WHERE "
                    + ORPHAN_PREDICATE
                    + "ORDER BY name_v2, resource_type_v2";

    private static final String DELETE_ORPHANS_SQL =
            "DELETE FROM access_permission_names_mapper WHERE " + ORPHAN_PREDICATE;

    /**
     * Maximum number of orphan rows included in the diagnostic log sample.
     */
    private static final int SAMPLE_LOG_LIMIT = 10;

    @Override
    public void migrate(Context context) throws Exception {
        Connection connection = context.getConnection();

        // Counting first lets the sample and delete queries be skipped entirely when nothing
        // matches.
        long orphanCount = countOrphans(connection);
        if (orphanCount == 0) {
            log.info("No orphan rows found in access_permission_names_mapper; nothing to clean");
            return;
        }

        logOrphanSample(connection, orphanCount);

        int deleted = deleteOrphans(connection);
        // The affected-row count is logged as reported; the re-count below verifies the cleanup.
        log.info("Deleted {} orphan row(s) from access_permission_names_mapper (pre-count={}, post-delete-affected={})",
                deleted, orphanCount, deleted);

        // A second count checks the outcome independently of the affected-row count the driver
        // reported.
        long remaining = countOrphans(connection);
        if (remaining != 0) {
            log.warn("{} orphan row(s) still present in access_permission_names_mapper after cleanup; " +
                    "investigate the dialect-specific DELETE behavior", remaining);
        }
    }

    private long countOrphans(Connection connection) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement(COUNT_ORPHANS_SQL);
             ResultSet rs = stmt.executeQuery()) {
            // The zero fallback covers a result set that returns no row.
            return rs.next() ? rs.getLong(1) : 0;
        }
    }

    private void logOrphanSample(Connection connection, long orphanCount) throws SQLException {
        List<String> sample = new ArrayList<>();
        try (PreparedStatement stmt = connection.prepareStatement(SAMPLE_ORPHANS_SQL)) {
            // setMaxRows limits rows on the database side, and the loop condition applies the same
            // cap again, so the list never exceeds SAMPLE_LOG_LIMIT entries.
            stmt.setMaxRows(SAMPLE_LOG_LIMIT);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next() && sample.size() < SAMPLE_LOG_LIMIT) {
                    sample.add(String.format("(name_v2=%s, resource_type_v2=%s, name_identifier_v1=%s)",
                            rs.getString("name_v2"),
                            rs.getString("resource_type_v2"),
                            rs.getString("name_identifier_v1")));
                }
            }
        }
        // orphanCount is the full count taken before the delete, while the sample holds at most
        // SAMPLE_LOG_LIMIT rows in name_v2, resource_type_v2 order.
        log.info("Found {} orphan row(s) in access_permission_names_mapper; sample (up to {}): {}",
                orphanCount, SAMPLE_LOG_LIMIT, sample);
    }

    private int deleteOrphans(Connection connection) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement(DELETE_ORPHANS_SQL)) {
            // Returns the affected-row count the driver reports for the single DELETE statement.
            return stmt.executeUpdate();
        }
    }
}
