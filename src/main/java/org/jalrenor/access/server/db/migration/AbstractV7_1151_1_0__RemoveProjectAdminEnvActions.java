/*
 * Flyway migration that deletes every environment action row belonging to any project admin role.
 * It looks up the admin roles, then runs a batched parameterized delete with one role id per batch
 * entry. If no admin role exists, it logs a warning and changes nothing.
 */
package org.jalrenor.access.server.db.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

@Slf4j
public class AbstractV7_1151_1_0__RemoveProjectAdminEnvActions extends BaseJavaMigration {
    /**
     * The single ? is bound to one role id for each batch entry.
     */
    private final static String DELETE_ADMIN_ENV_ACTIONS = "DELETE FROM access_role_environment_actions WHERE role_id = ?";

    @Override
    public void migrate(Context context) throws Exception {
        log.info("Deleting environment actions for project admin role from access_role_environment_actions table");

        Connection connection = context.getConnection();
        deleteEnvActionsForProjectAdmin(connection);
    }

    private static void deleteEnvActionsForProjectAdmin(Connection connection) throws SQLException {
        List<ProjectsMigrator.DbRole> projectAdminRoles = ProjectsMigrator.getProjectAdminRoles(connection);
        if (projectAdminRoles.isEmpty()) {
            log.warn("No Project Admin roles found.");
            return;
        }

        List<Long> projectAdminRoleIds = projectAdminRoles.stream().map(ProjectsMigrator.DbRole::id).toList();
        // The identity mapper passes each id straight through as the statement's only parameter,
        // so every admin role's rows are removed in one batch.
        DbMigrationUtils.executeBatchUpdate(connection,
                DELETE_ADMIN_ENV_ACTIONS,
                projectAdminRoleIds,
                roleId -> roleId
        );
    }
}
