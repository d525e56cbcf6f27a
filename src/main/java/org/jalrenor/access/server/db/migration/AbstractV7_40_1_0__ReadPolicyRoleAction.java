/*
 * Works in two passes over access_platform_config: first the single global roles row if it exists,
 * then every project configuration row. In both passes, roles named Project Admin or Security
 * Manager get RoleActions.READ_POLICIES_SECURITY set to true on each of their environment action
 * entries. write saves the changed JSON, raises the revision by one and sets modified to now. A
 * project whose roles map is null is skipped without a write; any other project is written back
 * even when neither role appears in it.
 */
package org.jalrenor.access.server.db.migration;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;

/**
 * Grants the read-policies action to the Project Admin and Security Manager roles, in the global
 * roles and in every project.
 */
@Slf4j
public abstract class AbstractV7_40_1_0__ReadPolicyRoleAction extends BaseJavaMigration {
    private static final JsonUtils jsonUtils = JsonUtils.getInstance();
    /**
     * Names are matched exactly. For projects the map key is compared; for the global roles it is
     * each role's name field.
     */
    private static final Set<String> ROLES = Set.of("Project Admin", "Security Manager");
    private static final String ROLES_SELECT =
            "SELECT * FROM access_platform_config WHERE config_key = 'roles.v2.global.configuration'";
    private static final String PROJECTS_SELECT =
            "SELECT * FROM access_platform_config WHERE config_key LIKE 'projects.%.configuration'";

    @Override
    public void migrate(Context context) throws Exception {
        log.info("Adding read policies action to roles");
        Connection connection = context.getConnection();
        // An absent global roles row just skips this pass; the project pass below still runs.
        ProjectsMigrator.getSingleDbConfiguration(connection, ROLES_SELECT).ifPresent(dbConfig -> {
            ProjectsMigrator.RolesEntity rolesEntity = jsonUtils.readValue(
                    ProjectsMigrator.getConfigurationAsString(dbConfig), ProjectsMigrator.RolesEntity.class);
            addReadPoliciesAction(rolesEntity);
            write(connection, dbConfig, rolesEntity);
        });
        ProjectsMigrator.getDbConfiguration(connection, PROJECTS_SELECT).forEach(dbConfig -> {
            ProjectsMigrator.NewProjectEntity project = jsonUtils.readValue(
                    ProjectsMigrator.getConfigurationAsString(dbConfig), ProjectsMigrator.NewProjectEntity.class);
            if (project.getRoles() == null) {
                return;
            }
            project.getRoles().forEach((name, role) -> {
                if (ROLES.contains(name)) {
                    addReadPolicies(role.getEnvironmentActions());
                }
            });
            write(connection, dbConfig, project);
        });
    }

    /**
     * Adds the action to every environment of the Project Admin and Security Manager roles.
     */
    public static void addReadPoliciesAction(ProjectsMigrator.RolesEntity rolesEntity) {
        // A null roles list leaves the entity as it was read, and the caller still writes it back
        // with a new revision.
        if (rolesEntity.getRoles() == null) {
            return;
        }
        rolesEntity.getRoles().stream()
                .filter(role -> ROLES.contains(role.getName()))
                .forEach(role -> addReadPolicies(role.getEnvironmentActions()));
    }

    private static void addReadPolicies(List<ProjectsMigrator.EnvironmentRoleEntity> environmentActions) {
        // The action is set only on entries that already exist, so a role with a null or empty
        // environment action list does not gain it anywhere.
        if (environmentActions != null) {
            environmentActions.forEach(action -> action.setAction(RoleActions.READ_POLICIES_SECURITY, true));
        }
    }

    private static void write(Connection connection, ProjectsMigrator.DbPConfig dbConfig, Object entity) {
        dbConfig.setConfiguration(jsonUtils.writeValueAsString(entity).getBytes(StandardCharsets.UTF_8));
        // Example: a configuration at revision 7 is saved as revision 8.
        dbConfig.setRevision(dbConfig.getRevision() + 1);
        dbConfig.setModified(ClockUtils.epochMillis());
        ProjectsMigrator.updateConfig(connection, dbConfig, dbConfig.getKey());
    }
}
