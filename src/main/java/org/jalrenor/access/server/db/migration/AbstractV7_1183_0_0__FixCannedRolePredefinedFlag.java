/*
 * Flyway migration that marks canned roles as predefined by batching one UPDATE per name in
 * CANNED_ROLE_NAMES against access_roles. Each batch entry sets predefined and stamps modified
 * with a single timestamp taken before the loop. The affected-row counts are then summed for the
 * final log line.
 */
package org.jalrenor.access.server.db.migration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.storage.util.DaoUtils;

/**
 * Sets {@code predefined=true} on the canned role rows in {@code access_roles}.
 * <p>
 * Only the canned role <em>name</em> matters here; role <em>type</em> is not part of the match.
 */
@Slf4j
public class AbstractV7_1183_0_0__FixCannedRolePredefinedFlag extends BaseJavaMigration {

    /**
     * Canned role names whose rows in {@code access_roles} must have {@code predefined=true}.
     */
    private static final Set<String> CANNED_ROLE_NAMES = Set.of(
            "Project Admin",
            "Viewer",
            "Contributor",
            "Developer",
            "Release Manager",
            "Security Manager",
            "AppTrust Manager",
            "Application Admin",
            "Model Governor",
            "Model Developer"
    );

    @Override
    public void migrate(Context context) throws Exception {
        log.info("Fixing predefined=false on canned role rows in access_roles");

        Connection connection = context.getConnection();
        // Taking one timestamp for the whole batch gives every updated row the same modified
        // value.
        long now = ClockUtils.epochMillis();

        // The WHERE clause tests only the name, so rows already marked predefined are rewritten
        // too and are counted in the total.
        String sql = "UPDATE access_roles SET predefined = ?, modified = ? WHERE name = ?";
        int totalFixed = 0;
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            for (String roleName : CANNED_ROLE_NAMES) {
                stmt.setObject(1, DaoUtils.booleanAsByte(true));
                stmt.setLong(2, now);
                stmt.setString(3, roleName);
                stmt.addBatch();
            }
            int[] results = stmt.executeBatch();
            for (int result : results) {
                // JDBC drivers may report SUCCESS_NO_INFO (-2) instead of a row count, and only
                // positive values are added, so the total can understate how many rows changed.
                if (result > 0) {
                    totalFixed += result;
                }
            }
        }

        log.info("Updated predefined=true for {} access_roles rows across {} canned role types",
                totalFixed, CANNED_ROLE_NAMES.size());
    }
}
