/*
 * Rebuilds role rows for every project except the one keyed "default", reading role definitions
 * from JSON config rows and writing them to access_roles and access_role_environment_actions.
 * migrate loads project and environment key-to-id maps into fields the helpers read, then deletes
 * every role outside the default project together with its environment actions. Next it replaces
 * the default project's project-admin environment actions with those in the global roles config.
 * Last it inserts each other project's own roles under newly generated ids, then their environment
 * actions. A missing "default" project stops it before anything is deleted; a missing global roles
 * config stops it after the deletion.
 */
package org.jalrenor.access.server.db.migration;

import jakarta.annotation.Nullable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.apache.logging.log4j.util.Strings;
import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.bootstrap.CannedRoles;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.model.project.EnvironmentRoleEntity;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.projects.ProjectUtils;
import org.jalrenor.access.server.service.projects.RolesEntity;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.storage.id.RangeBasedIdGenerator;
import org.jalrenor.storage.util.DaoUtils;

@Slf4j
@SuppressWarnings("checkstyle:ClassDataAbstractionCoupling")
public class AbstractV7_1122_0_0__MigrateProjectRolesOnceAgain extends BaseJavaMigration {
    /**
     * Shared JSON reader that parses the stored configuration strings into RolesEntity and
     * ProjectEntity.
     */
    public static final JsonUtils jsonUtils = JsonUtils.getInstance();
    private static final String CONFIGS_TABLE = "access_platform_config";
    private static final String ROLES_KEY_NAME = "roles.v2.global.configuration";
    private static final String PROJECTS_KEY_NAME = "projects.%.configuration";
    /**
     * Only the table name is filled in here and "%s" stays inside the quotes, giving SELECT * FROM
     * access_platform_config WHERE config_key = '%s', so a key can be formatted in later.
     */
    private static final String CONFIG_SELECT = "SELECT * FROM %s WHERE config_key = '%s'".formatted(CONFIGS_TABLE, "%s");
    /**
     * Same two-stage formatting; with PROJECTS_KEY_NAME the LIKE pattern's "%" matches any text
     * between "projects." and ".configuration", so one query returns every project's config row.
     */
    private static final String CONFIG_SELECT_LIKE = "SELECT * FROM %s WHERE config_key LIKE '%s'".formatted(CONFIGS_TABLE, "%s");
    /**
     * Created per run in migrate; toDbRole draws each new role id from it.
     */
    private RangeBasedIdGenerator idGeneratorService;
    /**
     * Maps project_key to access_projects.id; filled in migrate before any helper reads it, and a
     * repeated key keeps the id of the last row read.
     */
    private Map<String, Long> projectKeyToId;
    /**
     * Maps environment_key to access_environments.id; toEnvActions drops any environment action
     * whose name is not a key here.
     */
    private Map<String, Long> envNameToId;

    @Override
    public void migrate(Context context) throws Exception {
        Connection connection = context.getConnection();
        // Ids come from the "roles" range kept in the access_unique_ids table, reached through the
        // migration's own connection.
        this.idGeneratorService = new RangeBasedIdGenerator(
                new MigrationDatabaseHelper(connection),
                1000L,
                "access_unique_ids",
                "roles",
                30
        );
        // Runs before any nextId call made by toDbRole.
        idGeneratorService.initialize();

        projectKeyToId = getAllProjectKeyAndId(connection);
        // Without a "default" entry there is no project id whose roles should be kept, so nothing
        // is deleted or written.
        if (projectKeyToId.isEmpty() || !projectKeyToId.containsKey("default")) {
            log.info("No projects found, skipping migration");
            return;
        }
        // Deletion happens before the global roles check, so a run with no global roles config
        // still leaves non-default projects with no roles.
        clearProjectRoles(connection);

        // Loaded only now because clearing does not use it, while every later helper does.
        envNameToId = getAllEnvironmentNameAndId(connection);

        RolesEntity rolesEntity = getGlobalRoles(connection);
        if (rolesEntity == null) {
            return;
        }

        migrateGlobalProjectAdminRole(connection, rolesEntity);
        migrateProjectRoles(connection, rolesEntity);
    }

    /**
     * Environment actions are removed first, then the roles themselves, for the same id list.
     */
    private void clearProjectRoles(Connection connection) throws SQLException {
        Long defaultProjectId = projectKeyToId.get("default");
        List<Long> ids = getRelevantRoleIds(connection, defaultProjectId);
        deleteEnvActions(connection, ids);
        deleteRoles(connection, ids);
    }

    private void deleteEnvActions(Connection connection, List<Long> ids) throws SQLException {
        for (Long id : ids) {
            DbMigrationUtils.executeUpdate(
                    connection,
                    "DELETE FROM access_role_environment_actions WHERE role_id = ?",
                    id);
        }
    }

    private void deleteRoles(Connection connection, List<Long> ids) throws SQLException {
        for (Long id : ids) {
            DbMigrationUtils.executeUpdate(
                    connection,
                    "DELETE FROM access_roles WHERE id = ?",
                    id);
        }
    }

    /**
     * Collects ids of roles whose project differs from the default; rows with a NULL project_id
     * are not returned, since a comparison with NULL is never true in SQL.
     */
    private List<Long> getRelevantRoleIds(Connection connection, Long defaultProjectId) throws SQLException {
        List<Long> ids = new ArrayList<>();
        String sql = """
                SELECT id
                FROM access_roles
                WHERE project_id != ?""";
        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setLong(1, defaultProjectId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    ids.add(resultSet.getLong("id"));
                }
            }
        }
        return ids;
    }

    /**
     * Touches only the default project's PROJECT_ADMIN row, and only when the global config holds
     * a role of that name and the row exists; the role row is left as is and only its environment
     * actions change.
     */
    private void migrateGlobalProjectAdminRole(Connection connection, RolesEntity rolesEntity) throws SQLException {
        Long defaultProjectId = projectKeyToId.get("default");

        Optional<RoleEntity> adminRole = rolesEntity.getRoles().stream()
                .filter(role -> CannedRoles.PROJECT_ADMIN.getName().equals(role.getName()))
                .findFirst();

        if (adminRole.isPresent()) {
            Long id = getProjectAdminId(connection, defaultProjectId);
            // -1 is getProjectAdminId's not-found marker.
            if (id != -1L) {
                updateAdminEnvActions(
                        connection,
                        toEnvActions(DbRole.builder().id(id).predefined(true).build(), adminRole.get())
                );
            }
        }

        log.info("Successfully update global project admin role");
    }

    /**
     * Returns null when no config row has the global roles key, which makes migrate stop right
     * after the clearing step.
     */
    @Nullable
    private static RolesEntity getGlobalRoles(Connection connection) throws SQLException {
        Optional<ProjectsMigrator.DbPConfig> config;
        config = ProjectsMigrator.getSingleDbConfiguration(connection, CONFIG_SELECT.formatted(ROLES_KEY_NAME));
        if (config.isEmpty()) {
            log.info("Skipped global project admin role migration, empty");
            return null;
        }
        return jsonUtils.readValue(config.get().getConfiguration(), RolesEntity.class);
    }

    /**
     * The role name and project id are inlined into the query text; the first matching id is
     * returned, or -1 when there is none.
     */
    private Long getProjectAdminId(Connection connection, Long defaultProjectId) throws SQLException {
        String sql = """
                SELECT id
                FROM access_roles
                WHERE name = '%s'
                AND project_id = %s""".formatted(CannedRoles.PROJECT_ADMIN.getName(), defaultProjectId);
        try (PreparedStatement preparedStatement = connection.prepareStatement(sql);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            if (resultSet.next()) {
                return resultSet.getLong("id");
            }
        }
        return -1L;
    }

    /**
     * An empty list leaves the existing rows in place, so a config admin role whose environments
     * are all unknown keeps its old actions.
     */
    private void updateAdminEnvActions(Connection connection, List<DbEnvironmentActions> envActions) throws SQLException {
        if (envActions == null || envActions.isEmpty()) return;

        // All entries come from one DbRole, so the first entry's role id is the role id of the
        // whole list; old rows are removed before the new ones are added.
        DbMigrationUtils.executeUpdate(
                connection,
                "DELETE FROM access_role_environment_actions WHERE role_id = ?",
                envActions.get(0).getRoleId());
        insertEnvActions(connection, envActions);
    }

    /**
     * Project admin is left out of the global name set, so it is kept per project even though it
     * exists globally; every other role whose name matches a global role is skipped.
     */
    private void migrateProjectRoles(Connection connection, RolesEntity globalRoles) throws SQLException {
        Set<ProjectsMigrator.DbPConfig> projects =
                ProjectsMigrator.getDbConfiguration(connection, CONFIG_SELECT_LIKE.formatted(PROJECTS_KEY_NAME));
        Set<String> globalRoleNames = globalRoles.getRoles().stream()
                .map(RoleEntity::getName)
                .filter(Predicate.not(CannedRoles.PROJECT_ADMIN.getName()::equals))
                .collect(Collectors.toSet());
        // One map per kept project, from a new DbRole with a freshly drawn id to the RoleEntity it
        // came from; projects with no roles map, the "default" key, or a key missing from
        // access_projects are skipped.
        List<Map<DbRole, RoleEntity>> dbRolesAndEntity = projects.stream()
                .map(projectConfig -> jsonUtils.readValue(projectConfig.getConfiguration(), ProjectEntity.class))
                .filter(proj -> !"default".equals(proj.getProjectKey())) // filter out default key
                .filter(project -> Objects.nonNull(project.getRoles()))
                .filter(project -> projectKeyToId.containsKey(project.getProjectKey()))
                .map(projectEntity -> projectEntity.getRoles().values().stream()
                        .filter(role -> !globalRoleNames.contains(role.getName()))
                        .map(roleEntity -> CannedRoles.PROJECT_ADMIN.getName().equals(roleEntity.getName())
                                ? buildProjectAdminRole(projectEntity, roleEntity)
                                : roleEntity)
                        .collect(Collectors.toMap(
                                role -> toDbRole(role, projectKeyToId.get(projectEntity.getProjectKey())),
                                Function.identity())))
                .toList();
        // For each project the role rows are inserted before the environment action rows that
        // carry their ids.
        for (Map<DbRole, RoleEntity> role : dbRolesAndEntity) {
            insertRoles(connection, new ArrayList<>(role.keySet()));
            insertEnvActions(connection, toDbEnvActions(role));
        }
        log.info("Successfully migrated project roles");
    }

    /**
     * Gives the project-admin role one environment action per project environment, each with the
     * project-admin mask without managing roles, replacing whatever actions it had; with no
     * environments it ends up with none. The role's own mask is then set from the project's flags.
     */
    private RoleEntity buildProjectAdminRole(ProjectEntity projectEntity, RoleEntity roleEntity) {
        Map<String, EnvironmentEntity> environments = projectEntity.getEnvironments();
        if (environments == null || environments.isEmpty()) {
            return setProjectAdminMask(
                    projectEntity,
                    roleEntity.toBuilder().clearEnvironmentActions().build());
        }
        List<EnvironmentRoleEntity> environmentRoleEntities = environments.values().stream()
                .map(env -> EnvironmentRoleEntity.builder()
                        .name(env.getId())
                        .mask(CannedRoles.getProjectAdminMaskWithoutManageRoles())
                        .build())
                .toList();
        return setProjectAdminMask(projectEntity, roleEntity.toBuilder().clearEnvironmentActions()
                .environmentActions(environmentRoleEntities).build());
    }

    /**
     * The project's three admin flags decide the role's own mask through ProjectUtils.
     */
    private static RoleEntity setProjectAdminMask(ProjectEntity projectEntity, RoleEntity roleEntity) {
        return roleEntity.toBuilder().mask(ProjectUtils.getProjectAdminRoleManageMask(
                projectEntity.isProjectAdminCanManageMembers(),
                projectEntity.isProjectAdminCanManageResources(),
                projectEntity.isProjectAdminCanIndexResources()
        )).build();
    }

    private Map<String, Long> getAllProjectKeyAndId(Connection connection) throws SQLException {
        Map<String, Long> ids = new HashMap<>();
        String sql =
                """
                        SELECT id, project_key
                        FROM access_projects""";
        try (PreparedStatement preparedStatement = connection.prepareStatement(sql);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            while (resultSet.next()) {
                ids.put(resultSet.getString("project_key"), resultSet.getLong("id"));
            }
        }
        return ids;
    }

    private Map<String, Long> getAllEnvironmentNameAndId(Connection connection) throws SQLException {
        Map<String, Long> ids = new HashMap<>();
        String sql = """
                SELECT id, environment_key
                FROM access_environments""";
        try (PreparedStatement preparedStatement = connection.prepareStatement(sql);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            while (resultSet.next()) {
                ids.put(resultSet.getString("environment_key"), resultSet.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * Column order in the SQL matches the order of the extractor functions; predefined is written
     * as a byte through DaoUtils.
     */
    private void insertRoles(Connection connection, List<DbRole> dbRoles) throws SQLException {
        DbMigrationUtils.executeBatchUpdate(
                connection,
                "INSERT INTO access_roles (id, role_key, name, description, created, modified, actions, predefined, project_id) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                dbRoles,
                DbRole::getId,
                DbRole::getRoleKey,
                DbRole::getName,
                DbRole::getDescription,
                DbRole::getCreated,
                DbRole::getModified,
                DbRole::getActions,
                dbRole -> DaoUtils.booleanAsByte(dbRole.isPredefined()),
                DbRole::getProjectId);
    }

    /**
     * Flattens every role's environment actions into one list for a single batch insert.
     */
    private List<DbEnvironmentActions> toDbEnvActions(Map<DbRole, RoleEntity> roles) {
        return roles.entrySet().stream()
                .map(entry -> toEnvActions(entry.getKey(), entry.getValue()))
                .flatMap(List::stream)
                .toList();
    }

    private void insertEnvActions(Connection connection, List<DbEnvironmentActions> dbEnvironmentActions) throws SQLException {
        DbMigrationUtils.executeBatchUpdate(
                connection,
                "INSERT INTO access_role_environment_actions (role_id, environment_id, actions) VALUES (?, ?, ?)",
                dbEnvironmentActions,
                DbEnvironmentActions::getRoleId,
                DbEnvironmentActions::getEnvironmentId,
                DbEnvironmentActions::getActions);
    }

    /**
     * Each environment action is resolved by name against envNameToId; unknown names are dropped
     * rather than failing, so the result can be shorter than the role's actions or empty.
     */
    private List<DbEnvironmentActions> toEnvActions(DbRole dbRole, RoleEntity role) {
        return role.getEnvironmentActions().stream()
                .map(envAction -> {
                    Long environmentId = envNameToId.get(envAction.getName());
                    if (environmentId == null) return null;
                    return DbEnvironmentActions.builder()
                            .roleId(dbRole.getId())
                            .environmentId(environmentId)
                            .actions(envAction.getMask())
                            .build();
                })
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Each call draws a new id, so calling it twice for one role gives two distinct rows; created
     * and modified share one timestamp, and only the project-admin role is marked predefined.
     */
    private DbRole toDbRole(RoleEntity roleEntity, long projectId) {
        long now = ClockUtils.epochMillis();
        return DbRole.builder()
                .id(idGeneratorService.nextId())
                .roleKey(toSnakeCase(roleEntity.getName()))
                .name(roleEntity.getName())
                .created(now)
                .modified(now)
                .actions(roleEntity.getMask())
                .description(roleEntity.getDescription())
                .projectId(projectId)
                .predefined(CannedRoles.PROJECT_ADMIN.getName().equals(roleEntity.getName()))
                .build();
    }

    /**
     * Splits on runs of non-word characters, joins with underscores and lowercases: "Read-Only
     * User" gives ["Read","Only","User"], then "read_only_user". A leading separator leaves an
     * empty first piece, so " Viewer" gives "_viewer".
     */
    private String toSnakeCase(String name) {
        return Strings.join(Arrays.asList(name.split("\\W+")), '_').toLowerCase();
    }

    /**
     * Row shape for access_role_environment_actions: role id, environment id and the action mask.
     */
    @Value
    @Builder
    static class DbEnvironmentActions {
        Long roleId;
        Long environmentId;
        Long actions;
    }

    @Value
    @Builder(toBuilder = true)
    static class DbRole {
        Long id;
        String roleKey;
        String name;
        String description;
        Long created;
        Long modified;
        Long projectId;
        Long actions;
        boolean predefined;
    }
}
