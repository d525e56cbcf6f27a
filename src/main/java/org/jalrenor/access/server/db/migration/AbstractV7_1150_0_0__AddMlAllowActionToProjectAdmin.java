/*
 * Flyway Java migration that grants the ALLOW_MODEL_ML action to the project admin role in three
 * stores of role data, all through the one connection that Flyway supplies. It first rewrites the
 * global roles JSON config row. It then rewrites each per-project JSON config whose key matches
 * the LIKE pattern. Last, it updates the environment action rows of each project admin role in the
 * relational role tables. The JSON paths deserialize the config, change the admin role's
 * environment actions in place, and write the whole entity back with a bumped revision; the
 * relational path ORs the action's bit mask into each stored actions value.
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

@Slf4j
public class AbstractV7_1150_0_0__AddMlAllowActionToProjectAdmin extends BaseJavaMigration {

    public static final JsonUtils jsonUtils = JsonUtils.getInstance();
    private static final String
            ROLES_KEY_NAME = "roles.v2.global.configuration",
            CONFIGS_TABLE = "access_platform_config",
            CONFIG_SELECT = "SELECT * FROM access_platform_config WHERE config_key = '%s'",
            CONFIG_KEY_NAME = "projects.%.configuration",
            CONFIG_SELECT_LIKE = "SELECT * FROM access_platform_config  WHERE config_key LIKE '%s' ";

    @Override
    public void migrate(Context context) throws Exception {
        log.info("Add ml ALLOW actions to project admin role");

        Connection connection = context.getConnection();
        // The global roles row is looked up by exact key; if no such row exists, this step does
        // nothing.
        ProjectsMigrator.getSingleDbConfiguration(connection, String.format(CONFIG_SELECT, ROLES_KEY_NAME))
                .ifPresent(dbConfig -> addMlActionsToDefaultRole(dbConfig, connection));

        ProjectsMigrator.getDbConfiguration(connection, String.format(CONFIG_SELECT_LIKE, CONFIG_KEY_NAME))
                .forEach(dbConfig -> addMlActionsToProject(dbConfig, connection));

        addMlActionsToV2Roles(connection);
    }

    /**
     * The global config holds roles as a list, so the admin role is found by its name field and
     * only the first match is changed. If the roles list is null or has no admin role, nothing is
     * written back.
     */
    private void addMlActionsToDefaultRole(ProjectsMigrator.DbPConfig dbConfig, Connection connection) {
        String configuration = ProjectsMigrator.getConfigurationAsString(dbConfig);
        Optional
                .of(jsonUtils.readValue(configuration, RolesEntity.class))
                .filter(projectEntity -> projectEntity.getRoles() != null)
                .ifPresent(projectEntity -> projectEntity.getRoles()
                        .stream()
                        .filter(entity -> CannedRoles.PROJECT_ADMIN.getName().equals(entity.getName())).findFirst()
                        .ifPresent(entity -> {
                            entity.getEnvironmentActions().forEach(this::updateEnvironmentRoleEntityV1Actions);
                            updateDbConfig(dbConfig, connection, projectEntity);
                        })
                );
    }

    /**
     * Project configs hold roles as a map, so the admin role is matched by map key rather than by
     * the role's own name field; if there is no match, the row is not written.
     */
    private void addMlActionsToProject(ProjectsMigrator.DbPConfig dbConfig, Connection connection) {
        String configuration = ProjectsMigrator.getConfigurationAsString(dbConfig);
        Optional
                .of(jsonUtils.readValue(configuration, ProjectEntity.class))
                .filter(projectEntity -> projectEntity.getRoles() != null)
                .ifPresent(projectEntity -> projectEntity.getRoles().entrySet()
                        .stream()
                        .filter(entry -> CannedRoles.PROJECT_ADMIN.getName().equals(entry.getKey())).findFirst()
                        .ifPresent(entry -> {
                            entry.getValue().getEnvironmentActions().forEach(this::updateEnvironmentRoleEntityV1Actions);
                            updateDbConfig(dbConfig, connection, projectEntity);
                        })
                );
    }

    /**
     * Only sets the ML action to true on one environment's entry; it never clears any other
     * action, so running it again leaves the same result.
     */
    private void updateEnvironmentRoleEntityV1Actions(EnvironmentRoleEntity action) {
        action.setAction(RoleActions.ALLOW_MODEL_ML, true);
    }

    /**
     * Takes Object so both the RolesEntity and the ProjectEntity shapes can be saved. It stores
     * the JSON as UTF-8 bytes, raises the revision by one (for example 4 becomes 5), stamps the
     * current epoch millis, and saves under the same key.
     */
    private static void updateDbConfig(ProjectsMigrator.DbPConfig dbConfig, Connection connection, Object projectEntity) {
        String updatedConf = jsonUtils.writeValueAsString(projectEntity);
        dbConfig.setConfiguration(updatedConf.getBytes(StandardCharsets.UTF_8));
        dbConfig.setRevision(dbConfig.getRevision() + 1);
        dbConfig.setModified(ClockUtils.epochMillis());

        ProjectsMigrator.updateConfig(connection, dbConfig, dbConfig.getKey());
    }

    private static void addMlActionsToV2Roles(Connection connection) throws SQLException {
        List<ProjectsMigrator.DbRole> projectAdminRoles = ProjectsMigrator.getProjectAdminRoles(connection);
        if (projectAdminRoles.isEmpty()) {
            // Having no admin roles is logged, not treated as an error, so the migration still
            // succeeds.
            log.warn("No Project Admin roles not found. Skipping ml ALLOW action update for Projects V2 roles.");
            return;
        }
        for (var projectAdminRole : projectAdminRoles) {
            List<ProjectsMigrator.DbEnvironmentActions> projectAdminEnvActions = ProjectsMigrator.getEnvironmentActionsForRole(
                    connection, projectAdminRole.id());
            if (projectAdminEnvActions.isEmpty()) {
                // Roles with no action rows are skipped; no new rows are inserted for them.
                log.warn("Project admin role with id {} has no environment actions. Skipping ml ALLOW update for Projects V2 roles.", projectAdminRole.id());
                continue;
            }

            // A bitwise OR keeps every existing bit. If actions were 0b0101 and the mask 0b1000,
            // the result is 0b1101, and ORing it again gives the same value.
            List<ProjectsMigrator.DbEnvironmentActions> updatedProjectAdminEnvActions =
                    projectAdminEnvActions.stream()
                            .map(action ->
                                    action.toBuilder().actions(
                                            action.actions() | RoleActions.ALLOW_MODEL_ML.getMask()
                                    ).build()
                            ).toList();
            ProjectsMigrator.updateEnvironmentActionsForRole(connection, updatedProjectAdminEnvActions);
        }
    }
}
