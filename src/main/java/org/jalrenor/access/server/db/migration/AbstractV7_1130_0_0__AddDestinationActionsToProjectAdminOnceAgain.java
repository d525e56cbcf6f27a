/*
 * Grants the distribute-destination and delete-destination actions to the project admin role in
 * three places: the roles configuration row, each per-project configuration row whose key matches
 * a LIKE pattern, and each role returned by ProjectsMigrator.getProjectAdminRoles. The two
 * configuration paths parse stored JSON, set both actions on the first role named as the canned
 * project admin, and write the JSON back through updateDbConfig. The V2 path ORs both action masks
 * into every environment actions row of each admin role. All reads and writes use the single
 * connection Flyway passes to migrate.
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
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.jalrenor.access.server.service.projects.RolesEntity;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;

/**
 * Adds the distribute and delete destination actions to the project admin role,
 * both in the Projects V1 configurations and in the Projects V2 role tables.
 */
@Slf4j
@SuppressWarnings("unused")
public class AbstractV7_1130_0_0__AddDestinationActionsToProjectAdminOnceAgain extends BaseJavaMigration {
    /**
     * Shared JSON mapper used both to parse the stored configurations and to serialize them back.
     */
    public static final JsonUtils jsonUtils = JsonUtils.getInstance();
    private static final String ROLES_KEY_NAME = "roles.v2.global.configuration";
    private static final String CONFIGS_TABLE = "access_platform_config";
    /**
     * The key is pasted into the SQL text by String.format, so it must contain no single quote.
     */
    private static final String CONFIG_SELECT = "SELECT * FROM " + CONFIGS_TABLE+" WHERE config_key = '%s'";
    /**
     * The percent sign is a SQL LIKE wildcard, so the pattern matches keys such as
     * projects.abc.configuration; String.format leaves it untouched because it arrives as an
     * argument, not as part of the format string.
     */
    private static final String CONFIG_KEY_NAME = "projects.%.configuration";
    private static final String CONFIG_SELECT_LIKE = "SELECT * FROM " + CONFIGS_TABLE + "  WHERE config_key LIKE '%s' ";

    /**
     * The three updates run in a fixed order on one connection, and the V2 step runs only after
     * both configuration passes finish without an exception.
     */
    @Override
    public void migrate(Context context) throws Exception {
        log.info("Add destination actions to project admin role");
        Connection connection = context.getConnection();
        // Update Project V1 default role
        ProjectsMigrator.getSingleDbConfiguration(connection,
                String.format(CONFIG_SELECT, ROLES_KEY_NAME))
                .ifPresent(dbConfig -> addDestinationActionsToDefaultRole(dbConfig, connection));
        // Update Project V1 custom projects roles
        ProjectsMigrator.getDbConfiguration(connection,
                String.format(CONFIG_SELECT_LIKE, CONFIG_KEY_NAME))
                .forEach(dbConfig -> addDestinationActionsToProject(dbConfig, connection));
        // Update Project V2 roles
        addDestinationActionsToV2Roles(connection);
    }

    /**
     * Parses the roles configuration as a RolesEntity; if its role list is null or has no role
     * named like CannedRoles.PROJECT_ADMIN, nothing is written back.
     */
    private static void addDestinationActionsToDefaultRole(ProjectsMigrator.DbPConfig dbConfig, Connection connection) {
        String configuration = ProjectsMigrator.getConfigurationAsString(dbConfig);
        Optional.of(jsonUtils.<RolesEntity>readValue(configuration, RolesEntity.class))
                .filter(projectEntity -> projectEntity.getRoles() != null)
                .ifPresent(projectEntity -> projectEntity.getRoles().stream()
                        .filter(entity -> CannedRoles.PROJECT_ADMIN.getName().equals(entity.getName()))
                        .findFirst()
                        .ifPresent(entity -> {
                            // Both flags are set on every environment action entry of the matched
                            // role, so every environment of that role gains the two actions.
                            entity.getEnvironmentActions().forEach(action -> {
                                action.setAction(RoleActions.DISTRIBUTE_DESTINATION, true);
                                action.setAction(RoleActions.DELETE_DESTINATION, true);
                            });
                            updateDbConfig(dbConfig, connection, projectEntity);
                        }));
    }

    /**
     * Same as the default-role path, except that roles here are a map keyed by role name, so the
     * admin role is matched on the map key instead of a name field.
     */
    private static void addDestinationActionsToProject(ProjectsMigrator.DbPConfig dbConfig, Connection connection) {
        String configuration = ProjectsMigrator.getConfigurationAsString(dbConfig);
        Optional.of(jsonUtils.<ProjectEntity>readValue(configuration, ProjectEntity.class))
                .filter(projectEntity -> projectEntity.getRoles() != null)
                .ifPresent(projectEntity -> projectEntity.getRoles().entrySet().stream()
                        .filter(entry -> CannedRoles.PROJECT_ADMIN.getName().equals(entry.getKey()))
                        .findFirst()
                        .ifPresent(entry -> {
                            entry.getValue().getEnvironmentActions().forEach(action -> {
                                action.setAction(RoleActions.DISTRIBUTE_DESTINATION, true);
                                action.setAction(RoleActions.DELETE_DESTINATION, true);
                            });
                            updateDbConfig(dbConfig, connection, projectEntity);
                        }));
    }

    /**
     * Serializes the whole entity, not only the changed role, and replaces the stored bytes with
     * its UTF-8 encoding.
     */
    private static void updateDbConfig(ProjectsMigrator.DbPConfig dbConfig, Connection connection, Object projectEntity) {
        String updatedConf = jsonUtils.writeValueAsString(projectEntity);
        dbConfig.setConfiguration(updatedConf.getBytes(StandardCharsets.UTF_8));
        // The revision goes up by exactly one per write, for example from 4 to 5, and the modified
        // time is set to the current epoch milliseconds.
        dbConfig.setRevision(dbConfig.getRevision() + 1);
        dbConfig.setModified(ClockUtils.epochMillis());
        ProjectsMigrator.updateConfig(connection, dbConfig, dbConfig.getKey());
    }

    /**
     * Works on the V2 role tables directly, with no JSON involved.
     */
    private static void addDestinationActionsToV2Roles(Connection connection) throws SQLException {
        List<ProjectsMigrator.DbRole> projectAdminRoles = ProjectsMigrator.getProjectAdminRoles(connection);
        // With no admin roles found, the method logs and returns without writing anything.
        if (projectAdminRoles.isEmpty()) {
            log.warn("No Project Admin roles not found. Skipping destination actions update for Projects V2 roles.");
            return;
        }
        for (ProjectsMigrator.DbRole projectAdminRole : projectAdminRoles) {
            List<ProjectsMigrator.DbEnvironmentActions> projectAdminEnvActions = ProjectsMigrator.getEnvironmentActionsForRole(connection, projectAdminRole.id());
            // A role with no environment actions rows is skipped, and the loop moves on to the
            // next role.
            if(projectAdminEnvActions.isEmpty()) {
                log.warn("Project admin role with id {} has no environment actions. Skipping destination actions update for Projects V2 roles.", projectAdminRole.id());
                continue;
            }
            // The OR only turns bits on, so a row that already has both masks keeps the same
            // value, and any other action bits in the row are left as they were.
            List<ProjectsMigrator.DbEnvironmentActions> updatedProjectAdminEnvActions = projectAdminEnvActions.stream()
                    .map(action -> action.toBuilder()
                            .actions(
                                    action.actions() | RoleActions.DISTRIBUTE_DESTINATION.getMask()
                                            | RoleActions.DELETE_DESTINATION.getMask()
                            ).build())
                    .toList();
            // Writes the rebuilt rows for this one role before the loop moves on to the next role.
            ProjectsMigrator.updateEnvironmentActionsForRole(connection, updatedProjectAdminEnvActions);
        }
    }
}
