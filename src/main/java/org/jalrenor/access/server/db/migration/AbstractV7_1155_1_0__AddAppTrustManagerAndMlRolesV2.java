/*
 * A Flyway Java migration that makes sure the three roles listed in rolesToQuery exist in both
 * role stores. migrate first patches the JSON role configurations in access_platform_config: the
 * global roles key and every key matching the projects LIKE pattern each get any of the three
 * roles they lack. It then reads the global configuration back on the same connection and syncs
 * the access_roles table. There, rows that already exist get their actions overwritten from the
 * JSON and their environment actions replaced. Roles with no row get new ids from a lazily created
 * range-based generator and are inserted with their environment actions. The envNameToId field
 * carries the default project's environments from the lookup to toEnvActions, so it must be filled
 * before any environment actions are built.
 */
package org.jalrenor.access.server.db.migration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.bootstrap.CannedRoles;
import org.jalrenor.access.server.db.migration.ProjectsMigrator.DbPConfig;
import org.jalrenor.access.server.db.migration.ProjectsMigratorBitSet.DbEnvironmentActions;
import org.jalrenor.access.server.db.migration.ProjectsMigratorBitSet.DbRole;
import org.jalrenor.access.server.db.migration.ProjectsMigratorBitSet.NewRoleEntity;
import org.jalrenor.access.server.db.migration.ProjectsMigratorBitSet.NewRolesEntity;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.projects.RolesEntity;
import org.jalrenor.access.server.utils.BitSetUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.storage.id.RangeBasedIdGenerator;
import org.jalrenor.storage.util.DaoUtils;

import static org.jalrenor.access.server.db.migration.ProjectsMigrator.getConfigurationAsString;
import static org.jalrenor.access.server.db.migration.ProjectsMigrator.getDbConfiguration;
import static org.jalrenor.access.server.db.migration.ProjectsMigrator.getDefaultProjectId;
import static org.jalrenor.access.server.db.migration.ProjectsMigrator.getSingleDbConfiguration;
import static org.jalrenor.access.server.db.migration.ProjectsMigrator.updateDbConfig;

/**
 * This migration does the following in chronological order:
 * 1. Adds the following roles to V1 roles (Model Governor, Model Developer, AppTrust Manager), if they have not been added yet.
 * 2. Updates the following entries in table 'access_roles' (if missing) (Model Governor, Model Developer, AppTrust Manager)
 */
@Slf4j
public class AbstractV7_1155_1_0__AddAppTrustManagerAndMlRolesV2 extends BaseJavaMigration {
    /**
     * Created on the first getNextId call and reused for every later id in this run, so the
     * generator is built and initialized at most once per migration instance.
     */
    private RangeBasedIdGenerator idGeneratorService;
    private static final String CONFIGS_TABLE = "access_platform_config";
    private static final String ROLES_KEY_NAME = "roles.v2.global.configuration";
    /**
     * The %s placeholder is filled with an exact key through formatted, so the key ends up inside
     * the quoted SQL literal.
     */
    private static final String CONFIG_SELECT = "SELECT * FROM " + CONFIGS_TABLE + " WHERE config_key = '%s'";
    /**
     * The % here is a SQL LIKE wildcard, not a format placeholder; formatted inserts this string
     * as it is into CONFIG_SELECT_LIKE, giving WHERE config_key LIKE 'projects.%.configuration',
     * which matches a key such as projects.abc.configuration.
     */
    private static final String CONFIG_KEY_NAME = "projects.%.configuration";
    private static final String CONFIG_SELECT_LIKE = "SELECT * FROM " + CONFIGS_TABLE + "  WHERE config_key LIKE '%s' ";
    public static final JsonUtils jsonUtils = JsonUtils.getInstance();
    /**
     * Maps environment_key to id for the default project; it is filled in
     * addAppTrustManagerAndMlRolesToV2Roles before any role is written, and toEnvActions reads it,
     * so it must be set before environment actions are built.
     */
    private Map<String, Long> envNameToId;

    @Override
    public void migrate(Context context) throws Exception {
        log.info("Starting ML and AppTrust Roles Sync to V2 roles");
        Connection connection = context.getConnection();
        // The JSON step runs first on the same connection, so the table step that follows reads
        // the global roles configuration as this step left it.
        addAppTrustManagerAndMlRolesToV1ConfigIfMissing(connection);
        addAppTrustManagerAndMlRolesToV2Roles(connection);
        log.info("Finished ML and AppTrust Roles Sync to V2 roles");
    }

    private void addAppTrustManagerAndMlRolesToV1ConfigIfMissing(Connection connection) throws SQLException {
        // Add the roles to the global roles configuration and to every project configuration if missing
        getSingleDbConfiguration(connection, CONFIG_SELECT.formatted(ROLES_KEY_NAME))
                .ifPresent(dbConfig -> addAppTrustManagerAndMLRolesToDefaultRole(dbConfig, connection));
        // Each matching project configuration is handled on its own, and only those missing a role
        // are written back.
        getDbConfiguration(connection, CONFIG_SELECT_LIKE.formatted(CONFIG_KEY_NAME))
                .forEach(dbConfig -> addAppTrustManagerAndMlRolesToAllProject(dbConfig, connection));
    }

    private void addAppTrustManagerAndMlRolesToV2Roles(Connection connection) throws SQLException {
        long defaultProjectId = getDefaultProjectId(connection);
        // -1 is the value this code treats as no default project; role rows and the environment
        // lookup are both scoped to that project, so nothing is synced without it.
        if (defaultProjectId == -1) {
            log.warn("Skipped ML and AppTrust Roles Sync, default project not found");
            return;
        }

        Optional<DbPConfig> config = getSingleDbConfiguration(connection, CONFIG_SELECT.formatted(ROLES_KEY_NAME));
        if (config.isEmpty()) {
            log.warn("Skipped ML and AppTrust Roles Sync, {} is empty", ROLES_KEY_NAME);
            return;
        }

        // Parses the same global roles JSON as a NewRolesEntity, the shape that carries the masks,
        // bit sets and per-environment actions needed for table rows.
        NewRolesEntity rolesEntityV1 = jsonUtils.readValue(config.get().getConfiguration(), NewRolesEntity.class);
        envNameToId = getGlobalEnvNamesAndId(connection, defaultProjectId);
        // Verify if the role already exists in v2
        List<String> rolesToQuery = List.of("Model Governor", "Model Developer", "AppTrust Manager");
        // Rows already in access_roles with any of the three names; these are updated in place
        // rather than inserted again.
        List<DbRole> existingRoles = ProjectsMigratorBitSet.getRolesByName(connection, rolesToQuery);

        // For each queried name, picks the first JSON role with exactly that name; a name absent
        // from the JSON maps to null, is logged, and is dropped by the nonNull filter, so the map
        // holds at most three entries and toMap never sees a duplicate key.
        Map<String, NewRoleEntity> rolesEntityMap = rolesToQuery.stream().map(role -> rolesEntityV1.getRoles().stream()
                .filter(r -> role.equals(r.getName()))
                .findFirst()
                .map(v1Role -> Map.entry(role, v1Role))
                .orElseGet(() -> {
                    log.warn("Roles missing in v1 roles configuration: {}", role);
                    return null;
                }))
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // Updates run before inserts; addMissingRoles uses the same existingRoles list to decide
        // which names still need a row.
        updateExistingRoles(connection, existingRoles, rolesEntityMap);
        addMissingRoles(connection, rolesToQuery, existingRoles, rolesEntityMap, defaultProjectId);
    }

    private void addAppTrustManagerAndMlRolesToAllProject(DbPConfig dbConfig, Connection connection) {
        // Add the missing roles to an existing project configuration
        String configuration = getConfigurationAsString(dbConfig);
        Optional.of(jsonUtils.readValue(configuration, ProjectEntity.class))
                .filter(projectEntity -> projectEntity.getRoles() != null)
                .ifPresent(projectEntity -> {
                    // Roles here is a map keyed by role name; each containsKey check runs before
                    // its computeIfAbsent so the flag records whether that role was absent, and
                    // the configuration is written back only when at least one role was added.
                    boolean isRoleMissing = false;
                    isRoleMissing |= !projectEntity.getRoles().containsKey("Model Governor");
                    projectEntity.getRoles().computeIfAbsent("Model Governor", ignored -> CannedRoles.DEFAULT_MODEL_GOVERNOR);
                    isRoleMissing |= !projectEntity.getRoles().containsKey("Model Developer");
                    projectEntity.getRoles().computeIfAbsent("Model Developer", ignored -> CannedRoles.DEFAULT_MODEL_DEVELOPER);
                    isRoleMissing |= !projectEntity.getRoles().containsKey("AppTrust Manager");
                    projectEntity.getRoles().computeIfAbsent("AppTrust Manager", ignored -> CannedRoles.DEFAULT_APPTRUST_MANAGER);
                    if (isRoleMissing) {
                        log.info("Adding missing roles to project {}", projectEntity.getProjectKey());
                        updateDbConfig(dbConfig, connection, projectEntity);
                    }
                });
    }

    private void addAppTrustManagerAndMLRolesToDefaultRole(DbPConfig dbConfig, Connection connection) {
        String configuration = getConfigurationAsString(dbConfig);
        // A configuration whose roles list is null is left untouched.
        Optional<RolesEntity> rolesEntity = Optional.of(jsonUtils.readValue(configuration, RolesEntity.class))
                .filter(entity -> entity.getRoles() != null);

        if (rolesEntity.isPresent()) {
            List<RoleEntity> roles = rolesEntity.get().getRoles();
            // The non-short-circuit |= always evaluates its right side, so all three
            // addRoleIfAbsent calls run even after one returns true.
            boolean isRoleMissing = false;
            isRoleMissing |= addRoleIfAbsent(roles, "Model Governor", CannedRoles.DEFAULT_MODEL_GOVERNOR);
            isRoleMissing |= addRoleIfAbsent(roles, "Model Developer", CannedRoles.DEFAULT_MODEL_DEVELOPER);
            isRoleMissing |= addRoleIfAbsent(roles, "AppTrust Manager", CannedRoles.DEFAULT_APPTRUST_MANAGER);

            if (isRoleMissing) {
                updateDbConfig(dbConfig, connection, rolesEntity.get());
            }
        }
    }

    private boolean addRoleIfAbsent(List<RoleEntity> roles, String roleName, RoleEntity roleToAdd) {
        // Matches by exact name; the role is appended to the same list that rolesEntity holds, so
        // the later write includes it.
        if (roles.stream().noneMatch(roleEntity -> roleEntity.getName().equals(roleName))) {
            log.info("Adding missing role {} to v1 roles", roleName);
            roles.add(roleToAdd);
            return true;
        }
        return false;
    }

    private void addMissingRoles(Connection connection, List<String> rolesToQuery, List<DbRole> existingRoles, Map<String, NewRoleEntity> rolesEntityMap, long defaultProjectId) throws SQLException {
        // Collects only the roles that have no row yet, so they can be inserted in one batch.
        List<DbRole> dbRolesToAdd = new ArrayList<>();
        for (String role : rolesToQuery) {
            // Looks up the JSON role by the queried name; a new id is taken from the generator
            // only for a role that will be inserted.
            DbRole roleToAdd = getRoleToAddIfMissing(existingRoles, rolesEntityMap.get(role), defaultProjectId, connection);
            if (roleToAdd != null) {
                dbRolesToAdd.add(roleToAdd);
            }
        }
        // Role rows go in before their environment actions, since each environment action row
        // carries the new role id.
        insertRoles(connection, dbRolesToAdd);
        insertEnvActions(connection, dbRolesToAdd, rolesEntityMap);
    }

    private DbRole getRoleToAddIfMissing(List<DbRole> existingRoles, NewRoleEntity roleEntityV1, long defaultProjectId, Connection connection) throws SQLException {
        DbRole roleToAdd = null;
        // Compares against existing rows by name; when one matches, null is returned and the
        // caller skips that role.
        if (existingRoles.stream().noneMatch(role -> role.name().equals(roleEntityV1.getName()))) {
            log.debug("Adding role {} to v2 roles", roleEntityV1.getName());
            long nextId = getNextId(connection);
            // Add only missing roles to v2 roles table
            roleToAdd = ProjectsMigratorBitSet.toDbRole(roleEntityV1, defaultProjectId, nextId);
        }
        return roleToAdd;
    }

    private void insertRoles(Connection connection, List<DbRole> dbRoles) throws SQLException {
        // Ten columns bound in order from the record; the bit set is stored as a Base64 string and
        // the predefined flag as a byte through DaoUtils.booleanAsByte.
        DbMigrationUtils.executeBatchUpdate(connection,
                "INSERT INTO access_roles (id, role_key, name, description, created, modified, actions, bit_set_actions, predefined, project_id) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                dbRoles,
                DbRole::id,
                DbRole::roleKey,
                DbRole::name,
                DbRole::description,
                DbRole::created,
                DbRole::modified,
                DbRole::actions,
                dbRole -> BitSetUtils.toBase64String(dbRole.bitSetActions()),
                dbRole -> DaoUtils.booleanAsByte(dbRole.predefined()),
                DbRole::projectId);
    }

    private void updateExistingRoles(Connection connection, List<DbRole> dbRoles, Map<String, NewRoleEntity> rolesEntityMap) throws SQLException {
        // Nothing to update or replace when none of the three roles has a row yet.
        if (dbRoles.isEmpty()) {
            return;
        }

        log.debug("Updating existing entries in access_roles for: {}", dbRoles.stream().map(DbRole::name).toList());
        // Overwrites both action columns with the mask and bit set of the JSON role of the same
        // name, so these rows end up matching the global configuration.
        DbMigrationUtils.executeBatchUpdate(connection,
                "UPDATE access_roles SET actions = ?, bit_set_actions = ? where id = ?",
                dbRoles,
                dbRole -> rolesEntityMap.get(dbRole.name()).getMask(),
                dbRole -> BitSetUtils.toBase64String(rolesEntityMap.get(dbRole.name()).getBitSetActions()),
                DbRole::id);

        // The old environment actions are deleted before the fresh set is inserted, so the insert
        // that follows does not add rows next to the old ones.
        deleteEnvironmentActionsForRoles(connection, dbRoles);
        insertEnvActions(connection, dbRoles, rolesEntityMap);
    }

    private void insertEnvActions(Connection connection, List<DbRole> dbRolesToAdd, Map<String, NewRoleEntity> rolesEntityMap) throws SQLException {
        log.debug("Inserting environment actions for roles: {}", dbRolesToAdd.stream().map(DbRole::name).toList());
        List<DbEnvironmentActions> envActions = new ArrayList<>();
        // Each role's environment actions come from the JSON role of the same name.
        for (DbRole role : dbRolesToAdd) {
            envActions.addAll(toEnvActions(role, rolesEntityMap.get(role.name())));
        }

        DbMigrationUtils.executeBatchUpdate(connection,
                "INSERT INTO access_role_environment_actions (role_id, environment_id, actions, bit_set_actions) VALUES (?, ?, ?, ?)",
                envActions,
                DbEnvironmentActions::roleId,
                DbEnvironmentActions::environmentId,
                DbEnvironmentActions::actions,
                dbEnvAction -> BitSetUtils.toBase64String(dbEnvAction.bitSetActions()));
    }

    private List<DbEnvironmentActions> toEnvActions(DbRole dbRole, NewRoleEntity newRoleEntity) {
        return newRoleEntity.getEnvironmentActions().stream().map(envAction -> {
            // Resolves an environment name through envNameToId; only environments of the default
            // project are in that map, so an action for any other name yields no row.
            Long envId = envNameToId.get(envAction.getName());
            if (envId == null) {
                // Environment not found, skip it
                return null;
            }
            return DbEnvironmentActions.builder()
                    .roleId(dbRole.id())
                    .environmentId(envId)
                    .actions(envAction.getMask())
                    .bitSetActions(envAction.getBitSetActions())
                    .build();
        }).filter(Objects::nonNull).toList();
    }

    private void deleteEnvironmentActionsForRoles(Connection connection, List<DbRole> dbRoles) throws SQLException {
        DbMigrationUtils.executeBatchUpdate(connection,
                "DELETE FROM access_role_environment_actions WHERE role_id = ?",
                dbRoles,
                DbRole::id);
    }

    private Map<String, Long> getGlobalEnvNamesAndId(Connection connection, Long defaultProjectId) throws SQLException {
        // When two rows share an environment_key, the one read last overwrites the earlier id.
        Map<String, Long> ids = new HashMap<>();
        String sql = "SELECT id, environment_key FROM access_environments WHERE project_id = ?";

        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setLong(1, defaultProjectId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    ids.put(resultSet.getString("environment_key"), resultSet.getLong("id"));
                }
            }
        }
        return ids;
    }

    private long getNextId(Connection connection) throws SQLException {
        // The generator keeps state across calls, so it is built and initialized only once and
        // later calls just take the next id.
        if (idGeneratorService == null) {
            idGeneratorService = new RangeBasedIdGenerator(new MigrationDatabaseHelper(connection),
                    1000, "access_unique_ids", "roles", 30);
            idGeneratorService.initialize();
        }
        return idGeneratorService.nextId();
    }
}
