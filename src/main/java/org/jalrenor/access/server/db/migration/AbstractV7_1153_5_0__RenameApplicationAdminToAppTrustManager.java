/*
 * Moves the role named Application Admin to the name AppTrust Manager across the same three stores
 * that the role-action migrations use. migrate handles the global roles JSON first, then each
 * per-project JSON config matched by the LIKE pattern, then the access_roles table. The JSON paths
 * parse, change the roles in memory, and call ProjectsMigrator.updateDbConfig only when a rename
 * happened. The table path looks up the matching ids and updates role_key, name and description by
 * id with a parameterized statement. Matching is by exact, case-sensitive name, so roles spelled
 * any other way are left as they are.
 */
package org.jalrenor.access.server.db.migration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.db.entity.DbRole;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.projects.RolesEntity;
import org.jalrenor.common.JsonUtils;

/** Renames the 'Application Admin' role to 'AppTrust Manager' in all existing configurations. */
@Slf4j
public class AbstractV7_1153_5_0__RenameApplicationAdminToAppTrustManager
    extends BaseJavaMigration {
    /**
     * Shared JSON mapper for reading the stored configuration strings.
     */
    public static final JsonUtils jsonUtils = JsonUtils.getInstance();

    /**
     * Compared with role names and map keys using exact equality. The two values below are written
     * in every place where this name was found.
     */
    private static final String APPLICATION_ADMIN_NAME = "Application Admin";
    private static final String APPTRUST_MANAGER_NAME = "AppTrust Manager";
    private static final String APPTRUST_MANAGER_DESCRIPTION = "AppTrust Manager Role";

    private static final String ROLES_KEY_NAME = "roles.v2.global.configuration";
    private static final String CONFIGS_TABLE = "access_platform_config";
    private static final String CONFIG_SELECT =
            "SELECT * FROM " + CONFIGS_TABLE + " WHERE config_key = '%s'";
    private static final String CONFIG_KEY_NAME = "projects.%.configuration";
    /**
     * The % in CONFIG_KEY_NAME is an SQL LIKE wildcard passed in as a format argument, so
     * String.format leaves it in the query text.
     */
    private static final String CONFIG_SELECT_LIKE =
            "SELECT * FROM " + CONFIGS_TABLE + "  WHERE config_key LIKE '%s' ";
    /**
     * Positional parameters are 1 role_key, 2 name, 3 description and 4 id.
     * updateRoleNameAndDescriptionInDatabase binds them in that order.
     */
    private static final String UPDATE_ROLE_NAME_SQL =
            "UPDATE access_roles SET role_key = ?, name = ?, description = ? WHERE id = ?";

    @Override
    public void migrate(Context context) throws Exception {
        log.info("Rename Application Admin role ===> AppTrust Manager role");
        Connection connection = context.getConnection();

        // If the global roles key has no row, the Optional is empty and only the project and table
        // stores are processed.
        Optional<ProjectsMigrator.DbPConfig> defaultDbConfig =
                ProjectsMigrator.getSingleDbConfiguration(
                        connection, String.format(CONFIG_SELECT, ROLES_KEY_NAME));

        defaultDbConfig.ifPresent(
                config -> renameToAppTrustManagerInDefaultRole(config, connection));

        Collection<ProjectsMigrator.DbPConfig> projectsConfig =
                ProjectsMigrator.getDbConfiguration(
                        connection, String.format(CONFIG_SELECT_LIKE, CONFIG_KEY_NAME));

        projectsConfig.forEach(config -> renameToAppTrustManagerInProjects(config, connection));

        renameToAppTrustManagerInV2Roles(connection);
    }

    /**
     * Renames the 'Application Admin' role to 'AppTrust Manager' in the roles table.
     *
     * @param connection The database connection.
     */
    private void renameToAppTrustManagerInV2Roles(Connection connection) throws SQLException {
        // Selects the ids first, then updates each one. If no row has the old name, the list is
        // empty and nothing is written.
        List<DbRole> applicationAdminRoles = getApplicationAdminRoles(connection);

        for (DbRole role : applicationAdminRoles) {
            // role_key is derived from the new display name through ProjectsMigrator.toSnakeCase
            // rather than given as a separate constant.
            updateRoleNameAndDescriptionInDatabase(
                    connection,
                    role.getId(),
                    ProjectsMigrator.toSnakeCase(APPTRUST_MANAGER_NAME),
                    APPTRUST_MANAGER_NAME,
                    APPTRUST_MANAGER_DESCRIPTION);
            log.debug(
                    "Updated role with id {} from '{}' to '{}'",
                    role.getId(),
                    APPLICATION_ADMIN_NAME,
                    APPTRUST_MANAGER_NAME);
        }
    }

    /**
     * Renames the 'Application Admin' role to 'AppTrust Manager' in project configurations.
     *
     * @param dbConfig The database configuration to be updated
     * @param connection The database connection
     */
    private void renameToAppTrustManagerInProjects(
            ProjectsMigrator.DbPConfig dbConfig, Connection connection) {
        String configuration = ProjectsMigrator.getConfigurationAsString(dbConfig);
        Optional.of(jsonUtils.readValue(configuration, ProjectEntity.class))
                .filter(projectEntity -> projectEntity.getRoles() != null)
                .ifPresent(
                        projectEntity -> {
                            // Stays false unless the old key exists, so configs without it are
                            // never written back.
                            boolean updated = false;

                            // Checks the map key, not the RoleEntity name field. A role stored
                            // under a different key is not renamed even if its name field says
                            // Application Admin.
                            if (projectEntity.getRoles().containsKey(APPLICATION_ADMIN_NAME)) {
                                // Remove-then-put re-keys the entry, since a map key cannot be
                                // changed in place. If an entry already exists under AppTrust
                                // Manager, put replaces it with the renamed one.
                                RoleEntity appAdminRole =
                                        projectEntity.getRoles().remove(APPLICATION_ADMIN_NAME);
                                appAdminRole.setName(APPTRUST_MANAGER_NAME);
                                appAdminRole.setDescription(APPTRUST_MANAGER_DESCRIPTION);
                                projectEntity.getRoles().put(APPTRUST_MANAGER_NAME, appAdminRole);
                                updated = true;
                                log.debug(
                                        "Renamed Application Admin role to AppTrust Manager in project configuration");
                            }

                            if (updated) {
                                ProjectsMigrator.updateDbConfig(
                                        dbConfig, connection, projectEntity);
                            }
                        });
    }

    /**
     * Renames the 'Application Admin' role to 'AppTrust Manager' in default roles configuration.
     *
     * @param dbConfig The database configuration to be updated
     * @param connection The database connection
     */
    private void renameToAppTrustManagerInDefaultRole(
            ProjectsMigrator.DbPConfig dbConfig, Connection connection) {
        String configuration = ProjectsMigrator.getConfigurationAsString(dbConfig);
        // Optional.of throws if readValue returns null. A null roles collection is skipped by the
        // filter.
        Optional.of(jsonUtils.readValue(configuration, RolesEntity.class))
                .filter(roleEntity -> roleEntity.getRoles() != null)
                .ifPresent(
                        roleEntity -> {
                            // Because of findFirst, only the first entry named Application Admin
                            // is renamed. The map step returns true on a hit, and orElse gives
                            // false when nothing matches, which suppresses the write.
                            boolean updated =
                                    roleEntity.getRoles().stream()
                                            .filter(
                                                    role ->
                                                            APPLICATION_ADMIN_NAME.equals(
                                                                    role.getName()))
                                            .findFirst()
                                            .map(
                                                    role -> {
                                                        role.setName(APPTRUST_MANAGER_NAME);
                                                        role.setDescription(
                                                                APPTRUST_MANAGER_DESCRIPTION);
                                                        return true;
                                                    })
                                            .orElse(false);

                            if (updated) {
                                ProjectsMigrator.updateDbConfig(
                                        dbConfig, connection, roleEntity);
                                log.debug(
                                        "Renamed Application Admin role to AppTrust Manager in global roles configuration");
                            }
                        });
    }

    /**
     * Targets only the row with roleId. The count from executeUpdate is not checked, so an id with
     * no row changes nothing and raises no error.
     */
    private void updateRoleNameAndDescriptionInDatabase(
            Connection connection,
            Long roleId,
            String newRoleKey,
            String newRoleName,
            String newDescription)
            throws SQLException {
        try (PreparedStatement preparedStatement =
                connection.prepareStatement(UPDATE_ROLE_NAME_SQL)) {
            preparedStatement.setString(1, newRoleKey);
            preparedStatement.setString(2, newRoleName);
            preparedStatement.setString(3, newDescription);
            preparedStatement.setLong(4, roleId);
            preparedStatement.executeUpdate();
        }
    }

    /**
     * Binds the name as a parameter. The DbRole built here is the db.entity type read through
     * getId, not the ProjectsMigratorBitSet record used by the role-action migrations.
     */
    private List<DbRole> getApplicationAdminRoles(Connection connection) throws SQLException {
        List<DbRole> roles = new ArrayList<>();
        String fetchRolesQuery = "SELECT id, name FROM access_roles WHERE name = ?";
        try (PreparedStatement preparedStatement = connection.prepareStatement(fetchRolesQuery)) {
            preparedStatement.setString(1, APPLICATION_ADMIN_NAME);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    roles.add(
                            DbRole.builder()
                                    .id(resultSet.getLong("id"))
                                    .name(resultSet.getString("name"))
                                    .build());
                }
            }
        }
        return roles;
    }
}
