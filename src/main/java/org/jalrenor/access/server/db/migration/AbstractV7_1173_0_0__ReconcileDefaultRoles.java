/*
 * Brings stored role definitions back in line with a fixed set of canned roles. It works in two
 * layers: a JSON "V1" layer held as rows of access_platform_config, and relational "V2" tables for
 * roles and their per-environment actions. `migrate` first appends missing canned roles to the V1
 * global roles config and then to each parsed V1 project config. It then bulk-loads the V2 roles,
 * environment actions and environment ids into maps held in fields, so the later steps can compare
 * V1 with V2 without a query per role. Missing default-project roles are inserted straight away,
 * while corrections to existing rows are queued and written in batches.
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
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.bootstrap.CannedRoles;
import org.jalrenor.access.server.db.migration.ProjectsMigrator.DbPConfig;
import org.jalrenor.access.server.model.project.EnvironmentRoleEntity;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.model.project.RoleType;
import org.jalrenor.access.server.service.projects.RolesEntity;
import org.jalrenor.access.server.utils.BitSetUtils;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.storage.id.RangeBasedIdGenerator;

import static org.jalrenor.access.server.db.migration.ProjectsMigrator.getAllProjectKeyAndId;
import static org.jalrenor.access.server.db.migration.ProjectsMigrator.getConfigurationAsString;
import static org.jalrenor.access.server.db.migration.ProjectsMigrator.getDbConfiguration;
import static org.jalrenor.access.server.db.migration.ProjectsMigrator.getDefaultProjectId;
import static org.jalrenor.access.server.db.migration.ProjectsMigrator.getSingleDbConfiguration;
import static org.jalrenor.access.server.db.migration.ProjectsMigrator.toSnakeCase;
import static org.jalrenor.access.server.db.migration.ProjectsMigrator.updateDbConfig;
import static org.jalrenor.storage.util.DaoUtils.booleanAsByte;

@Slf4j
public class AbstractV7_1173_0_0__ReconcileDefaultRoles extends BaseJavaMigration {

    /**
     * Created on the first call to `getNextId` and reused for every later insert in the same run.
     */
    private RangeBasedIdGenerator idGeneratorService;
    /**
     * Environment key to environment id for the default project; used to resolve V1 environment
     * ids when inserting roles and as the base map for other projects.
     */
    private Map<String, Long> defaultProjectEnvNameToId;
    /**
     * Project id to (environment key to environment id), filled by `loadAllEnvNameToId` and
     * cleared at the end of `migrate`.
     */
    private Map<Long, Map<String, Long>> envNameToIdByProjectId;

    private static final String CONFIGS_TABLE = "access_platform_config";
    private static final String ROLES_KEY_NAME = "roles.v2.global.configuration";
    private static final String CONFIG_SELECT = "SELECT * FROM access_platform_config WHERE config_key = '%s'";
    /**
     * The `%` is a SQL LIKE wildcard, not a format token: after formatting into
     * `CONFIG_SELECT_LIKE` it matches keys such as `projects.alpha.configuration`.
     */
    private static final String CONFIG_KEY_NAME = "projects.%.configuration";
    private static final String CONFIG_SELECT_LIKE = "SELECT * FROM access_platform_config WHERE config_key LIKE '%s'";

    public static final JsonUtils jsonUtils = JsonUtils.getInstance();

    public void migrate(Context context) throws Exception {
        log.info("Starting reconciliation of default roles");
        Connection connection = context.getConnection();

        // A value of -1 means no default project exists, and then nothing at all is changed.
        long defaultProjectId = getDefaultProjectId(connection);
        if (defaultProjectId == -1L) {
            log.warn("Skipped reconciliation - default project not found");
            return;
        }

        // Must run before any V2 step, because `defaultProjectEnvNameToId` and
        // `buildProjectEnvMap` both read this map.
        envNameToIdByProjectId = loadAllEnvNameToId(connection);
        defaultProjectEnvNameToId = envNameToIdByProjectId.getOrDefault(defaultProjectId, Map.of());

        // The returned list already holds any canned roles appended in the V1 step, so every later
        // step works from the completed set.
        List<RoleEntity> globalRoles = reconcileV1GlobalRolesConfig(connection);

        // Project configs are parsed only once, and the same parsed objects serve both the V1
        // update and the V2 reconciliation.
        Set<DbPConfig> projectConfigs = getDbConfiguration(connection, String.format(CONFIG_SELECT_LIKE, CONFIG_KEY_NAME));
        log.info("Loaded {} V1 project configs", projectConfigs.size());
        Map<String, ParsedProjectConfig> parsedConfigs = parseAllProjectConfigs(projectConfigs);

        reconcileV1ProjectConfigs(connection, projectConfigs, parsedConfigs, globalRoles);

        // These caches are loaded only after the V1 writes; the V1 step touches only config rows,
        // so the V2 snapshot is unaffected by it.
        allV2RolesByProjectId = loadAllV2Roles(connection);
        allEnvActionsByRoleId = loadAllEnvActions(connection);

        // The default project is handled first, using the global roles; the pass over
        // project-specific roles follows it.
        reconcileV2RolesFromV1(connection, defaultProjectId, globalRoles);
        reconcileV2ProjectRolesFromV1(connection, parsedConfigs);

        // Dropping the bulk-loaded maps frees them once the work is done; the helpers that read
        // them must not run after this point.
        allV2RolesByProjectId = null;
        allEnvActionsByRoleId = null;
        envNameToIdByProjectId = null;
        log.info("Finished reconciliation of default roles");
    }

    /**
     * Returns an empty list when the config row is missing or has no roles, and every later step
     * treats an empty list as "skip".
     */
    private List<RoleEntity> reconcileV1GlobalRolesConfig(Connection connection) throws SQLException {
        Optional<DbPConfig> dbConfigOpt = getSingleDbConfiguration(connection, String.format(CONFIG_SELECT, ROLES_KEY_NAME));
        if (dbConfigOpt.isEmpty()) {
            return List.of();
        }

        DbPConfig dbConfig = dbConfigOpt.get();
        String configuration = getConfigurationAsString(dbConfig);
        RolesEntity rolesEntity = jsonUtils.readValue(configuration, RolesEntity.class);
        if (rolesEntity == null || rolesEntity.getRoles() == null) {
            return List.of();
        }

        List<RoleEntity> roles = rolesEntity.getRoles();
        boolean changed = false;
        // Matching is by role name only, so a stored role that shares a canned role's name is left
        // exactly as it is.
        for (RoleEntity cannedRole : CannedRoles.CANNED_ROLES) {
            if (roles.stream().noneMatch(r -> r.getName().equals(cannedRole.getName()))) {
                log.info("Adding missing role {} to V1 global roles config", cannedRole.getName());
                roles.add(cannedRole);
                changed = true;
            }
        }

        // The config row is written back only when at least one role was appended.
        if (changed) {
            updateDbConfig(dbConfig, connection, rolesEntity);
        }
        return roles;
    }

    /**
     * Results are keyed by config key.
     */
    private Map<String, ParsedProjectConfig> parseAllProjectConfigs(Set<DbPConfig> projectConfigs) {
        Map<String, ParsedProjectConfig> result = new HashMap<>();
        for (DbPConfig dbConfig : projectConfigs) {
            // A `RuntimeException` while parsing one config is logged and that config is left out,
            // so a single malformed project does not stop the migration; a config that parses to
            // null is dropped too.
            try {
                String configuration = getConfigurationAsString(dbConfig);
                ProjectEntity projectEntity = jsonUtils.readValue(configuration, ProjectEntity.class);
                if (projectEntity != null) {
                    result.put(dbConfig.getKey(), new ParsedProjectConfig(dbConfig, projectEntity));
                }
            } catch (RuntimeException e) {
                log.warn("Failed to parse project config '{}', skipping: {}", dbConfig.getKey(), e.getMessage());
            }
        }
        return result;
    }

    private void reconcileV1ProjectConfigs(Connection connection, Set<DbPConfig> projectConfigs,
                                            Map<String, ParsedProjectConfig> parsedConfigs, List<RoleEntity> globalRoles) {
        if (globalRoles.isEmpty()) {
            return;
        }

        // Configs that failed to parse have no entry in `parsedConfigs` and are skipped.
        for (DbPConfig dbConfig : projectConfigs) {
            ParsedProjectConfig parsed = parsedConfigs.get(dbConfig.getKey());
            if (parsed != null) {
                addMissingCannedRolesToProject(parsed.dbConfig(), connection, parsed.projectEntity(), globalRoles);
            }
        }
    }

    /**
     * Adds every global role, not only the canned ones, whose name is not yet a key of the
     * project's role map; a project whose role map is null is left alone.
     */
    private void addMissingCannedRolesToProject(DbPConfig dbConfig, Connection connection, ProjectEntity projectEntity, List<RoleEntity> globalRoles) {
        if (projectEntity.getRoles() == null) {
            return;
        }

        boolean changed = false;
        for (RoleEntity globalRole : globalRoles) {
            if (!projectEntity.getRoles().containsKey(globalRole.getName())) {
                log.info("Adding missing role {} to project config {}", globalRole.getName(), dbConfig.getKey());
                projectEntity.getRoles().put(globalRole.getName(), globalRole);
                changed = true;
            }
        }

        // Saved only when something was added, so projects that are already complete cause no
        // write.
        if (changed) {
            updateDbConfig(dbConfig, connection, projectEntity);
        }
    }

    private void reconcileV2RolesFromV1(Connection connection, long defaultProjectId, List<RoleEntity> globalRoles) throws SQLException {
        if (globalRoles.isEmpty()) {
            log.info("No V1 global roles config found, skipping V2 reconciliation");
            return;
        }

        // V2 roles of the default project, by name, taken from the bulk-loaded cache; an empty map
        // means every global role will be inserted.
        Map<String, ExistingDbRole> v2RolesByName = allV2RolesByProjectId.getOrDefault(defaultProjectId, Map.of());

        for (RoleEntity v1Role : globalRoles) {
            ExistingDbRole v2Role = v2RolesByName.get(v1Role.getName());
            // A missing role is inserted at once, while an existing one only queues corrections
            // that `flushPendingUpdates` writes below.
            if (v2Role == null) {
                insertMissingRole(connection, v1Role, defaultProjectId);
            } else {
                reconcileExistingRole(v2Role, v1Role);
            }
        }
        flushPendingUpdates(connection);
    }

    /**
     * Builds project id to (role name to role) from a single query. If two rows share a name
     * within one project, the later row overwrites the earlier one in the map.
     */
    private Map<Long, Map<String, ExistingDbRole>> loadAllV2Roles(Connection connection) throws SQLException {
        Map<Long, Map<String, ExistingDbRole>> result = new HashMap<>();
        String sql = "SELECT id, name, bit_set_actions, predefined, project_id FROM access_roles";
        try (PreparedStatement stmt = connection.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                long projectId = rs.getLong("project_id");
                ExistingDbRole dbRole = new ExistingDbRole(
                        rs.getLong("id"),
                        rs.getString("name"),
                        rs.getString("bit_set_actions"),
                        rs.getBoolean("predefined")
                );
                result.computeIfAbsent(projectId, k -> new HashMap<>()).put(dbRole.name(), dbRole);
            }
        }
        log.info("Bulk-loaded V2 roles for {} projects", result.size());
        return result;
    }

    /**
     * Builds role id to (environment id to Base64 bit-set string), so each role's environment
     * actions can be read without another query.
     */
    private Map<Long, Map<Long, String>> loadAllEnvActions(Connection connection) throws SQLException {
        Map<Long, Map<Long, String>> result = new HashMap<>();
        String sql = "SELECT role_id, environment_id, bit_set_actions FROM access_role_environment_actions";
        try (PreparedStatement stmt = connection.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                long roleId = rs.getLong("role_id");
                result.computeIfAbsent(roleId, k -> new HashMap<>())
                        .put(rs.getLong("environment_id"), rs.getString("bit_set_actions"));
            }
        }
        log.info("Bulk-loaded env actions for {} roles", result.size());
        return result;
    }

    /**
     * Queues shared by both V2 passes; each flush empties them, so the second pass writes only
     * what it queued itself.
     */
    private final List<PendingPredefinedUpdate> pendingPredefinedUpdates = new ArrayList<>();
    private final List<PendingEnvActionUpdate> pendingEnvActionUpdates = new ArrayList<>();
    private Map<Long, Map<String, ExistingDbRole>> allV2RolesByProjectId;
    private Map<Long, Map<Long, String>> allEnvActionsByRoleId;

    private void reconcileExistingRole(ExistingDbRole v2Role, RoleEntity v1Role) {
        reconcileExistingRole(v2Role, v1Role, defaultProjectEnvNameToId);
    }

    /**
     * The V1 role counts as predefined when its type is PREDEFINED or ADMIN; if the V2 flag
     * differs, a correction is queued.
     */
    private void reconcileExistingRole(ExistingDbRole v2Role, RoleEntity v1Role, Map<String, Long> envMap) {
        boolean v1Predefined = v1Role.getType() == RoleType.PREDEFINED || v1Role.getType() == RoleType.ADMIN;
        if (v1Predefined != v2Role.predefined()) {
            log.info("Fixing predefined flag for role {} (id={})", v2Role.name(), v2Role.id());
            pendingPredefinedUpdates.add(new PendingPredefinedUpdate(v2Role.id(), v1Predefined));
        }

        // For a role named "Project Admin" only the predefined flag is reconciled, and its
        // environment actions are never compared.
        if ("Project Admin".equals(v1Role.getName())) {
            return;
        }

        reconcileEnvActionBitSetActions(v2Role, v1Role, envMap);
    }

    /**
     * Only fills gaps: a V2 value is replaced only when it is null or empty and the V1 value is
     * non-empty, so existing V2 permissions are never overwritten.
     */
    private void reconcileEnvActionBitSetActions(ExistingDbRole v2Role, RoleEntity v1Role, Map<String, Long> envMap) {
        Map<Long, String> existingEnvActions = allEnvActionsByRoleId.getOrDefault(v2Role.id(), Map.of());

        for (EnvironmentRoleEntity v1EnvAction : v1Role.getEnvironmentActions()) {
            // V1 environment ids are looked up as environment keys; any that do not resolve in
            // `envMap` are skipped without a log entry.
            Long envId = envMap.get(v1EnvAction.getId());
            if (envId == null) {
                continue;
            }

            String v1EnvBitSet = BitSetUtils.toBase64String(v1EnvAction.getBitSetActions());
            String v2EnvBitSet = existingEnvActions.get(envId);

            if (isNullOrEmpty(v2EnvBitSet) && !isNullOrEmpty(v1EnvBitSet)) {
                log.info("Populating empty env action bitSetActions for role id={}, env id={}", v2Role.id(), envId);
                pendingEnvActionUpdates.add(new PendingEnvActionUpdate(
                        v2Role.id(), envId, v1EnvAction.getMask(), v1EnvBitSet));
            }
        }
    }

    /**
     * All predefined-flag rows in one batch share the same `modified` timestamp. The V1 mask is
     * written into the `actions` column next to the Base64 bit set.
     */
    private void flushPendingUpdates(Connection connection) throws SQLException {
        if (!pendingPredefinedUpdates.isEmpty()) {
            String sql = "UPDATE access_roles SET predefined = ?, modified = ? WHERE id = ?";
            long now = ClockUtils.epochMillis();
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                for (PendingPredefinedUpdate update : pendingPredefinedUpdates) {
                    stmt.setObject(1, booleanAsByte(update.predefined()));
                    stmt.setLong(2, now);
                    stmt.setLong(3, update.roleId());
                    stmt.addBatch();
                }
                stmt.executeBatch();
            }
            log.info("Batch-updated predefined flag for {} roles", pendingPredefinedUpdates.size());
            // Clearing after each batch stops the second call from writing these rows again.
            pendingPredefinedUpdates.clear();
        }

        if (!pendingEnvActionUpdates.isEmpty()) {
            String sql = "UPDATE access_role_environment_actions SET actions = ?, bit_set_actions = ? WHERE role_id = ? AND environment_id = ?";
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                for (PendingEnvActionUpdate update : pendingEnvActionUpdates) {
                    stmt.setLong(1, update.mask());
                    stmt.setString(2, update.bitSetActions());
                    stmt.setLong(3, update.roleId());
                    stmt.setLong(4, update.envId());
                    stmt.addBatch();
                }
                stmt.executeBatch();
            }
            log.info("Batch-updated env actions for {} role-environment pairs", pendingEnvActionUpdates.size());
            pendingEnvActionUpdates.clear();
        }
    }

    /**
     * Runs over every parsed project config, queues corrections, then flushes once at the end.
     */
    private void reconcileV2ProjectRolesFromV1(Connection connection, Map<String, ParsedProjectConfig> parsedConfigs) throws SQLException {
        Map<String, Long> projectKeyToId = getAllProjectKeyAndId(connection);

        for (ParsedProjectConfig parsed : parsedConfigs.values()) {
            reconcileSingleProjectRoles(parsed.projectEntity(), projectKeyToId);
        }
        flushPendingUpdates(connection);
    }

    private void reconcileSingleProjectRoles(ProjectEntity projectEntity, Map<String, Long> projectKeyToId) {
        // Projects with no roles, or whose key matches no project row, are skipped.
        if (projectEntity.getRoles() == null || projectEntity.getRoles().isEmpty()) {
            return;
        }

        Long projectId = projectKeyToId.get(projectEntity.getProjectKey());
        if (projectId == null) {
            return;
        }

        Map<String, ExistingDbRole> v2RolesByName = allV2RolesByProjectId.getOrDefault(projectId, Map.of());
        Map<String, Long> projectEnvMap = buildProjectEnvMap(projectId);

        // Only roles already present in V2 for that project are reconciled; this pass never
        // inserts missing project roles.
        for (RoleEntity v1Role : projectEntity.getRoles().values()) {
            ExistingDbRole v2Role = v2RolesByName.get(v1Role.getName());
            if (v2Role != null) {
                reconcileExistingRole(v2Role, v1Role, projectEnvMap);
            }
        }
    }

    // Default project environments, overridden by the project's own environments with the same key
    private Map<String, Long> buildProjectEnvMap(Long projectId) {
        // For example, default {dev:1, prod:2} and project {prod:7} give {dev:1, prod:7}.
        Map<String, Long> combined = new HashMap<>(defaultProjectEnvNameToId);
        Map<String, Long> projectSpecific = envNameToIdByProjectId.get(projectId);
        if (projectSpecific != null) {
            combined.putAll(projectSpecific);
        }
        return combined;
    }

    /**
     * For example, both null and "" return true, while "AA==" returns false.
     */
    private static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Inserts into the default project only; `created` and `modified` share one timestamp, and
     * `role_key` is the snake-case form of the name.
     */
    private void insertMissingRole(Connection connection, RoleEntity role, long defaultProjectId) throws SQLException {
        String sql = "INSERT INTO access_roles (id, role_key, name, description, created, modified, " +
                "actions, bit_set_actions, predefined, project_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        long id = getNextId(connection);
        long now = ClockUtils.epochMillis();
        // Uses the same PREDEFINED-or-ADMIN rule as `reconcileExistingRole`, so an inserted row
        // never needs a flag correction afterwards.
        boolean predefined = role.getType() == RoleType.PREDEFINED || role.getType() == RoleType.ADMIN;

        log.info("Inserting missing role {} (id={}) into V2", role.getName(), id);

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setLong(1, id);
            stmt.setString(2, toSnakeCase(role.getName()));
            stmt.setString(3, role.getName());
            stmt.setString(4, role.getDescription());
            stmt.setLong(5, now);
            stmt.setLong(6, now);
            stmt.setLong(7, role.getMask());
            stmt.setString(8, BitSetUtils.toBase64String(role.getBitSetActions()));
            stmt.setObject(9, booleanAsByte(predefined));
            stmt.setLong(10, defaultProjectId);
            stmt.executeUpdate();
        }

        // Matches the rule in `reconcileExistingRole`: a role named "Project Admin" gets no
        // environment-action rows.
        if (!"Project Admin".equals(role.getName())) {
            insertEnvironmentActions(connection, id, role);
        }
    }

    /**
     * Environments are resolved only against the default project's map, since inserted roles
     * always belong to that project; unresolved ones are logged and left out of the batch.
     */
    private void insertEnvironmentActions(Connection connection, long roleId, RoleEntity role) throws SQLException {
        String sql = "INSERT INTO access_role_environment_actions (role_id, environment_id, actions, bit_set_actions) VALUES (?, ?, ?, ?)";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            for (EnvironmentRoleEntity envAction : role.getEnvironmentActions()) {
                Long envId = defaultProjectEnvNameToId.get(envAction.getId());
                if (envId == null) {
                    log.warn("Environment {} not found for role {}, skipping env action", envAction.getId(), role.getName());
                    continue;
                }

                stmt.setLong(1, roleId);
                stmt.setLong(2, envId);
                stmt.setLong(3, envAction.getMask());
                stmt.setString(4, BitSetUtils.toBase64String(envAction.getBitSetActions()));
                stmt.addBatch();
            }
            stmt.executeBatch();
        }
    }

    /**
     * Builds project id to (environment key to id); if two rows share a key within one project,
     * the later row wins.
     */
    private Map<Long, Map<String, Long>> loadAllEnvNameToId(Connection connection) throws SQLException {
        Map<Long, Map<String, Long>> result = new HashMap<>();
        String sql = "SELECT id, environment_key, project_id FROM access_environments";
        try (PreparedStatement stmt = connection.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                long projectId = rs.getLong("project_id");
                result.computeIfAbsent(projectId, k -> new HashMap<>())
                        .put(rs.getString("environment_key"), rs.getLong("id"));
            }
        }
        log.info("Bulk-loaded environment mappings for {} projects", result.size());
        return result;
    }

    /**
     * Built lazily, so runs that insert nothing never create the generator; it runs on the
     * migration's own connection.
     */
    private long getNextId(Connection connection) throws SQLException {
        if (idGeneratorService == null) {
            idGeneratorService = new RangeBasedIdGenerator(
                    new MigrationDatabaseHelper(connection), 1000L, "access_unique_ids", "roles", 30);
            idGeneratorService.initialize();
        }
        return idGeneratorService.nextId();
    }

    /**
     * Cached snapshot of one `access_roles` row, as loaded before any updates in this run.
     */
    private record ExistingDbRole(long id, String name, String bitSetActionsBase64, boolean predefined) { }

    private record ParsedProjectConfig(DbPConfig dbConfig, ProjectEntity projectEntity) { }

    /**
     * A queued change to one role's predefined flag, written by `flushPendingUpdates`.
     */
    private record PendingPredefinedUpdate(long roleId, boolean predefined) { }

    /**
     * A queued fill of one role-environment row: the V1 mask and its Base64 bit set.
     */
    private record PendingEnvActionUpdate(long roleId, long envId, long mask, String bitSetActions) { }
}
