/*
 * Reads every project configuration row, parses it as a ProjectEntity and, on the same connection,
 * inserts the environment rows and resource-environment links that the parsed configuration lists
 * but the V2 tables lack. It only ever inserts and never updates or deletes. The environment phase
 * must run first, because the link phase resolves environment keys against a map it loads
 * afterwards. V1 and V2 items are matched by key: environment_key for environments, and name plus
 * type for resources. A shared global key-to-project map stops one environment key from being
 * added under two projects.
 */
package org.jalrenor.access.server.db.migration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.access.server.service.projects.StageCategory;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.storage.id.RangeBasedIdGenerator;
import org.jalrenor.storage.util.DaoUtils;

/**
 * Repair migration run in two phases:
 * <p>
 * Phase 1 — {@link #fixProjectEnvironments}: find environments present in V1 (project config)
 * but absent from V2 and insert them. Runs first so the V2 environment table is
 * complete before resource-environment links are established.
 * <p>
 * Phase 2 — {@link #fixResourceEnvironments}: for each V1 resource environment link that is
 * missing in V2, insert it. Builds the env key → id map after Phase 1 so newly added environments
 * are available.
 */
@Slf4j
public abstract class AbstractV7_1175_0_0__FixResourceEnvironments extends BaseJavaMigration {

    private static final JsonUtils JSON_UTILS = JsonUtils.getInstance();

    private static final String CONFIG_SELECT =
            "SELECT * FROM access_platform_config WHERE config_key LIKE 'projects.%.configuration'";

    private static final String SELECT_RESOURCES_BY_PROJECT =
            "SELECT id, name, type FROM access_project_resources WHERE project_id = ?";

    private static final String SELECT_RESOURCE_ENVS =
            "SELECT resource_id, environment_id FROM access_project_resource_environments WHERE resource_id = ?";

    private static final String INSERT_RESOURCE_ENV =
            "INSERT INTO access_project_resource_environments (resource_id, environment_id) VALUES (?, ?)";

    // Separator using \0 to avoid collisions with resource names/types
    private static final String RESOURCE_KEY_SEP = "\0";



    /**
     * Each phase loads its own project map and its own configuration set, so the link phase sees
     * any environments the first phase inserted.
     */
    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();
        fixProjectEnvironments(conn);
        fixResourceEnvironments(conn);
    }

    // ------------------------------------------------------------------
    // Phase 2: fix resource-environment links in V2
    // ------------------------------------------------------------------

    private void fixResourceEnvironments(Connection conn) throws SQLException {
        // The lookup is global rather than per project: a V1 environment key resolves to whichever
        // id this map holds for it, whatever project owns that row.
        Map<String, Long> envKeyToId = ProjectsMigrator.getAllEnvironmentNameAndId(conn);
        Map<String, Long> projectKeyToId = ProjectsMigrator.getAllProjectKeyAndId(conn);

        Set<ProjectsMigrator.DbPConfig> dbConfigs = ProjectsMigrator.getDbConfiguration(conn, CONFIG_SELECT);
        if (dbConfigs.isEmpty()) {
            log.info("[MIGRATION] FixResourceEnvironments: no project configs found, skipping.");
            return;
        }

        int addedLinks = 0;
        for (ProjectsMigrator.DbPConfig dbPConfig : dbConfigs) {
            // The total is summed over all configs only for the log line; a config with nothing
            // missing adds 0.
            addedLinks += fixResourceEnvironmentsForConfig(conn, dbPConfig, projectKeyToId, envKeyToId);
        }
        log.info("[MIGRATION] FixResourceEnvironments: added {} resource-environment links", addedLinks);
    }

    private int fixResourceEnvironmentsForConfig(
            Connection conn, ProjectsMigrator.DbPConfig dbPConfig,
            Map<String, Long> projectKeyToId, Map<String, Long> envKeyToId) throws SQLException {

        String configJson = ProjectsMigrator.getConfigurationAsString(dbPConfig);
        ProjectEntity projectEntity = JSON_UTILS.readValue(configJson, ProjectEntity.class);
        // A config that parses to null, or has no resources map, contributes no links.
        if (projectEntity == null || projectEntity.getResources() == null) {
            return 0;
        }

        String projectKey = projectEntity.getProjectKey();
        // Projects with no V2 row are skipped, so no links are created for them.
        Long projectId = projectKeyToId.get(projectKey);
        if (projectId == null) {
            log.debug("[MIGRATION] FixResourceEnvironments: project '{}' not found in V2, skipping.", projectKey);
            return 0;
        }

        // One query per project loads all its V2 resources, keyed as name, separator, type; if two
        // rows share name and type, the later row's id wins.
        Map<String, Long> v2ResourceKeyToId = getV2ResourceIds(conn, projectId);
        int added = 0;

        // The outer map's key is used as the resource type, and it must equal the V2 type column
        // for the name-plus-type lookup to match.
        for (Map.Entry<String, ProjectResourcesEntity> typeEntry : projectEntity.getResources().entrySet()) {
            added += fixResourceEnvironmentsForType(
                    conn, typeEntry.getKey(), typeEntry.getValue(), projectKey, v2ResourceKeyToId, envKeyToId);
        }
        return added;
    }

    private int fixResourceEnvironmentsForType(
            Connection conn, String resourceType, ProjectResourcesEntity typeEntity,
            String projectKey, Map<String, Long> v2ResourceKeyToId, Map<String, Long> envKeyToId)
            throws SQLException {
        if (typeEntity == null || typeEntity.getResources() == null) {
            return 0;
        }
        int added = 0;
        // The inner map's keys are ignored; only each entity's own resource name is used to build
        // the key.
        for (ProjectResourceEntity resourceEntity : typeEntity.getResources().values()) {
            added += fixResourceEnvironmentsForResource(
                    conn, resourceEntity, resourceType, projectKey, v2ResourceKeyToId, envKeyToId);
        }
        return added;
    }

    private int fixResourceEnvironmentsForResource(
            Connection conn, ProjectResourceEntity resourceEntity, String resourceType,
            String projectKey, Map<String, Long> v2ResourceKeyToId, Map<String, Long> envKeyToId)
            throws SQLException {
        Set<String> v1Envs = resourceEntity.getEnvironments();
        if (v1Envs == null || v1Envs.isEmpty()) {
            return 0;
        }
        // The key has to be built exactly as in getV2ResourceIds. With the separator, name "ab"
        // with type "c" and name "a" with type "bc" give different keys, where plain concatenation
        // would give "abc" for both.
        String resourceKey = resourceEntity.getResourceName() + RESOURCE_KEY_SEP + resourceType;
        Long v2ResourceId = v2ResourceKeyToId.get(resourceKey);
        if (v2ResourceId == null) {
            log.debug("[MIGRATION] FixResourceEnvironments: resource '{}' type={} not found in V2 for project '{}', skipping.",
                    resourceEntity.getResourceName(), resourceType, projectKey);
            return 0;
        }

        // Keys missing from the map are dropped with a warning. If none of them resolve, the set
        // is empty and nothing is inserted for this resource.
        Set<Long> v1EnvIds = resolveV1EnvIds(v1Envs, envKeyToId, resourceEntity.getResourceName(), projectKey);
        Set<Long> v2EnvIds = getV2ResourceEnvIds(conn, v2ResourceId);
        return addMissingEnvLinks(conn, v2ResourceId, v1EnvIds, v2EnvIds);
    }

    /**
     * Turns V1 environment keys into V2 ids. Because the result is a set, two keys with the same
     * id give one link.
     */
    private Set<Long> resolveV1EnvIds(
            Set<String> v1Envs, Map<String, Long> envKeyToId, String resourceName, String projectKey) {
        Set<Long> v1EnvIds = new HashSet<>();
        for (String envKey : v1Envs) {
            Long envId = envKeyToId.get(envKey);
            if (envId == null) {
                log.warn("[MIGRATION] FixResourceEnvironments: resource '{}' in project '{}': environment '{}' not found, skipping.",
                        resourceName, projectKey, envKey);
                continue;
            }
            v1EnvIds.add(envId);
        }
        return v1EnvIds;
    }

    /**
     * Inserts the set difference V1 minus V2. For example, V1 ids {10, 11, 12} and V2 ids {11}
     * insert 10 and 12 and return 2. v2EnvIds is not updated, which is fine because v1EnvIds holds
     * no repeats.
     */
    private int addMissingEnvLinks(Connection conn, long resourceId, Set<Long> v1EnvIds, Set<Long> v2EnvIds)
            throws SQLException {
        int added = 0;
        for (Long envId : v1EnvIds) {
            if (!v2EnvIds.contains(envId)) {
                insertResourceEnv(conn, resourceId, envId);
                added++;
            }
        }
        return added;
    }

    /**
     * Builds the name-plus-type to id map used to find a V1 resource's V2 row.
     */
    private Map<String, Long> getV2ResourceIds(Connection conn, long projectId) throws SQLException {
        Map<String, Long> result = new HashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(SELECT_RESOURCES_BY_PROJECT)) {
            ps.setLong(1, projectId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String key = rs.getString("name") + RESOURCE_KEY_SEP + rs.getString("type");
                    result.put(key, rs.getLong("id"));
                }
            }
        }
        return result;
    }

    /**
     * Returns the environment ids already linked to one resource, which is one query per resource
     * that has V1 environments.
     */
    private Set<Long> getV2ResourceEnvIds(Connection conn, long resourceId) throws SQLException {
        Set<Long> envIds = new HashSet<>();
        try (PreparedStatement ps = conn.prepareStatement(SELECT_RESOURCE_ENVS)) {
            ps.setLong(1, resourceId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    envIds.add(rs.getLong("environment_id"));
                }
            }
        }
        return envIds;
    }

    /**
     * This insert does not catch SQLException, so a failed link insert ends migrate with that
     * exception.
     */
    private void insertResourceEnv(Connection conn, long resourceId, long envId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(INSERT_RESOURCE_ENV)) {
            ps.setLong(1, resourceId);
            ps.setLong(2, envId);
            ps.executeUpdate();
        }
    }

    // ------------------------------------------------------------------
    // Phase 1: fix missing environments in V2
    // ------------------------------------------------------------------

    private static final Set<String> PREDEFINED_ENV_IDS = Set.of("DEV", "PROD");

    /**
     * Category key stored for DEV and PROD when they are inserted as predefined; every other
     * inserted environment gets StageCategory.getDefault().
     */
    private static final Map<String, String> PREDEFINED_ENV_CATEGORIES = Map.of(
            "DEV", StageCategory.PROMOTE.getKey(),
            "PROD", StageCategory.RELEASE.getKey()
    );

    private static final String SELECT_ENVS_BY_PROJECT =
            "SELECT id, environment_key, name, ordinal FROM access_environments WHERE project_id = ?";

    private static final String SELECT_ENV_KEY_TO_PROJECT_GLOBALLY =
            "SELECT environment_key, project_id FROM access_environments";

    private static final String INSERT_ENV =
            "INSERT INTO access_environments" +
                    " (id, environment_key, name, description, created, modified, predefined, ordinal, project_id, category)" +
                    " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * SQLSTATE class 23 is the SQL-standard class for integrity constraint violations, so
     * insertEnvToV2 treats any error in that class as a skip rather than a failure.
     */
    private static final String DUPLICATE_KEY_SQL_STATE_PREFIX = "23";

    private void fixProjectEnvironments(Connection conn) throws Exception {
        Map<String, Long> projectKeyToId = ProjectsMigrator.getAllProjectKeyAndId(conn);

        Set<ProjectsMigrator.DbPConfig> dbConfigs = ProjectsMigrator.getDbConfiguration(conn, CONFIG_SELECT);
        if (dbConfigs.isEmpty()) {
            log.info("[MIGRATION] FixProjectEnvironments: no project configs found, skipping.");
            return;
        }

        // A single generator is built and initialized before the loop and shared by every config,
        // so all new environment ids come from it.
        RangeBasedIdGenerator envIdGenerator = new RangeBasedIdGenerator(
                new MigrationDatabaseHelper(conn), 100L, "access_unique_ids", "environments", 20);
        envIdGenerator.initialize();

        // Loaded once and then updated in place by tryInsertMissingEnv. If two projects both list
        // "QA", the first insert records it here and the second project's "QA" is skipped. If the
        // table already repeats a key, the last row read wins.
        Map<String, Long> globalEnvKeyToProjectId = getGlobalEnvKeyToProjectId(conn);

        int addedToV2 = 0;
        for (ProjectsMigrator.DbPConfig dbPConfig : dbConfigs) {
            addedToV2 += fixProjectEnvironmentsForConfig(
                    conn, dbPConfig, projectKeyToId, globalEnvKeyToProjectId, envIdGenerator);
        }
        log.info("[MIGRATION] FixProjectEnvironments: added {} environment records to V2", addedToV2);
    }

    private int fixProjectEnvironmentsForConfig(
            Connection conn, ProjectsMigrator.DbPConfig dbPConfig,
            Map<String, Long> projectKeyToId, Map<String, Long> globalEnvKeyToProjectId,
            RangeBasedIdGenerator envIdGenerator) throws Exception {

        String configJson = ProjectsMigrator.getConfigurationAsString(dbPConfig);
        ProjectEntity projectEntity = JSON_UTILS.readValue(configJson, ProjectEntity.class);
        if (projectEntity == null) {
            return 0;
        }

        String projectKey = projectEntity.getProjectKey();
        Long projectId = projectKeyToId.get(projectKey);
        if (projectId == null) {
            log.debug("[MIGRATION] FixProjectEnvironments: project '{}' not found in V2, skipping.", projectKey);
            return 0;
        }

        // Projects without V1 environments insert nothing, and no V2 queries are run for them.
        Map<String, EnvironmentEntity> v1Envs = projectEntity.getEnvironments();
        if (v1Envs == null || v1Envs.isEmpty()) {
            return 0;
        }

        // The per-project key map is not refreshed after inserts. The name set and the global key
        // map are, and they catch repeats within a later entry.
        Map<String, V2Env> v2Envs = getV2Environments(conn, projectId);
        Set<String> v2EnvNames = buildV2EnvNameSet(v2Envs);
        int added = 0;

        for (Map.Entry<String, EnvironmentEntity> v1Entry : v1Envs.entrySet()) {
            if (tryInsertMissingEnv(conn, v1Entry, projectKey, projectId, v2Envs, v2EnvNames, globalEnvKeyToProjectId, envIdGenerator)) {
                added++;
            }
        }
        return added;
    }

    /**
     * Returns true only when a row was really inserted. The checks run in a fixed order: same key
     * in this project, same display name in this project, DEV/PROD outside the "default" project,
     * then the same key in any project.
     */
    private boolean tryInsertMissingEnv(
            Connection conn,
            Map.Entry<String, EnvironmentEntity> v1Entry,
            String projectKey,
            long projectId,
            Map<String, V2Env> v2Envs,
            Set<String> v2EnvNames,
            Map<String, Long> globalEnvKeyToProjectId,
            RangeBasedIdGenerator envIdGenerator) throws Exception {

        EnvironmentEntity env = v1Entry.getValue();
        // The entity's own id takes priority, and the map key is used only when that id is null,
        // empty or whitespace.
        String envKey = StringUtils.defaultIfBlank(env.getId(), v1Entry.getKey());

        // Already exists in V2 under the same key → skip
        if (v2Envs.containsKey(envKey)) {
            return false;
        }

        // A missing name falls back to the key, so both the name check and the stored name use the
        // key in that case.
        String envName = env.getName() != null ? env.getName() : envKey;

        // A different key but the same display name already exists in V2 → skip.
        if (v2EnvNames.contains(envName)) {
            log.warn("[MIGRATION] FixProjectEnvironments: skipping env key='{}' for project '{}' (project_id={}) - name '{}' already exists in V2 under a different key",
                    envKey, projectKey, projectId, envName);
            return false;
        }

        // DEV/PROD are predefined environments — never add them to non-default projects.
        if (!"default".equals(projectKey) && PREDEFINED_ENV_IDS.contains(envKey)) {
            log.debug("[MIGRATION] FixProjectEnvironments: skipping predefined env '{}' for non-default project '{}'", envKey, projectKey);
            return false;
        }

        // Key already exists globally in V2 → skip.
        Long existingProjectId = globalEnvKeyToProjectId.get(envKey);
        if (existingProjectId != null) {
            log.warn("[MIGRATION] FixProjectEnvironments: skipping env '{}' for project '{}' (project_id={})" +
                            " - key already exists globally under project_id={}",
                    envKey, projectKey, projectId, existingProjectId);
            return false;
        }

        // The id is drawn before the insert, so an insert skipped for a constraint violation
        // leaves that id unused.
        long envId = envIdGenerator.nextId();
        boolean isPredefined = PREDEFINED_ENV_IDS.contains(envKey) && "default".equals(projectKey);
        String category = isPredefined ? PREDEFINED_ENV_CATEGORIES.get(envKey) : StageCategory.getDefault().getKey();
        // The shared maps are updated only after a successful insert, so a skipped insert does not
        // block the same key or name later.
        if (insertEnvToV2(conn, envId, envKey, envName, env.getOrder(), projectId, isPredefined, category)) {
            globalEnvKeyToProjectId.put(envKey, projectId);
            v2EnvNames.add(envName);
            log.debug("[MIGRATION] FixProjectEnvironments: added env '{}' to V2 for project '{}'", envKey, projectKey);
            return true;
        }
        return false;
    }

    /**
     * Collects display names so that an environment whose key differs but whose name matches is
     * not added a second time.
     */
    private Set<String> buildV2EnvNameSet(Map<String, V2Env> v2Envs) {
        Set<String> names = new HashSet<>();
        for (V2Env e : v2Envs.values()) {
            names.add(e.name());
        }
        return names;
    }

    /**
     * Reads every environment row in the table, across all projects, in one query.
     */
    private Map<String, Long> getGlobalEnvKeyToProjectId(Connection conn) throws SQLException {
        Map<String, Long> result = new HashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(SELECT_ENV_KEY_TO_PROJECT_GLOBALLY);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                result.put(rs.getString("environment_key"), rs.getLong("project_id"));
            }
        }
        return result;
    }

    /**
     * Loads one project's environments keyed by environment_key; callers use the key set and the
     * names.
     */
    private Map<String, V2Env> getV2Environments(Connection conn, long projectId) throws SQLException {
        Map<String, V2Env> result = new HashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(SELECT_ENVS_BY_PROJECT)) {
            ps.setLong(1, projectId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String envKey = rs.getString("environment_key");
                    String name = rs.getString("name");
                    int ordinal = rs.getInt("ordinal");
                    result.put(envKey, new V2Env(rs.getLong("id"), envKey, name, ordinal));
                }
            }
        }
        return result;
    }

    /**
     * Returns true if the environment was actually inserted, false if skipped due to a duplicate key.
     */
    private boolean insertEnvToV2(Connection conn, long id, String envKey, String name, int ordinal, long projectId,
                                   boolean isPredefined, String category) throws SQLException {
        // created and modified get the same timestamp.
        long now = ClockUtils.epochMillis();
        try (PreparedStatement ps = conn.prepareStatement(INSERT_ENV)) {
            ps.setLong(1, id);
            ps.setString(2, envKey);
            ps.setString(3, name != null ? name : envKey);
            ps.setString(4, ""); // description
            ps.setLong(5, now); // created
            ps.setLong(6, now); // modified
            ps.setInt(7, DaoUtils.booleanAsByte(isPredefined)); // predefined
            ps.setInt(8, ordinal);
            ps.setLong(9, projectId);
            ps.setString(10, category);
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            // A null SQLState is rethrown like any other error that is not a class 23 violation.
            if (e.getSQLState() != null && e.getSQLState().startsWith(DUPLICATE_KEY_SQL_STATE_PREFIX)) {
                log.warn("[MIGRATION] FixProjectEnvironments: duplicate key conflict for env '{}' project_id={}, skipping insert: {}",
                        envKey, projectId, e.getMessage());
                return false;
            }
            throw e;
        }
    }

    /**
     * Holds one row of access_environments as read by getV2Environments.
     */
    private record V2Env(long id, String key, String name, int ordinal) {
    }

}
