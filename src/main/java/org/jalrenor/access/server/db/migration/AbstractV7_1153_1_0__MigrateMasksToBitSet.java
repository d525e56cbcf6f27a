/*
 * Fills bit_set_actions for every row whose value is still NULL, first in access_roles and then in
 * access_role_environment_actions. Each value is the Base64 string of a bit set built from the
 * row's legacy actions mask, written with one UPDATE per row. Role rows are keyed by id, and
 * environment action rows by role_id and environment_id. Rows that already have a bit set are
 * never selected, so a rerun only fills what is left.
 */
package org.jalrenor.access.server.db.migration;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.utils.BitSetUtils;

/**
 * Role actions move from long masks to bit sets: fills bit_set_actions of every role and role
 * environment action row that has none from its actions mask.
 */
@Slf4j
public abstract class AbstractV7_1153_1_0__MigrateMasksToBitSet extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection connection = context.getConnection();
        List<Map<String, Object>> roles = DbMigrationUtils.readQuery(connection,
                "SELECT id, actions FROM access_roles WHERE bit_set_actions IS NULL");
        for (Map<String, Object> role : roles) {
            DbMigrationUtils.executeUpdate(connection, "UPDATE access_roles SET bit_set_actions = ? WHERE id = ?",
                    toBitSet(role.get("actions")), role.get("id"));
        }
        List<Map<String, Object>> envActions = DbMigrationUtils.readQuery(connection,
                "SELECT role_id, environment_id, actions FROM access_role_environment_actions WHERE bit_set_actions IS NULL");
        for (Map<String, Object> envAction : envActions) {
            DbMigrationUtils.executeUpdate(connection, "UPDATE access_role_environment_actions SET bit_set_actions = ? "
                            + "WHERE role_id = ? AND environment_id = ?",
                    toBitSet(envAction.get("actions")), envAction.get("role_id"), envAction.get("environment_id"));
        }
        // The logged counts are the sizes of the selected lists, not the row counts returned by
        // the updates.
        log.info("Converted the action masks of {} roles and {} role environment actions to bit sets",
                roles.size(), envActions.size());
    }

    /**
     * A NULL actions column becomes mask 0 before conversion. Any other value must come back from
     * the driver as a Long for the cast to succeed.
     */
    private static String toBitSet(Object mask) {
        return BitSetUtils.toBase64String(BitSetUtils.fromLegacyMask(mask == null ? 0L : (Long) mask));
    }
}
