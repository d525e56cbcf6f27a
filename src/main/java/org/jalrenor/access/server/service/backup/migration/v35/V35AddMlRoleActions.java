/*
 * Grants a fixed set of ML model, feature set, data source, secret and runtime environment actions
 * to environment roles. The work is delegated to two ProjectsMigrator helpers that receive the
 * whole document and call addMlActions on each environment role entity they select.
 */
package org.jalrenor.access.server.service.backup.migration.v35;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.db.migration.ProjectsMigrator;
import org.jalrenor.access.server.service.projects.RoleActions;

@Slf4j
public class V35AddMlRoleActions implements JsonConfigConverter {

    @Override
    public void convert(JsonConfig config) {
        // Both helpers edit the same document in place, each one applying the same callback to the
        // roles it picks.
        ProjectsMigrator.addRoleActionsToProjectAndProjectAdminRoleV1(config, V35AddMlRoleActions::addMlActions);
        ProjectsMigrator.addRoleActionsToProjectAdminV2(config, V35AddMlRoleActions::addMlActions);
    }

    /**
     * Only sets flags to true, twenty-two in all, and clears none, so actions a role already had
     * are kept.
     */
    private static void addMlActions(ProjectsMigrator.EnvironmentRoleEntity envRole) {
        envRole.setAction(RoleActions.READ_MODEL_ML, true);
        envRole.setAction(RoleActions.CREATE_MODEL_ML, true);
        envRole.setAction(RoleActions.DELETE_MODEL_ML, true);
        envRole.setAction(RoleActions.BUILD_MODEL_ML, true);
        envRole.setAction(RoleActions.DEPLOY_MODEL_ML, true);
        envRole.setAction(RoleActions.INVOKE_MODEL_ML, true);
        envRole.setAction(RoleActions.QUERY_MODEL_ML, true);
        envRole.setAction(RoleActions.LOG_DATA_MODEL_ML, true);
        envRole.setAction(RoleActions.READ_FEATURESET_ML, true);
        envRole.setAction(RoleActions.CREATE_FEATURESET_ML, true);
        envRole.setAction(RoleActions.DELETE_FEATURESET_ML, true);
        envRole.setAction(RoleActions.QUERY_OFFLINE_FEATURESET_ML, true);
        envRole.setAction(RoleActions.QUERY_ONLINE_FEATURESET_ML, true);
        envRole.setAction(RoleActions.EXECUTE_MANUAL_FEATURESET_ML, true);
        envRole.setAction(RoleActions.READ_DATASOURCE_ML, true);
        envRole.setAction(RoleActions.CREATE_DATASOURCE_ML, true);
        envRole.setAction(RoleActions.DELETE_DATASOURCE_ML, true);
        envRole.setAction(RoleActions.QUERY_DATASOURCE_ML, true);
        envRole.setAction(RoleActions.READ_SECRET_ML, true);
        envRole.setAction(RoleActions.CREATE_SECRET_ML, true);
        envRole.setAction(RoleActions.DELETE_SECRET_ML, true);
        envRole.setAction(RoleActions.MANAGE_RUNTIME_ENV_ML, true);
    }
}
