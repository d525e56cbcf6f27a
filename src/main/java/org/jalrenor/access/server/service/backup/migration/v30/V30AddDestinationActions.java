package org.jalrenor.access.server.service.backup.migration.v30;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.db.migration.ProjectsMigrator;
import org.jalrenor.access.server.service.projects.RoleActions;

/**
 * Adds the DISTRIBUTE_DESTINATION and DELETE_DESTINATION actions to the project and project admin roles.
 */

@Slf4j
public class V30AddDestinationActions implements JsonConfigConverter {
    @Override
    public void convert(JsonConfig config) {
        // The same callback serves v1 and v2 roles, so both formats gain the identical pair of
        // actions.
        ProjectsMigrator.addRoleActionsToProjectAndProjectAdminRoleV1(
                config,
                V30AddDestinationActions::addDestinationActions);
        // Add the new actions to the project admin roles v2
        ProjectsMigrator.addRoleActionsToProjectAdminV2(
                config,
                V30AddDestinationActions::addDestinationActions);
    }

    /**
     * Adds the DISTRIBUTE_DESTINATION and DELETE_DESTINATION actions to the environment role
     *
     * @param environmentRole The environment role to modify
     */
    private static void addDestinationActions(ProjectsMigrator.EnvironmentRoleEntity environmentRole) {
        // Both actions are granted as enabled, never disabled.
        environmentRole.setAction(RoleActions.DISTRIBUTE_DESTINATION, true);
        environmentRole.setAction(RoleActions.DELETE_DESTINATION, true);
    }
}
