/*
 * Grants the application permissions to the canned roles in three stores, in this order: the
 * global v1 roles JSON row, the v2 role and environment-action tables through ProjectsMigrator,
 * and each project's configuration JSON. Both JSON paths use updateRoleEntityActionsV1, which sets
 * flags on every environment action according to the role name. Both also add an Application Admin
 * role built from CannedRoles when none exists. The v2 path ORs RoleActions masks into each stored
 * environment-action row. Before that, it inserts an Application Admin role into the default
 * project when the loaded roles lack one.
 */
package org.jalrenor.access.server.db.migration;

import jakarta.annotation.Nonnull;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.bootstrap.CannedRoles;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.jalrenor.access.server.service.projects.RolesEntity;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.storage.id.RangeBasedIdGenerator;

@Slf4j
public class AbstractV7_1136_2_0__AddApplicationAdminRole extends BaseJavaMigration {

    public static final JsonUtils jsonUtils = JsonUtils.getInstance();

    private static final String ROLES_KEY_NAME = "roles.v2.global.configuration";
    private static final String CONFIGS_TABLE = "access_platform_config";

    /**
     * Formatted with ROLES_KEY_NAME for an exact key match on the global roles row.
     */
    private static final String CONFIG_SELECT = "SELECT * FROM " + CONFIGS_TABLE + " WHERE config_key = '%s'";

    private static final String CONFIG_KEY_NAME = "projects.%.configuration";

    /**
     * String.format does not scan its arguments for specifiers, so the % in CONFIG_KEY_NAME
     * reaches SQL as a LIKE wildcard.
     */
    private static final String CONFIG_SELECT_LIKE = "SELECT * FROM " + CONFIGS_TABLE + "  WHERE config_key LIKE '%s' ";

    @Override
    public void migrate(Context context) throws Exception {

        log.info("Add application admin role to all projects");

        Connection connection = context.getConnection();

        // Update default (v1) roles
        ProjectsMigrator.getSingleDbConfiguration(connection, String.format(CONFIG_SELECT, ROLES_KEY_NAME)).ifPresent(dbConfig -> addApplicationAdminActionsToDefaultRole(dbConfig, connection));
        //Update roles V2

        addApplicationAdminActionsToV2Roles(connection);
        //Update projects

        ProjectsMigrator.getDbConfiguration(connection, String.format(CONFIG_SELECT_LIKE, CONFIG_KEY_NAME)).forEach(dbConfig -> addApplicationAdminActionsToProject(dbConfig, connection));
    }


    /**
     * Updates the actions of the global roles with the application actions and adds the Application Admin role if missing
     *
     * @param dbConfig - general roles json
     */
    private void addApplicationAdminActionsToDefaultRole(ProjectsMigrator.DbPConfig dbConfig,
                                                         Connection connection) {
        String configuration = ProjectsMigrator.getConfigurationAsString(dbConfig);
            // A roles JSON without a roles list yields an empty Optional, and then nothing is
            // written.
            Optional<RolesEntity> rolesEntity = Optional.of(jsonUtils.readValue(configuration, RolesEntity.class))
                .filter(projectEntity -> projectEntity.getRoles() != null);

            var updatedEntity = rolesEntity
                    .map(projectEntity -> {
                        List<RoleEntity> roles = projectEntity.getRoles();
                        // Every role is updated before the presence check, so an existing
                        // Application Admin has its environment actions replaced too.
                        roles.forEach(this::updateRoleEntityActionsV1);

                        // The check is by exact name. The canned role is appended only when no
                        // role is called Application Admin, so the roles list must accept
                        // additions.
                        if (roles.stream().noneMatch(roleEntity -> roleEntity.getName().equals("Application Admin"))) {
                            roles.add(getApplicationAdminRole());
                        }
                        return projectEntity;
                    });
            updatedEntity.ifPresent(entity -> ProjectsMigrator.updateDbConfig(dbConfig, connection, entity));
    }

    private void updateRoleEntityActionsV1(RoleEntity entity) {
        String roleName = entity.getName();
        // Roles with other names pass through the switch unchanged. Each listed name sets its
        // actions to true on every environment action.
        switch (roleName) {
            case "Release Manager" -> {
                entity.getEnvironmentActions().forEach(action -> action.setAction(RoleActions.PROMOTE_APPLICATION, true));
                entity.getEnvironmentActions().forEach(action -> action.setAction(RoleActions.READ_APPLICATION, true));
            }
            case "Contributor", "Developer", "Security Manager", "Viewer" -> entity.getEnvironmentActions().forEach(action -> action.setAction(RoleActions.READ_APPLICATION, true));
            // Application Admin's environment actions are replaced wholesale by the canned role's
            // rather than merged.
            case "Application Admin" -> entity.setEnvironmentActions(CannedRoles.DEFAULT_APPLICATION_ADMIN.getEnvironmentActions());
            case "Project Admin" -> entity.getEnvironmentActions().forEach(action -> {
                action.setAction(RoleActions.READ_APPLICATION, true);
                action.setAction(RoleActions.BIND_APPLICATION, true);
                action.setAction(RoleActions.CREATE_APPLICATION, true);
                action.setAction(RoleActions.DELETE_APPLICATION, true);
                action.setAction(RoleActions.PROMOTE_APPLICATION, true);
            });
        }
    }

    /**
     * Every field is copied from CannedRoles.DEFAULT_APPLICATION_ADMIN, so both JSON paths add the
     * same role.
     */
    private RoleEntity getApplicationAdminRole() {
        return RoleEntity.builder()
                .name(CannedRoles.DEFAULT_APPLICATION_ADMIN.getName())
                .description(CannedRoles.DEFAULT_APPLICATION_ADMIN.getDescription())
                .type(CannedRoles.DEFAULT_APPLICATION_ADMIN.getType())
                .environmentActions(CannedRoles.DEFAULT_APPLICATION_ADMIN.getEnvironmentActions())
                .mask(CannedRoles.DEFAULT_APPLICATION_ADMIN.getMask())
                .build();
    }

    private void addApplicationAdminActionsToV2Roles(Connection connection) throws SQLException {
        List<String> roleNames = List.of("Release Manager", "Contributor", "Developer", "Viewer", "Security Manager", "Application Admin", "Project Admin");
        // The list must be mutable, because addApplicationAdminRoleV2IfNotExist may append to it.
        List<ProjectsMigrator.DbRole> roles = ProjectsMigrator.getRolesByName(connection, roleNames);

        // If Application Admin role doesn't exist, add the default one
        addApplicationAdminRoleV2IfNotExist(connection, roles);

        for (ProjectsMigrator.DbRole role : roles) {
            // A role with no stored environment actions is skipped, since there is no row to OR
            // the masks into.
            List<ProjectsMigrator.DbEnvironmentActions> envActions = ProjectsMigrator.getEnvironmentActionsForRole(connection, role.id());
            if (envActions.isEmpty()) {
                log.warn("Role with id {} has no environment actions. Skipping application actions update for Projects V2 roles.", role.id());
                continue;
            }
            List<ProjectsMigrator.DbEnvironmentActions> updatedEnvActions = updateRoleEntityActionsV2(role, envActions);
            ProjectsMigrator.updateEnvironmentActionsForRole(connection, updatedEnvActions);
        }
    }

    private void addApplicationAdminRoleV2IfNotExist(Connection connection, List<ProjectsMigrator.DbRole> roles) throws SQLException {
        boolean applicationAdminExists = roles.stream().anyMatch(role -> "Application Admin".equals(role.name()));
        if (applicationAdminExists) {
            return;
        }
        ProjectsMigrator.NewRoleEntity defaultApplicationAdminRole = ProjectsMigrator.getDefaultApplicationAdminRole();
        Long defaultProjectId = ProjectsMigrator.getDefaultProjectId(connection);
        // -1 means there is no default project to hold the role, so none is added.
        if (defaultProjectId == -1L) {
            return;
        }
        // The id is taken only after the default project is known, so no id is consumed when the
        // role cannot be added.
        long nextId = getNextId(connection);
        ProjectsMigrator.DbRole appAdminRole = ProjectsMigrator.toDbRole(defaultApplicationAdminRole, defaultProjectId, nextId);
        ProjectsMigrator.insertRole(connection, appAdminRole, defaultApplicationAdminRole);

        // Appending the new role lets the caller's loop also OR the application masks into its
        // environment actions.
        roles.add(appAdminRole);
    }

    private long getNextId(Connection connection) throws SQLException {
        // A fresh generator over access_unique_ids for the roles key is built on every call, and
        // initialize runs before nextId.
        RangeBasedIdGenerator idGeneratorService = new RangeBasedIdGenerator(new MigrationDatabaseHelper(connection),
                1000L, "access_unique_ids",
                "roles", 30);
        idGeneratorService.initialize();
        return idGeneratorService.nextId();
    }

    @Nonnull
    private List<ProjectsMigrator.DbEnvironmentActions> updateRoleEntityActionsV2(ProjectsMigrator.DbRole role, List<ProjectsMigrator.DbEnvironmentActions> envActions) {
        // Masks are OR-ed into the stored value, so existing bits survive and a second run adds
        // nothing. Example: a Viewer row gains only the READ_APPLICATION bit, while Application
        // Admin and Project Admin gain all five application bits.
        return envActions.stream()
                .map(action -> {
                    long updatedActions = action.actions();
                    switch (role.name()) {
                        case "Release Manager" -> updatedActions |= RoleActions.PROMOTE_APPLICATION.getMask()
                                | RoleActions.READ_APPLICATION.getMask();
                        case "Contributor", "Developer", "Viewer", "Security Manager" ->
                                updatedActions |= RoleActions.READ_APPLICATION.getMask();
                        case "Application Admin", "Project Admin" -> updatedActions
                                |= RoleActions.CREATE_APPLICATION.getMask()
                                | RoleActions.PROMOTE_APPLICATION.getMask()
                                | RoleActions.BIND_APPLICATION.getMask()
                                | RoleActions.DELETE_APPLICATION.getMask()
                                | RoleActions.READ_APPLICATION.getMask();
                    }
                    // Each row is rebuilt with toBuilder, which keeps its other fields.
                    return action.toBuilder().actions(updatedActions).build();
                }).toList();
    }

    /**
     * Project roles are a map keyed by role name. computeIfAbsent looks up the key Application
     * Admin, not the role's own name field, and every project that has a roles map is written
     * back.
     */
    private void addApplicationAdminActionsToProject(ProjectsMigrator.DbPConfig dbConfig, Connection connection) {
        String configuration = ProjectsMigrator.getConfigurationAsString(dbConfig);
        Optional.of(jsonUtils.readValue(configuration, ProjectEntity.class))
                .filter(projectEntity -> projectEntity.getRoles() != null)
                .ifPresent(projectEntity -> {

                    // Update existing roles' actions
                    projectEntity.getRoles().forEach((key, value) -> updateRoleEntityActionsV1(value));
                    // If Application Admin role doesn't exist in this project, add the default one
                    projectEntity.getRoles().computeIfAbsent("Application Admin", ignored -> getApplicationAdminRole());

                    ProjectsMigrator.updateDbConfig(dbConfig, connection, projectEntity);
                })
        ;
    }
}
