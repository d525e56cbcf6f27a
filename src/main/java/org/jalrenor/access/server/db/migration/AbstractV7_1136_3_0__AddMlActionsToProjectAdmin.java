/*
 * Grants a fixed set of ML actions to the Project Admin role wherever role permissions are stored,
 * in one Flyway migration on one connection. migrate runs three passes in order: the global V1
 * role configuration row, then every per-project V1 configuration row, then the V2 role tables.
 * The V1 passes parse stored JSON, set the action flags on every environment entry of the admin
 * role, and write the JSON back with a higher revision. The V2 pass instead ORs permission
 * bitmasks on each admin role's environment action rows.
 */
package org.jalrenor.access.server.db.migration;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.bootstrap.CannedRoles;
import org.jalrenor.access.server.model.project.EnvironmentRoleEntity;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.jalrenor.access.server.service.projects.RolesEntity;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;

/**
 * Add ML actions to default Project Admin role in v1 and v2 roles.
 */
@Slf4j
public class AbstractV7_1136_3_0__AddMlActionsToProjectAdmin extends BaseJavaMigration {
    /**
     * Shared JSON mapper used to parse stored configurations and to serialize them back after the
     * update.
     */
    public static final JsonUtils jsonUtils = JsonUtils.getInstance();

    /**
     * Key of the single global row holding the default V1 role definitions.
     */
    private static final String ROLES_KEY_NAME = "roles.v2.global.configuration";
    private static final String CONFIGS_TABLE = "access_platform_config";
    /**
     * The key is put into the quoted literal by String.format, so the result is a full SELECT for
     * one exact config_key.
     */
    private static final String CONFIG_SELECT = "SELECT * FROM " + CONFIGS_TABLE + " WHERE config_key = '%s'";
    /**
     * The percent sign here is a SQL LIKE wildcard, not a format token, because this string is
     * only passed as an argument to String.format. It matches keys such as
     * "projects.42.configuration".
     */
    private static final String CONFIG_KEY_NAME = "projects.%.configuration";
    private static final String CONFIG_SELECT_LIKE = "SELECT * FROM " + CONFIGS_TABLE + " " +
            " WHERE config_key LIKE '%s' ";

    /**
     * Runs inside Flyway, which supplies the connection; all three passes share it, so they run in
     * Flyway's migration transaction when the database supports one.
     */
    @Override
    public void migrate(Context context) throws Exception {
        log.info("Add ml actions to project admin role");

        Connection connection = context.getConnection();

        //Update ProjectRole Env actions V1
        ProjectsMigrator.getSingleDbConfiguration(connection, String.format(CONFIG_SELECT, ROLES_KEY_NAME))
                        .ifPresent(dbConfig -> addMlActionsToDefaultRole(dbConfig, connection));

        //Update Env actions for each Project V1
        ProjectsMigrator.getDbConfiguration(connection, String.format(CONFIG_SELECT_LIKE, CONFIG_KEY_NAME))
                        .forEach(dbConfig -> addMlActionsToProject(dbConfig, connection));

        // Update ProjectRole Env actions V2
        addMlActionsToV2Roles(connection);
    }

    /**
     * Updates the global V1 role list: only the first role whose name equals the Project Admin
     * name is changed. The row is written back only if such a role exists; configurations with no
     * role list or no admin role are left untouched.
     */
    private void addMlActionsToDefaultRole(ProjectsMigrator.DbPConfig dbConfig, Connection connection) {
        String configuration = ProjectsMigrator.getConfigurationAsString(dbConfig);

        Optional.of(jsonUtils.readValue(configuration, RolesEntity.class))
            .filter(projectEntity -> projectEntity.getRoles() != null)
            .ifPresent(projectEntity -> projectEntity.getRoles().stream()
                .filter(entity -> CannedRoles.PROJECT_ADMIN.getName().equals(entity.getName()))
                .findFirst()
                .ifPresent(entity -> {
                    // Every environment entry of the admin role gets the same ML flags, so the
                    // admin gains them in all environments.
                    entity.getEnvironmentActions().forEach(this::updateEnvironmentRoleEntityV1Actions);
                    updateDbConfig(dbConfig, connection, projectEntity);
                })
            );
    }

    /**
     * Same update as the global pass, but project configurations keep roles in a map keyed by role
     * name, so the admin role is found by its key.
     */
    private void addMlActionsToProject(ProjectsMigrator.DbPConfig dbConfig, Connection connection) {
        String configuration = ProjectsMigrator.getConfigurationAsString(dbConfig);

        Optional.of(jsonUtils.readValue(configuration, ProjectEntity.class))
            .filter(projectEntity -> projectEntity.getRoles() != null)
            .ifPresent(projectEntity -> projectEntity.getRoles().entrySet().stream()
                .filter(entry -> CannedRoles.PROJECT_ADMIN.getName().equals(entry.getKey()))
                .findFirst()
                .ifPresent(entry -> {
                    entry.getValue().getEnvironmentActions().forEach(this::updateEnvironmentRoleEntityV1Actions);
                    // The project row is rewritten only when it has an admin role entry; other
                    // projects keep their stored JSON and revision.
                    updateDbConfig(dbConfig, connection, projectEntity);
                })
            );
    }

    /**
     * Sets 22 ML action flags to true on one environment entry; the V2 pass ORs the masks of the
     * same 22 actions, so both storage forms grant an identical set.
     */
    private void updateEnvironmentRoleEntityV1Actions(EnvironmentRoleEntity action) {
        action.setAction(RoleActions.READ_MODEL_ML, true);
        action.setAction(RoleActions.CREATE_MODEL_ML, true);
        action.setAction(RoleActions.DELETE_MODEL_ML, true);
        action.setAction(RoleActions.BUILD_MODEL_ML, true);
        action.setAction(RoleActions.DEPLOY_MODEL_ML, true);
        action.setAction(RoleActions.INVOKE_MODEL_ML, true);
        action.setAction(RoleActions.QUERY_MODEL_ML, true);
        action.setAction(RoleActions.LOG_DATA_MODEL_ML, true);
        action.setAction(RoleActions.READ_FEATURESET_ML, true);
        action.setAction(RoleActions.CREATE_FEATURESET_ML, true);
        action.setAction(RoleActions.DELETE_FEATURESET_ML, true);
        action.setAction(RoleActions.QUERY_OFFLINE_FEATURESET_ML, true);
        action.setAction(RoleActions.QUERY_ONLINE_FEATURESET_ML, true);
        action.setAction(RoleActions.EXECUTE_MANUAL_FEATURESET_ML, true);
        action.setAction(RoleActions.READ_DATASOURCE_ML, true);
        action.setAction(RoleActions.CREATE_DATASOURCE_ML, true);
        action.setAction(RoleActions.DELETE_DATASOURCE_ML, true);
        action.setAction(RoleActions.QUERY_DATASOURCE_ML, true);
        action.setAction(RoleActions.READ_SECRET_ML, true);
        action.setAction(RoleActions.CREATE_SECRET_ML, true);
        action.setAction(RoleActions.DELETE_SECRET_ML, true);
        action.setAction(RoleActions.MANAGE_RUNTIME_ENV_ML, true);
    }

    /**
     * Serializes the changed entity back to UTF-8 JSON, raises the revision by one (for example 3
     * becomes 4), stamps the current epoch milliseconds as modified, and saves the row under its
     * existing key.
     */
    private static void updateDbConfig(ProjectsMigrator.DbPConfig dbConfig, Connection connection, Object projectEntity) {
        String updatedConf = jsonUtils.writeValueAsString(projectEntity);
        dbConfig.setConfiguration(updatedConf.getBytes(StandardCharsets.UTF_8));
        dbConfig.setRevision(dbConfig.getRevision() + 1);
        dbConfig.setModified(ClockUtils.epochMillis());

        ProjectsMigrator.updateConfig(connection, dbConfig, dbConfig.getKey());
    }

    /**
     * V2 roles live in tables, with each environment's permissions held as one numeric bitmask per
     * row, so granting actions means setting bits rather than editing JSON.
     */
    private static void addMlActionsToV2Roles(Connection connection) throws SQLException {
        List<ProjectsMigrator.DbRole> projectAdminRoles = ProjectsMigrator.getProjectAdminRoles(connection);

        // With no admin roles there is nothing to update, so the pass only logs and stops.
        if (projectAdminRoles.isEmpty()) {
            log.warn("No Project Admin roles not found. Skipping ml actions update for Projects V2 roles.");
            return;
        }

        for (ProjectsMigrator.DbRole projectAdminRole : projectAdminRoles) {
            List<ProjectsMigrator.DbEnvironmentActions> projectAdminEnvActions = ProjectsMigrator.getEnvironmentActionsForRole(connection, projectAdminRole.id());
            // A role with no environment action rows has nothing to widen; it is skipped and the
            // loop continues with the next admin role.
            if (projectAdminEnvActions.isEmpty()) {
                log.warn("Project admin role with id {} has no environment actions. Skipping ml actions update for Projects V2 roles.", projectAdminRole.id());
                continue;
            }

            // OR keeps every bit already set and adds the ML bits, so existing permissions are
            // never removed and a second run gives the same value. For example, actions 5 ORed
            // with a mask of 8 gives 13. toBuilder keeps the row's other fields unchanged.
            List<ProjectsMigrator.DbEnvironmentActions> updatedProjectAdminEnvActions = projectAdminEnvActions.stream()
                    .map(action -> action.toBuilder().actions(action.actions()
                            | RoleActions.READ_MODEL_ML.getMask()
                            | RoleActions.CREATE_MODEL_ML.getMask()
                            | RoleActions.DELETE_MODEL_ML.getMask()
                            | RoleActions.BUILD_MODEL_ML.getMask()
                            | RoleActions.DEPLOY_MODEL_ML.getMask()
                            | RoleActions.INVOKE_MODEL_ML.getMask()
                            | RoleActions.QUERY_MODEL_ML.getMask()
                            | RoleActions.LOG_DATA_MODEL_ML.getMask()
                            | RoleActions.READ_FEATURESET_ML.getMask()
                            | RoleActions.CREATE_FEATURESET_ML.getMask()
                            | RoleActions.DELETE_FEATURESET_ML.getMask()
                            | RoleActions.QUERY_OFFLINE_FEATURESET_ML.getMask()
                            | RoleActions.QUERY_ONLINE_FEATURESET_ML.getMask()
                            | RoleActions.EXECUTE_MANUAL_FEATURESET_ML.getMask()
                            | RoleActions.READ_DATASOURCE_ML.getMask()
                            | RoleActions.CREATE_DATASOURCE_ML.getMask()
                            | RoleActions.DELETE_DATASOURCE_ML.getMask()
                            | RoleActions.QUERY_DATASOURCE_ML.getMask()
                            | RoleActions.READ_SECRET_ML.getMask()
                            | RoleActions.CREATE_SECRET_ML.getMask()
                            | RoleActions.DELETE_SECRET_ML.getMask()
                            | RoleActions.MANAGE_RUNTIME_ENV_ML.getMask()
                    ).build())
                    .toList();

            // Writes back the changed rows of one role before the next role is read.
            ProjectsMigrator.updateEnvironmentActionsForRole(connection, updatedProjectAdminEnvActions);
        }
    }
}
