/*
 * Rebuilds the global roles from the JSON stored under the roles.v2.global.configuration config
 * key, binding every role to the default project and inserting it with its action masks per
 * environment. migrate runs the steps in a fixed order: it empties both role tables, creates the
 * id generator that toDbRole draws from, and fills envNameToId, which toEnvActions reads. If the
 * default project or the config row is missing, only a warning is logged and both tables stay
 * empty.
 */
package org.jalrenor.access.server.db.migration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import org.apache.logging.log4j.util.Strings;
import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.bootstrap.CannedRoles;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.storage.id.RangeBasedIdGenerator;
import org.jalrenor.storage.util.DaoUtils;

@Slf4j
public abstract class AbstractV7_108_2__MigrateGlobalRoles extends BaseJavaMigration {

    public static final JsonUtils jsonUtils = JsonUtils.getInstance();

    private static final String CONFIGS_TABLE = "access_platform_config";
    private static final String ROLES_KEY_NAME = "roles.v2.global.configuration";
    private static final String CONFIG_SELECT = "SELECT * FROM access_platform_config WHERE config_key = '%s'";

    /**
     * Set by initIdGenerator; toDbRole would throw NullPointerException if it ran before that.
     */
    private RangeBasedIdGenerator idGeneratorService;
    /**
     * Maps environment_key to environment id for the default project; toEnvActions uses it to
     * resolve each role's environment names.
     */
    private Map<String, Long> envNameToId;

    @Override
    public void migrate(Context context) throws Exception {
        var connection = context.getConnection();
        // Environment actions are deleted before roles, so no row keeps the role_id of a deleted
        // role. Both deletes run even when a later step skips the migration.
        cleanRolesEnvActions(connection);
        cleanRoles(connection);
        initIdGenerator(connection);
        Long defaultProjectId = getDefaultProjectId(connection);
        // -1 is what getDefaultProjectId returns when no project has key 'default'.
        if (defaultProjectId == -1L) {
            log.warn("Skipped roles migration, default project not found");
            return;
        }
        envNameToId = getGlobalEnvNamesAndId(connection, defaultProjectId);
        migrateGlobalRoles(connection, defaultProjectId);
    }

    private void cleanRolesEnvActions(Connection connection) throws SQLException {
        var deleteRolesEnvActions = "DELETE FROM access_role_environment_actions";
        try (PreparedStatement statement = connection.prepareStatement(deleteRolesEnvActions)) {
            statement.execute();
        }
    }

    private void cleanRoles(Connection connection) throws SQLException {
        var deleteRoles = "DELETE FROM access_roles";
        try (PreparedStatement statement = connection.prepareStatement(deleteRoles)) {
            statement.execute();
        }
    }

    private void initIdGenerator(Connection connection) throws SQLException {
        idGeneratorService = new RangeBasedIdGenerator(new MigrationDatabaseHelper(connection), 1000L,
                "access_unique_ids", "roles", 30);
        idGeneratorService.initialize();
    }

    private void migrateGlobalRoles(Connection connection, Long defaultProjectId) throws SQLException {
        var config = ProjectsMigrator.getSingleDbConfiguration(connection,
                CONFIG_SELECT.formatted(ROLES_KEY_NAME));
        if (config.isEmpty()) {
            log.warn("Skipped roles migration, empty");
            return;
        }
        var rolesEntity =
                jsonUtils.readValue(config.get().getConfiguration(), ProjectsMigrator.NewRolesEntity.class);
        // Each role entity becomes a DbRole with a fresh id, the default project and its
        // predefined flag. The map keeps each entity paired with its row, so toDbEnvActions can
        // attach the entity's environment masks to the new id. Record keys compare by all fields.
        var dbRolesAndEntity = rolesEntity.getRoles().stream()
                .collect(Collectors.toMap(role ->
                    toDbRole(role, defaultProjectId).toBuilder().predefined(isRolePredefined(role)).build(),
                        Function.identity()));
        // Roles are inserted before the environment action rows that carry their ids. The HashMap
        // key set gives no particular order.
        insertRoles(connection, new ArrayList<>(dbRolesAndEntity.keySet()));
        insertEnvActions(connection, toDbEnvActions(dbRolesAndEntity));
        log.info("Successfully migrated global roles");
    }

    private Long getDefaultProjectId(Connection connection) throws SQLException {
        var sql = "SELECT id FROM access_projects WHERE project_key = 'default'";
        try (PreparedStatement preparedStatement = connection.prepareStatement(sql);
             ResultSet resultSet = preparedStatement.executeQuery()
        ) {
            if (resultSet.next()) {
                return resultSet.getLong("id");
            }
        }
        return -1L;
    }

    /**
     * Loads the given project's environments keyed by environment_key; if two rows share a key,
     * the one read last wins.
     */
    private Map<String, Long> getGlobalEnvNamesAndId(Connection connection, Long defaultProjectId) throws SQLException {
        Map<String, Long> ids = new HashMap<>();
        var sql = "SELECT id, environment_key FROM access_environments WHERE project_id = %s".formatted(defaultProjectId);
        try (PreparedStatement preparedStatement = connection.prepareStatement(sql);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            while (resultSet.next()) {
                ids.put(resultSet.getString("environment_key"), resultSet.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * A role is predefined when its name equals the name of any legacy canned role, ignoring case,
     * so 'ADMIN' would match a canned 'Admin'.
     */
    private boolean isRolePredefined(ProjectsMigrator.NewRoleEntity role) {
        return CannedRoles.LEGACY_CANNED_ROLES.stream()
                .anyMatch(r -> r.getName().equalsIgnoreCase(role.getName()));
    }

    /**
     * Extractors follow the placeholder order, not the record's: actions comes before predefined,
     * project_id is last, and predefined is stored as a byte.
     */
    private void insertRoles(Connection connection, List<DbRole> dbRoles) throws SQLException {
        DbMigrationUtils.executeBatchUpdate(
                connection,
                "INSERT INTO access_roles (id, role_key, name, description, created, modified, actions," +
                        " predefined, project_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                dbRoles,
                DbRole::id,
                DbRole::roleKey,
                DbRole::name,
                DbRole::description,
                DbRole::created,
                DbRole::modified,
                DbRole::actions,
                dbRole -> DaoUtils.booleanAsByte(dbRole.predefined()),
                DbRole::projectId
        );
    }

    private List<DbEnvironmentActions> toDbEnvActions(Map<DbRole, ProjectsMigrator.NewRoleEntity> roles) {
        return roles.entrySet().stream()
                .map(entry -> toEnvActions(entry.getKey(), entry.getValue()))
                .flatMap(Collection::stream)
                .toList();
    }

    private void insertEnvActions(Connection connection, List<DbEnvironmentActions> dbEnvironmentActions) throws SQLException {
        DbMigrationUtils.executeBatchUpdate(
                connection,
                "INSERT INTO access_role_environment_actions (role_id, environment_id, actions) VALUES (?, ?, ?)",
                dbEnvironmentActions,
                DbEnvironmentActions::roleId,
                DbEnvironmentActions::environmentId,
                DbEnvironmentActions::actions
        );
    }

    /**
     * Emits one row per environment action whose name is a known environment_key, with the new
     * role id and the action's mask. Unknown names are dropped, so a role with no matching
     * environment gets no rows.
     */
    private List<DbEnvironmentActions> toEnvActions(DbRole dbRole,
                                                    ProjectsMigrator.NewRoleEntity role) {
        return role.getEnvironmentActions().stream()
                .map(envAction -> {
                    Long envId = envNameToId.get(envAction.getName());
                    if (envId == null) {
                        return null;
                    }
                    return DbEnvironmentActions.builder()
                            .roleId(dbRole.id())
                            .environmentId(envId)
                            .actions(envAction.getMask())
                            .build();
                })
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * created and modified share one epoch-millis reading. predefined is left unset here; the
     * caller applies it through toBuilder.
     */
    private DbRole toDbRole(ProjectsMigrator.NewRoleEntity roleEntity, long projectId) {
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
                .build();
    }

    /**
     * Splits on runs of non-word characters, joins the parts with '_' and lowercases. For example,
     * 'Read-Only User' gives 'read_only_user', and ' Viewer' keeps an empty leading part and gives
     * '_viewer'.
     */
    private String toSnakeCase(String name) {
        return Strings.join(Arrays.asList(name.split("\\W+")), '_').toLowerCase();
    }

    @Builder(toBuilder = true)
    record DbRole(
            Long id,
            String roleKey,
            String name,
            String description,
            Long created,
            Long modified,
            Long projectId,
            Long actions,
            boolean predefined) {
    }

    /**
     * One access_role_environment_actions row: the action mask a role holds in one environment.
     */
    @Builder
    record DbEnvironmentActions(
            Long roleId,
            Long environmentId,
            Long actions) {
    }
}
