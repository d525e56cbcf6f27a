/*
 * Flyway migration that adds two predefined roles, "Model Governor" and "Model Developer", to the
 * global roles config, to each project config, and to the relational role tables, and sets their
 * environment actions. The JSON configs get the canned role entities when a role of that name is
 * absent. In project configs, existing roles with those names also have their environment actions
 * replaced by the canned defaults. In the relational tables, missing roles are inserted into the
 * default project with ids from a lazily built range-based generator. Then every found or inserted
 * role's action rows are overwritten with that role's mask, so the insert must run before the
 * update loop.
 */
package org.jalrenor.access.server.db.migration;

import jakarta.annotation.Nonnull;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.bootstrap.CannedRoles;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.projects.RolesEntity;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.storage.id.RangeBasedIdGenerator;

public class AbstractV7_1151_0_0__AddMlPredefinedRoles extends BaseJavaMigration {
    public static final JsonUtils jsonUtils = JsonUtils.getInstance();
    private static final String
            ROLES_KEY_NAME = "roles.v2.global.configuration",
            CONFIG_SELECT = "SELECT * FROM access_platform_config WHERE config_key = '%s'",
            CONFIG_KEY_NAME = "projects.%.configuration",
            CONFIG_SELECT_LIKE = "SELECT * FROM access_platform_config  WHERE config_key LIKE '%s' ";
            
    /**
     * Built on the first getNextId call and reused for the rest of this migration run, so several
     * inserts draw from one id range.
     */
    private RangeBasedIdGenerator idGeneratorService;


    @Override
    public void migrate(Context context) throws Exception {
        Connection connection = context.getConnection();
        ProjectsMigrator.getSingleDbConfiguration(connection, String.format(CONFIG_SELECT, ROLES_KEY_NAME))
                .ifPresent(dbConfig -> addMLRolesToDefaultRole(dbConfig, connection));

        ProjectsMigrator.getDbConfiguration(connection, String.format(CONFIG_SELECT_LIKE, CONFIG_KEY_NAME))
                .forEach(dbConfig -> addMlRolesToAllProject(dbConfig, connection));

        addMlRolesToV2Roles(connection);
    }

    private void addMlRolesToV2Roles(Connection connection) throws SQLException {
        // addRoleIfMissing appends to this list, so the returned list must be modifiable.
        List<ProjectsMigrator.DbRole> existingRoles = ProjectsMigrator.getRolesByName(
                connection, List.of("Model Governor", "Model Developer")
        );

        long defaultProjectId = ProjectsMigrator.getDefaultProjectId(connection);
        // Check if Model Governor and Model Developer roles already exist
        addRoleIfMissing(existingRoles, ProjectsMigrator.CannedRoles.DEFAULT_MODEL_GOVERNOR, defaultProjectId, connection);
        addRoleIfMissing(existingRoles, ProjectsMigrator.CannedRoles.DEFAULT_MODEL_DEVELOPER, defaultProjectId, connection);

        // Update environment actions for the found roles
        for (var role : existingRoles) {
            // Runs for pre-existing and newly inserted roles alike, because addRoleIfMissing
            // appends each inserted role to existingRoles.
            List<ProjectsMigrator.DbEnvironmentActions> envActions = ProjectsMigrator.getEnvironmentActionsForRole(connection, role.id());
            List<ProjectsMigrator.DbEnvironmentActions> updatedEnvActions = updateRoleEntityActionsV2(role, envActions);
            ProjectsMigrator.updateEnvironmentActionsForRole(connection, updatedEnvActions);
        }
    }

    /**
     * Names are compared with equals, so the check is exact and case-sensitive.
     */
    private void addRoleIfMissing(List<ProjectsMigrator.DbRole> existingRoles, ProjectsMigrator.NewRoleEntity cannedRole, long defaultProjectId, Connection connection) throws SQLException {
        // -1 means there is no default project to hold the role, so none is added.
        if (defaultProjectId != -1L && existingRoles.stream().noneMatch(role -> role.name().equals(cannedRole.getName()))) {
            // An id is drawn only when an insert will happen, so no ids are used when both roles
            // already exist.
            long nextId = getNextId(connection);
            ProjectsMigrator.DbRole dbRole = ProjectsMigrator.toDbRole(cannedRole, defaultProjectId, nextId);
            ProjectsMigrator.insertRole(connection, dbRole, cannedRole);
            // Appending here lets the caller's update loop set the environment actions of the
            // newly inserted role too.
            existingRoles.add(dbRole);
        }
    }

    private void addMlRolesToAllProject(
            ProjectsMigrator.DbPConfig dbConfig,
            Connection connection
    ) {
        String configuration = ProjectsMigrator.getConfigurationAsString(dbConfig);
        Optional
            .of(jsonUtils.readValue(configuration, ProjectEntity.class))
            .filter(projectEntity -> projectEntity.getRoles() != null)
            .ifPresent(projectEntity -> {
                // Visits every role, but updateRoleEntityActionsV1 changes only the two model
                // roles, matched by the entity's name field rather than the map key.
                projectEntity.getRoles().forEach((key, value) -> updateRoleEntityActionsV1(value));
                // computeIfAbsent adds the canned role only under a missing key; an existing entry
                // is kept, with the actions already refreshed above.
                projectEntity.getRoles().computeIfAbsent("Model Governor", k -> CannedRoles.DEFAULT_MODEL_GOVERNOR);
                projectEntity.getRoles().computeIfAbsent("Model Developer", k -> CannedRoles.DEFAULT_MODEL_DEVELOPER);
                ProjectsMigrator.updateDbConfig(dbConfig, connection, projectEntity);
            });
    }

    /**
     * Roles with any other name are left unchanged.
     */
    private void updateRoleEntityActionsV1(RoleEntity entity) {
        String roleName = entity.getName();
        switch (roleName) {
            case "Model Governor":
                entity.setEnvironmentActions(CannedRoles.DEFAULT_MODEL_GOVERNOR.getEnvironmentActions());
                break;
            case "Model Developer":
                entity.setEnvironmentActions(CannedRoles.DEFAULT_MODEL_DEVELOPER.getEnvironmentActions());
                break;
        }
    }

    @Nonnull
    private List<ProjectsMigrator.DbEnvironmentActions> updateRoleEntityActionsV2(
            ProjectsMigrator.DbRole role, List<ProjectsMigrator.DbEnvironmentActions> envActions
    ) {
        // -1 marks a role that is neither model role; those rows are returned unchanged. For the
        // two model roles, the mask replaces each row's actions instead of ORing into them, so any
        // earlier bits are dropped.
        long mask = switch (role.name()) {
            case "Model Governor" -> ProjectsMigrator.getModelGovernorMask();
            case "Model Developer" -> ProjectsMigrator.getModelDeveloperMask();
            default -> -1;
        };
        if (mask == -1) {
            return envActions;
        }
        return envActions.stream()
                .map(envAction -> envAction.toBuilder().actions(mask).build())
                .toList();
    }

    /**
     * The write-back happens whenever the roles list is non-null, even if both roles were already
     * present.
     */
    private void addMLRolesToDefaultRole(ProjectsMigrator.DbPConfig dbConfig, Connection connection) {
        String configuration = ProjectsMigrator.getConfigurationAsString(dbConfig);
        Optional<RolesEntity> rolesEntity = Optional.of(jsonUtils.readValue(configuration, RolesEntity.class))
                .filter(entity -> entity.getRoles() != null);
        Optional<RolesEntity> updatedEntity = rolesEntity.map(entity -> {
            List<RoleEntity> roles = entity.getRoles();
            addRoleIfAbsent(roles, "Model Governor", CannedRoles.DEFAULT_MODEL_GOVERNOR);
            addRoleIfAbsent(roles, "Model Developer", CannedRoles.DEFAULT_MODEL_DEVELOPER);
            return entity;
        });
        updatedEntity.ifPresent(entity -> ProjectsMigrator.updateDbConfig(dbConfig, connection, entity));
    }

    private void addRoleIfAbsent(List<RoleEntity> roles, String roleName, RoleEntity roleToAdd) {
        // Presence is decided by exact name equality; the canned entity is appended at the end of
        // the list.
        if (roles.stream().noneMatch(roleEntity -> roleEntity.getName().equals(roleName))) {
            roles.add(roleToAdd);
        }
    }

    private long getNextId(Connection connection) throws SQLException {
        // The generator is built over this migration's connection and initialized once before its
        // first nextId call; later calls reuse it.
        if (idGeneratorService == null) {
            idGeneratorService = new RangeBasedIdGenerator(
                    new MigrationDatabaseHelper(connection),
                    1000L,
                    "access_unique_ids",
                    "roles",
                    30);

            idGeneratorService.initialize();
        }
        return idGeneratorService.nextId();
    }

}
