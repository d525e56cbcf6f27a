package org.jalrenor.access.server.db.migration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.jalrenor.access.server.utils.BitSetUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.storage.util.DaoUtils;

/**
 * Fixes V1→V2 migration mismatches that may exist in already-migrated projects:
 * <ol>
 *   <li>Fixes project name/description mismatches between V1 config and V2 DB record</li>
 *   <li>Fixes Project Admin role BitSet actions based on V1 privilege flags</li>
 *   <li>Fixes storage quota values in V2 (0 bytes to -1/unlimited, false email notification to NULL)</li>
 * </ol>
 */
@Slf4j
public abstract class AbstractV7_1174_0_0__FixProjectV1V2Mismatches extends BaseJavaMigration {

    public static final JsonUtils jsonUtils = JsonUtils.getInstance();
    private static final String CONFIGS_TABLE = "access_platform_config";
    private static final String CONFIG_KEY_NAME = "projects.%.configuration";
    private static final String CONFIG_SELECT_LIKE = "SELECT * FROM " + CONFIGS_TABLE + " " +
            " WHERE config_key LIKE '%s' ";
    /**
     * Group 1 is everything between the prefix and the suffix, dots included:
     * "projects.a.b.configuration" gives "a.b".
     */
    private static final Pattern PROJECT_KEY_PATTERN = Pattern.compile("projects\\.(.+)\\.configuration");
    /**
     * Value written to storage_bytes to mean unlimited.
     */
    private static final long UNLIMITED_STORAGE_BYTES = -1L;

    /**
     * Only the per-project name/description updates catch SQLException. A failure in any other
     * step propagates out of migrate.
     */
    public void migrate(Context context) throws Exception {
        Connection connection = context.getConnection();
        Set<ProjectsMigrator.DbPConfig> projectConfigs = ProjectsMigrator.getDbConfiguration(connection,
                String.format(CONFIG_SELECT_LIKE, CONFIG_KEY_NAME));
        log.info("Loaded {} V1 project configs from {}", projectConfigs.size(), CONFIGS_TABLE);

        // The name/description and privilege fixes read the V1 configs loaded once above. The
        // quota fix uses only the V2 table.
        fixProjectNameAndDescription(connection, projectConfigs);
        fixDefaultProjectAdminPrivileges(connection, projectConfigs);
        fixProjectStorageQuotaV2(connection);
    }

    /**
     * Holds V1 project name and description parsed from platform config.
     */
    private record V1ProjectNameDesc(String name, String description) {
    }

    /**
     * Holds the relevant V2 project row data.
     */
    private record V2ProjectRow(long id, String name, String description) {
    }

    // ========================
    // A) Project Name & Description
    // ========================

    /**
     * Fixes project name and description in the V2 DB when they don't match the V1 config.
     */
    private void fixProjectNameAndDescription(Connection connection, Set<ProjectsMigrator.DbPConfig> projectConfigs)
            throws SQLException {
        // 1. Parse V1 project names/descriptions
        Map<String, V1ProjectNameDesc> v1ByKey = new HashMap<>();
        // Keyed by the project key taken from the config key, unlike the privilege pass, which
        // keys by the project key inside the JSON.
        for (ProjectsMigrator.DbPConfig dbConfig : projectConfigs) {
            Matcher matcher = PROJECT_KEY_PATTERN.matcher(dbConfig.getKey());
            if (!matcher.matches()) {
                continue;
            }
            String projectKey = matcher.group(1);
            ProjectEntity entity = jsonUtils.readValue(
                    ProjectsMigrator.getConfigurationAsString(dbConfig), ProjectEntity.class);
            if (entity != null) {
                v1ByKey.put(projectKey, new V1ProjectNameDesc(entity.getName(), entity.getDescription()));
            }
        }
        // With no usable V1 config, the V2 projects table is not queried.
        if (v1ByKey.isEmpty()) {
            return;
        }

        // 2. Query V2 projects
        Map<String, V2ProjectRow> v2ByKey = fetchV2Projects(connection);

        // 3. Compare and fix
        for (Map.Entry<String, V1ProjectNameDesc> entry : v1ByKey.entrySet()) {
            String projectKey = entry.getKey();
            V2ProjectRow v2 = v2ByKey.get(projectKey);
            // A V1 project with no matching V2 row is skipped, and no V2 row is created.
            if (v2 == null) {
                continue;
            }
            // A failure on one project is logged and the loop moves on. Statements already run for
            // that project, such as renaming a conflicting project, are not undone here.
            try {
                applyNameAndDescriptionUpdates(connection, projectKey, entry.getValue(), v2);
            } catch (SQLException e) {
                log.warn("Failed to fix name/description for project '{}': {}", projectKey, e.getMessage());
            }
        }
    }

    /**
     * Queries all V2 projects from access_projects table.
     */
    private Map<String, V2ProjectRow> fetchV2Projects(Connection connection) throws SQLException {
        String sql = "SELECT id, project_key, name, description FROM access_projects";
        Map<String, V2ProjectRow> result = new HashMap<>();
        try (PreparedStatement stmt = connection.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                // If project_key repeats, the last row read wins.
                String key = rs.getString("project_key");
                result.put(key, new V2ProjectRow(
                        rs.getLong("id"),
                        rs.getString("name"),
                        rs.getString("description")));
            }
        }
        return result;
    }

    /**
     * Applies name and/or description updates to a single V2 project if they differ from V1.
     */
    private void applyNameAndDescriptionUpdates(Connection connection, String projectKey,
            V1ProjectNameDesc v1, V2ProjectRow v2) throws SQLException {
        // A null or empty V1 value never overwrites V2. A null V2 description compares as empty,
        // so only a non-empty V1 description can replace it.
        boolean nameChanged = v1.name() != null && !v1.name().isEmpty() && !v1.name().equals(v2.name());
        boolean descChanged = v1.description() != null && !v1.description().isEmpty()
                && !v1.description().equals(v2.description() == null ? "" : v2.description());

        if (nameChanged) {
            String resolvedName = resolveNameConflict(connection, v2.id(), projectKey, v1.name());
            updateProjectName(connection, resolvedName, v2.id());
            log.debug("Fixed project name: key={}, v1='{}', v2='{}', resolved='{}'",
                    projectKey, v1.name(), v2.name(), resolvedName);
        }
        if (descChanged) {
            // Description is truncated to 1024 characters
            String truncatedDescription = v1.description().length() > 1024
                    ? v1.description().substring(0, 1024) : v1.description();
            updateProjectDescription(connection, truncatedDescription, v2.id());
            log.debug("Fixed project description: key={}, v1='{}', v2='{}'",
                    projectKey, v1.description(), v2.description());
        }
    }

    /**
     * Resolves name conflicts: if another project already has the desired name,
     * that project is renamed to {conflictingProjectKey}_{desiredName}
     * and {projectKey}_{desiredName} is returned.
     */
    private String resolveNameConflict(Connection connection, long ownId, String projectKey, String desiredName) throws SQLException {
        String checkSql = "SELECT id, project_key FROM access_projects WHERE name = ?";
        try (PreparedStatement checkStmt = connection.prepareStatement(checkSql)) {
            checkStmt.setString(1, desiredName);
            try (ResultSet rs = checkStmt.executeQuery()) {
                // Only the first row with the desired name is checked. If that row is this project
                // itself, the name is returned as is.
                if (rs.next()) {
                    long conflictingId = rs.getLong("id");
                    String conflictingProjectKey = rs.getString("project_key");
                    if (conflictingId != ownId) {
                        // Rename the other project to unique name
                        String conflictingNewName = conflictingProjectKey + "_" + desiredName;
                        updateProjectName(connection, conflictingNewName, conflictingId);
                        log.warn("Project name '{}' conflict: renamed project '{}' to '{}'",
                                desiredName, conflictingProjectKey, conflictingNewName);
                        // Both projects end up prefixed. With desired "Web", own key "p1" and
                        // other key "p2", the other becomes "p2_Web" and this one "p1_Web".
                        // Neither new name is checked for a further conflict.
                        String disambiguated = projectKey + "_" + desiredName;
                        log.warn("Renaming project '{}' to '{}' due to name conflict", projectKey, disambiguated);
                        return disambiguated;
                    }
                }
            }
        }
        return desiredName;
    }

    private void updateProjectName(Connection connection, String value, long id) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement(
                "UPDATE access_projects SET name = ? WHERE id = ?")) {
            stmt.setString(1, value);
            stmt.setLong(2, id);
            stmt.executeUpdate();
        }
    }

    private void updateProjectDescription(Connection connection, String value, long id) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement(
                "UPDATE access_projects SET description = ? WHERE id = ?")) {
            stmt.setString(1, value);
            stmt.setLong(2, id);
            stmt.executeUpdate();
        }
    }

    // ========================
    // B) Default Project Admin Privileges
    // ========================

    /**
     * Fixes Project Admin role BitSet actions in V2 access_roles to match V1 Project config admin privilege flags.
     */
    private void fixDefaultProjectAdminPrivileges(Connection connection, Set<ProjectsMigrator.DbPConfig> projectConfigs)
            throws SQLException {
        // 1. Load V1 admin privilege flags from Project config
        Map<String, AdminPrivilegesFlags> v1FlagsByProject = loadV1AdminPrivilegesFlags(projectConfigs);

        // 2. Fix V2 access_roles
        fixV2ProjectAdminPrivileges(connection, v1FlagsByProject);
    }

    /**
     * Loads admin privilege flags (canManageMembers, canManageResources, canIndexResources)
     * from V1 project configs, keyed by project key.
     */
    private Map<String, AdminPrivilegesFlags> loadV1AdminPrivilegesFlags(Set<ProjectsMigrator.DbPConfig> projectConfigs) {
        // Keyed by the project key inside the JSON, and configs without one are left out. If two
        // configs carry the same key, the later one in set iteration order wins.
        Map<String, AdminPrivilegesFlags> result = new HashMap<>();
        projectConfigs.forEach(dbConfig -> {
            String configuration = ProjectsMigrator.getConfigurationAsString(dbConfig);
            ProjectEntity projectEntity = jsonUtils.readValue(configuration, ProjectEntity.class);
            if (projectEntity != null && projectEntity.getProjectKey() != null) {
                result.put(projectEntity.getProjectKey(), new AdminPrivilegesFlags(
                        projectEntity.isProjectAdminCanManageMembers(),
                        projectEntity.isProjectAdminCanManageResources(),
                        projectEntity.isProjectAdminCanIndexResources()
                ));
            }
        });
        log.info("Loaded V1 admin privilege flags for {} projects", result.size());
        return result;
    }

    /**
     * Fixes V2 access_roles for all "Project Admin" roles based on V1 admin privilege flags.
     * Adds MANAGE_MEMBERS, MANAGE_RESOURCES, TRIGGER_SECURITY actions based on V1 config, does not
     * remove any existing actions.
     */
    private void fixV2ProjectAdminPrivileges(Connection connection,
            Map<String, AdminPrivilegesFlags> v1FlagsByProject) throws SQLException {
        // The inner join keeps only roles whose project_id matches a V2 project, and yields
        // project_key for the V1 lookup.
        String selectSql = "SELECT ar.id, ar.bit_set_actions, ap.project_key " +
                "FROM access_roles ar " +
                "JOIN access_projects ap ON ar.project_id = ap.id " +
                "WHERE ar.name = ?";
        String updateSql = "UPDATE access_roles SET bit_set_actions = ? WHERE id = ?";

        try (PreparedStatement selectStmt = connection.prepareStatement(selectSql);
             PreparedStatement updateStmt = connection.prepareStatement(updateSql)) {
            selectStmt.setString(1, "Project Admin");
            ResultSet rs = selectStmt.executeQuery();
            int migratedCount = 0;

            while (rs.next()) {
                long id = rs.getLong("id");
                String existingBitSetActions = rs.getString("bit_set_actions");
                String projectKey = rs.getString("project_key");

                AdminPrivilegesFlags flags = v1FlagsByProject.get(projectKey); // May be null if no longer exists in v1
                if (flags == null) {
                    log.debug("No V1 config found for project '{}', skipping", projectKey);
                    continue;
                }

                BitSet bitSetActions = BitSetUtils.fromBase64StringToBitSet(existingBitSetActions);

                // canIndexResources maps to TRIGGER_SECURITY, not to an action of a matching name.
                if (flags.canManageMembers()) {
                    BitSetUtils.addAction(bitSetActions, RoleActions.MANAGE_MEMBERS);
                }
                if (flags.canManageResources()) {
                    BitSetUtils.addAction(bitSetActions, RoleActions.MANAGE_RESOURCES);
                }
                if (flags.canIndexResources()) {
                    BitSetUtils.addAction(bitSetActions, RoleActions.TRIGGER_SECURITY);
                }

                // The row is written even if no bit was added, so migratedCount counts rows
                // written, not rows changed.
                updateStmt.setString(1, BitSetUtils.toBase64String(bitSetActions));
                updateStmt.setLong(2, id);
                updateStmt.executeUpdate();
                migratedCount++;
                log.debug("Fixed access_roles for project '{}': id={}", projectKey, id);
            }
            log.info("Fixed {} access_roles records for project admin privileges", migratedCount);
        }
    }

    /**
     * Field order matches the constructor call in loadV1AdminPrivilegesFlags: members, resources,
     * indexing.
     */
    record AdminPrivilegesFlags(boolean canManageMembers, boolean canManageResources, boolean canIndexResources) {
    }

    // ========================
    // C) Storage Quota Fix (V1 → V2)
    // ========================

    /**
     * Fixes storage quota values in the V2 DB for migrated projects:
     * <ul>
     *   <li>storage_bytes: V2 has 0 → should be -1 (unlimited)</li>
     *   <li>storage_email_notification: V2 has false → should be NULL</li>
     * </ul>
     */
    private void fixProjectStorageQuotaV2(Connection connection) throws SQLException {
        // Must run before fixStorageBytes. The email fix matches only rows where storage_bytes is
        // still 0, and after that fix no such row remains.
        fixStorageEmailNotification(connection);
        fixStorageBytes(connection);
    }

    /**
     * Fixes storage_bytes from 0 to -1 (unlimited).
     */
    private void fixStorageBytes(Connection connection) throws SQLException {
        // Only rows holding exactly 0 change, so a rerun finds nothing left to update.
        String updateSql = "UPDATE access_projects SET storage_bytes = ? WHERE storage_bytes = 0";
        try (PreparedStatement stmt = connection.prepareStatement(updateSql)) {
            stmt.setLong(1, UNLIMITED_STORAGE_BYTES);
            int updated = stmt.executeUpdate();
            log.info("Fixed storage_bytes (0 -> -1/unlimited) in {} access_projects records", updated);
        }
    }

    /**
     * Fixes storage_email_notification from false to NULL.
     */
    private void fixStorageEmailNotification(Connection connection) throws SQLException {
        String updateSql = "UPDATE access_projects SET storage_email_notification = NULL WHERE " +
                "storage_email_notification = ? AND storage_bytes = 0";
        try (PreparedStatement stmt = connection.prepareStatement(updateSql)) {
            // Binds false in the byte form returned by DaoUtils.booleanAsByte rather than as a
            // Java boolean.
            stmt.setObject(1, DaoUtils.booleanAsByte(false));
            int updated = stmt.executeUpdate();
            log.info("Fixed storage_email_notification (false -> NULL) in {} access_projects records", updated);
        }
    }
}
