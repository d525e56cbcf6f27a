/*
 * Grants application-version permissions to the built-in role names in three stores, and takes
 * PROMOTE_APPLICATION away from every role it visits. migrate first rewrites the global roles JSON
 * kept under one key of access_platform_config. It then rewrites each per-project JSON config
 * whose key matches the LIKE pattern, and last the bitset rows behind each row of access_roles.
 * The JSON stores go through updateRoleEntityActionsV1, which edits RoleEntity objects in place
 * before ProjectsMigrator writes them back. The table rows go through updateRoleEntityActionsV2,
 * which returns rebuilt DbEnvironmentActions for ProjectsMigratorBitSet to save. Both switches
 * carry the same name-to-permission table, so a change to one needs the same change in the other.
 */
package org.jalrenor.access.server.db.migration;

import static org.jalrenor.access.server.service.projects.RoleActions.*;

import jakarta.annotation.Nonnull;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.projects.RolesEntity;
import org.jalrenor.common.JsonUtils;

@Slf4j
public class AbstractV7_1153_4_0__AddApplicationVersionRoleActions extends BaseJavaMigration {
    /**
     * Shared JSON mapper that turns the stored configuration strings into ProjectEntity or
     * RolesEntity objects.
     */
    public static final JsonUtils jsonUtils = JsonUtils.getInstance();
    private static final String ROLES_KEY_NAME = "roles.v2.global.configuration";
    private static final String CONFIGS_TABLE = "access_platform_config";
    /**
     * String.format fills %s with a fixed constant, giving an exact-match query for one config
     * row.
     */
    private static final String CONFIG_SELECT = "SELECT * FROM " + CONFIGS_TABLE + " WHERE config_key = '%s'";
    /**
     * The % here is an SQL LIKE wildcard, not a format specifier. It is passed to String.format as
     * an argument, so it survives into the query as WHERE config_key LIKE
     * 'projects.%.configuration' and matches every key of that shape.
     */
    private static final String CONFIG_KEY_NAME = "projects.%.configuration";
    private static final String CONFIG_SELECT_LIKE = "SELECT * FROM " + CONFIGS_TABLE + "  WHERE config_key LIKE '%s' ";

    @Override
    public void migrate(Context context) throws Exception {
        log.info("Add Application Version role actions to existing roles");
        Connection connection = context.getConnection();
        // The global defaults are handled first. If no row has the roles key, the Optional is
        // empty and this store is skipped.
        Optional<ProjectsMigrator.DbPConfig> dbConfig =
                ProjectsMigrator.getSingleDbConfiguration(
                        connection, String.format(CONFIG_SELECT, ROLES_KEY_NAME));
        dbConfig.ifPresent(
                config -> addApplicationVersionActionsToDefaultRole(config, connection));

        // Every matching project config is rewritten. An empty result leaves the project configs
        // untouched.
        Collection<ProjectsMigrator.DbPConfig> projectsConfig =
                ProjectsMigrator.getDbConfiguration(
                        connection, String.format(CONFIG_SELECT_LIKE, CONFIG_KEY_NAME));
        projectsConfig.forEach(config -> addApplicationVersionActionsToProject(config, connection));

        // Runs last, over the relational role tables. A SQLException from this step propagates out
        // of migrate.
        addApplicationVersionActionsToV2Roles(connection);
    }

    /**
     * Walks every row of access_roles, not only the built-in names. Roles whose names match no
     * case still lose PROMOTE_APPLICATION, because updateRoleEntityActionsV2 clears that bit
     * before its switch.
     */
    private void addApplicationVersionActionsToV2Roles(Connection connection) throws SQLException {
        List<ProjectsMigratorBitSet.DbRole> roles = getAllRoles(connection);
        for (ProjectsMigratorBitSet.DbRole role : roles) {
            List<ProjectsMigratorBitSet.DbEnvironmentActions> envActions =
                    ProjectsMigratorBitSet.getEnvironmentActionsForRoleBitSet(
                            connection, role.id());
            // A role without environment-action rows has nothing to patch, so it is logged and
            // skipped rather than saved as an empty list.
            if (envActions.isEmpty()) {
                log.warn(
                        "Role with id {} has no environment actions. Skipping application actions update for Projects V2 roles.",
                        role.id());
                continue;
            }
            List<ProjectsMigratorBitSet.DbEnvironmentActions> updatedEnvActions =
                    updateRoleEntityActionsV2(role, envActions);
            // One save per role, carrying all of that role's rebuilt environment-action rows.
            ProjectsMigratorBitSet.updateEnvironmentActionsForRoleBitSet(
                    connection, updatedEnvActions);
        }
    }

    /**
     * Parses one project config, whose roles are a map keyed by name; only the map values are
     * patched. Optional.of throws if readValue returns null, so a config that parses to null stops
     * the migration rather than being skipped. A project with a null roles map is skipped by the
     * filter. When roles exist, the config is written back whether or not any role matched a known
     * name.
     */
    private void addApplicationVersionActionsToProject(
            ProjectsMigrator.DbPConfig dbConfig, Connection connection) {
        String configuration = ProjectsMigrator.getConfigurationAsString(dbConfig);
        Optional.of(jsonUtils.readValue(configuration, ProjectEntity.class))
                .filter(projectEntity -> projectEntity.getRoles() != null)
                .ifPresent(
                        projectEntity -> {
                            projectEntity
                                    .getRoles()
                                    .forEach(
                                            (key, value) -> {
                                                updateRoleEntityActionsV1(value);
                                            });
                            ProjectsMigrator.updateDbConfig(dbConfig, connection, projectEntity);
                        });
    }

    /**
     * Same flow as the project path, but for the global RolesEntity, whose roles are a collection
     * of RoleEntity rather than a map. The config is saved even if no name matched.
     */
    private void addApplicationVersionActionsToDefaultRole(
            ProjectsMigrator.DbPConfig dbConfig, Connection connection) {
        String configuration = ProjectsMigrator.getConfigurationAsString(dbConfig);
        Optional.of(jsonUtils.readValue(configuration, RolesEntity.class))
                .filter(roleEntity -> roleEntity.getRoles() != null)
                .ifPresent(
                        roleEntity -> {
                            roleEntity.getRoles().forEach(this::updateRoleEntityActionsV1);
                            ProjectsMigrator.updateDbConfig(dbConfig, connection, roleEntity);
                        });
    }

    /**
     * Edits the entity's environment actions in place and returns nothing, so the caller must save
     * the owning config afterwards. The String switch matches names exactly and case-sensitively,
     * and a null name throws NullPointerException. Example: a role named Viewer has
     * PROMOTE_APPLICATION turned off and READ_APPLICATION_VERSION turned on in each of its
     * environment actions. A role named Auditor only loses PROMOTE_APPLICATION.
     */
    private void updateRoleEntityActionsV1(RoleEntity entity) {
        String roleName = entity.getName();
        // Runs for every role before the switch, including names that fall through to default.
        entity.getEnvironmentActions()
                .forEach(action -> action.setBitSetActions(PROMOTE_APPLICATION, false));
        // Uses the name Application Admin; the rename migration in this package later changes that
        // name to AppTrust Manager.
        switch (roleName) {
            case "Release Manager":
                entity.getEnvironmentActions()
                        .forEach(action -> action.setBitSetActions(READ_APPLICATION_VERSION, true));
                entity.getEnvironmentActions()
                        .forEach(
                                action ->
                                        action.setBitSetActions(
                                                PROMOTE_APPLICATION_VERSION, true));
                break;
            case "Contributor":
                entity.getEnvironmentActions()
                        .forEach(action -> action.setBitSetActions(READ_APPLICATION_VERSION, true));
                entity.getEnvironmentActions()
                        .forEach(
                                action ->
                                        action.setBitSetActions(
                                                CREATE_APPLICATION_VERSION, true));
                entity.getEnvironmentActions()
                        .forEach(
                                action ->
                                        action.setBitSetActions(
                                                ANNOTATE_APPLICATION_VERSION, true));
                entity.getEnvironmentActions()
                        .forEach(action -> action.setBitSetActions(BIND_APPLICATION, true));
                break;
            case "Developer":
                entity.getEnvironmentActions()
                        .forEach(action -> action.setBitSetActions(READ_APPLICATION_VERSION, true));
                entity.getEnvironmentActions()
                        .forEach(
                                action ->
                                        action.setBitSetActions(
                                                CREATE_APPLICATION_VERSION, true));
                entity.getEnvironmentActions()
                        .forEach(
                                action ->
                                        action.setBitSetActions(
                                                ANNOTATE_APPLICATION_VERSION, true));
                entity.getEnvironmentActions()
                        .forEach(
                                action ->
                                        action.setBitSetActions(
                                                DELETE_APPLICATION_VERSION, true));
                entity.getEnvironmentActions()
                        .forEach(action -> action.setBitSetActions(BIND_APPLICATION, true));
                break;
            // This is the only case that grants CREATE_APPLICATION; the V2 switch grants the same
            // to this role.
            case "Security Manager":
                entity.getEnvironmentActions()
                        .forEach(action -> action.setBitSetActions(READ_APPLICATION_VERSION, true));
                entity.getEnvironmentActions()
                        .forEach(action -> action.setBitSetActions(CREATE_APPLICATION, true));
                break;
            case "Viewer":
                entity.getEnvironmentActions()
                        .forEach(action -> action.setBitSetActions(READ_APPLICATION_VERSION, true));
                break;
            // Both admin names share this branch by fall-through. They get all five version
            // actions in a single pass over the environment actions, but, unlike Contributor and
            // Developer, not BIND_APPLICATION.
            case "Project Admin":
            case "Application Admin":
                entity.getEnvironmentActions()
                        .forEach(
                                action -> {
                                    action.setBitSetActions(READ_APPLICATION_VERSION, true);
                                    action.setBitSetActions(CREATE_APPLICATION_VERSION, true);
                                    action.setBitSetActions(ANNOTATE_APPLICATION_VERSION, true);
                                    action.setBitSetActions(DELETE_APPLICATION_VERSION, true);
                                    action.setBitSetActions(PROMOTE_APPLICATION_VERSION, true);
                                });
                break;
            default:
                // No action needed for other role types
                break;
        }
    }

    /**
     * Returns a new list with one rebuilt DbEnvironmentActions per input, in the same order. Each
     * BitSet is changed only with set and clear, so running it twice on the same bits gives the
     * same result. BitSet takes int indexes, so each bit position is narrowed with a cast.
     */
    @Nonnull
    private List<ProjectsMigratorBitSet.DbEnvironmentActions> updateRoleEntityActionsV2(
            ProjectsMigratorBitSet.DbRole role,
            List<ProjectsMigratorBitSet.DbEnvironmentActions> envActions) {
        return envActions.stream()
                .map(
                        action -> {
                            // The BitSet returned by the record accessor is edited here and then
                            // handed to the builder below.
                            BitSet bitSetAction = action.bitSetActions();
                            // Cleared before the switch so that every role loses this bit, as in
                            // the V1 path. Example: a Viewer row holding {PROMOTE_APPLICATION, X}
                            // becomes {X, READ_APPLICATION_VERSION}.
                            bitSetAction.clear((int) PROMOTE_APPLICATION.getBitPosition());
                            switch (role.name()) {
                                case "Release Manager":
                                    bitSetAction.set(
                                            (int) READ_APPLICATION_VERSION.getBitPosition());
                                    bitSetAction.set(
                                            (int) PROMOTE_APPLICATION_VERSION.getBitPosition());
                                    break;
                                case "Contributor":
                                    bitSetAction.set(
                                            (int) READ_APPLICATION_VERSION.getBitPosition());
                                    bitSetAction.set(
                                            (int) CREATE_APPLICATION_VERSION.getBitPosition());
                                    bitSetAction.set(
                                            (int) ANNOTATE_APPLICATION_VERSION.getBitPosition());
                                    bitSetAction.set((int) BIND_APPLICATION.getBitPosition());
                                    break;
                                case "Developer":
                                    bitSetAction.set(
                                            (int) READ_APPLICATION_VERSION.getBitPosition());
                                    bitSetAction.set(
                                            (int) CREATE_APPLICATION_VERSION.getBitPosition());
                                    bitSetAction.set(
                                            (int) ANNOTATE_APPLICATION_VERSION.getBitPosition());
                                    bitSetAction.set(
                                            (int) DELETE_APPLICATION_VERSION.getBitPosition());
                                    bitSetAction.set((int) BIND_APPLICATION.getBitPosition());
                                    break;
                                case "Security Manager":
                                    bitSetAction.set(
                                            (int) READ_APPLICATION_VERSION.getBitPosition());
                                    bitSetAction.set((int) CREATE_APPLICATION.getBitPosition());
                                    break;
                                case "Viewer":
                                    bitSetAction.set(
                                            (int) READ_APPLICATION_VERSION.getBitPosition());
                                    break;
                                // This case-label list matches either name, like the fall-through
                                // pair in the V1 switch.
                                case "Application Admin", "Project Admin":
                                    bitSetAction.set(
                                            (int) READ_APPLICATION_VERSION.getBitPosition());
                                    bitSetAction.set(
                                            (int) CREATE_APPLICATION_VERSION.getBitPosition());
                                    bitSetAction.set(
                                            (int) ANNOTATE_APPLICATION_VERSION.getBitPosition());
                                    bitSetAction.set(
                                            (int) DELETE_APPLICATION_VERSION.getBitPosition());
                                    bitSetAction.set(
                                            (int) PROMOTE_APPLICATION_VERSION.getBitPosition());
                                    break;
                                default:
                                    // No action needed for other role types
                                    break;
                            }
                            // toBuilder keeps every other field of the record and replaces only
                            // the bit set.
                            return action.toBuilder().bitSetActions(bitSetAction).build();
                        })
                .toList();
    }

    /**
     * Public and static, so it can be called without an instance. Loads the id and name of every
     * row with no filter or ordering; an empty table yields an empty list. The statement and the
     * result set are both closed by try-with-resources, even if reading a row fails.
     */
    public static List<ProjectsMigratorBitSet.DbRole> getAllRoles(Connection connection)
            throws SQLException {
        List<ProjectsMigratorBitSet.DbRole> roles = new ArrayList<>();
        String fetchRolesQuery = "SELECT id, name FROM access_roles";
        try (PreparedStatement preparedStatement = connection.prepareStatement(fetchRolesQuery);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            while (resultSet.next()) {
                roles.add(
                        ProjectsMigratorBitSet.DbRole.builder()
                                .id(resultSet.getLong("id"))
                                .name(resultSet.getString("name"))
                                .build());
            }
        }
        return roles;
    }
}
