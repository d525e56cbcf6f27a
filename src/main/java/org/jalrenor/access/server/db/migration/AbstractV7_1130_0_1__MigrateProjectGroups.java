/*
 * Rebuilds the access_project_groups table from the group memberships stored in V1 project
 * configurations. It first deletes every row, then parses each configuration except the one whose
 * project key is default, and resolves project, group and role keys to numeric ids. For each group
 * of each project it yields one row per role, and it drops a pair when the group or role id comes
 * back as -1. The collected rows are batch-inserted at the end, so the delete must run first for
 * the table to hold only what this pass produces.
 */
package org.jalrenor.access.server.db.migration;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.db.entity.DbProjectGroup;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.common.JsonUtils;

/**
 * Extracts group to project relationship from Project v1 and imports them to access_project_groups table<br>
 * - dbconfigs are loaded for every project<br>
 * - json is deserialized for every project<br>
 * - for each group inside project, dbproj relationship is added with the group_id and role_id<br>
 * - connections are inserted to the access_project_groups table
 */
@Slf4j
@SuppressWarnings("unused")
public class AbstractV7_1130_0_1__MigrateProjectGroups extends BaseJavaMigration {
    /**
     * Shared JSON mapper for reading project configurations.
     */
    public static final JsonUtils jsonUtils = JsonUtils.getInstance();
    private static final String CONNECTION_TABLE = "access_project_groups";
    private static final String GROUP_PROJECT_ID_COLUMN = "project_id";
    private static final String GROUP_GROUP_ID_COLUMN = "group_id";
    private static final String GROUP_ROLE_ID_COLUMN = "role_id";

    /**
     * Deleting before inserting means a run writes the full set of rows from scratch, with no
     * leftovers from earlier runs.
     */
    @Override
    public void migrate(Context context) throws Exception {
        Connection connection = context.getConnection();
        cleanProjectGroups(connection);
        Set<DbProjectGroup> convertedConnections = getListOfConvertedGroups(connection);
        insertConnectionsIntoTable(connection, convertedConnections);
    }

    private void cleanProjectGroups(Connection connection) throws SQLException {
        DbMigrationUtils.executeUpdate(connection, "DELETE FROM " + CONNECTION_TABLE);
    }

    /**
     * Configurations are keyed by project key, so if two share a key the one read later replaces
     * the earlier one.
     */
    private Set<DbProjectGroup> getListOfConvertedGroups(Connection connection) throws SQLException {
        List<ProjectsMigrator.DbPConfig> configs = UsersAndGroupUtils.getDbPConfigs(connection);
        Map<String, ProjectsMigrator.DbPConfig> configsByProjectKey = new HashMap<>();
        for (ProjectsMigrator.DbPConfig config : configs) {
            ProjectEntity projectEntity = jsonUtils.readValue(getConfigurationAsString(config), ProjectEntity.class);
            if (!projectEntity.getProjectKey().equals("default")) {
                configsByProjectKey.put(projectEntity.getProjectKey(), config);
            }
        }
        // Resolves all project keys in one batch call; a result of -1 is treated as a project that
        // does not exist.
        Map<String, Long> projectIdsByKey = UsersAndGroupUtils.batchGetProjectIdsByKeys(connection, configsByProjectKey.keySet());
        Set<DbProjectGroup> convertedGroups = new HashSet<>();
        for (Map.Entry<String, ProjectsMigrator.DbPConfig> entry : configsByProjectKey.entrySet()) {
            String projectKey = entry.getKey();
            ProjectsMigrator.DbPConfig config = entry.getValue();
            Long projectId = projectIdsByKey.get(projectKey);
            if (projectId != -1) {
                // The JSON is parsed a second time here, because the map keeps only the raw
                // configuration.
                ProjectEntity projectEntity = jsonUtils.readValue(getConfigurationAsString(config), ProjectEntity.class);
                convertedGroups.addAll(getDbGroups(connection, projectEntity.getGroups(), projectId));
            }
        }
        return convertedGroups;
    }

    /**
     * Returns an empty list for a null or empty membership map, so projects without groups add no
     * rows.
     */
    private List<DbProjectGroup> getDbGroups(Connection connection, Map<String, ProjectMembership> groups, Long projectId) throws SQLException {
        List<DbProjectGroup> connectedProjectGroups = new ArrayList<>();
        if (groups == null || groups.isEmpty()) {
            return connectedProjectGroups;
        }
        Map<String, Long> groupIdsByKey = UsersAndGroupUtils.batchGetGroupIdsByKeys(connection, groups.keySet());
        for (Map.Entry<String, ProjectMembership> entry : groups.entrySet()) {
            String groupKey = entry.getKey();
            ProjectMembership membership = entry.getValue();
            Long groupId = groupIdsByKey.get(groupKey);
            // A group holding roles a and b yields two rows if both resolve, one for each role id,
            // all sharing the same project and group ids.
            for (String role : membership.getRoles()) {
                // Role keys are resolved within the given project, so the same role key can map to
                // different ids in different projects.
                Long roleId = UsersAndGroupUtils.getRoleIdByRoleKey(connection, role, projectId);
                // A group whose id came back as -1 yields no rows, even though its role lookups
                // still run.
                if (groupId != -1 && roleId != -1) {
                    connectedProjectGroups.add(DbProjectGroup.builder()
                            .projectId(projectId)
                            .groupId(groupId)
                            .roleId(roleId)
                            .build());
                }
            }
        }
        return connectedProjectGroups;
    }

    /**
     * Each DbProjectGroup fills the three placeholders in order: project id, group id, role id.
     */
    private void insertConnectionsIntoTable(Connection connection, Set<DbProjectGroup> dbProjectGroups) throws SQLException {
        DbMigrationUtils.executeBatchUpdate(connection, String.format(
                        "INSERT INTO %s(%s, %s, %s)" +
                                "VALUES (?, ?, ?)",
                        CONNECTION_TABLE, GROUP_PROJECT_ID_COLUMN, GROUP_GROUP_ID_COLUMN, GROUP_ROLE_ID_COLUMN),
                dbProjectGroups, DbProjectGroup::projectId, DbProjectGroup::groupId, DbProjectGroup::roleId);
    }

    /**
     * Decodes the stored configuration bytes as UTF-8 text before JSON parsing.
     */
    public static String getConfigurationAsString(ProjectsMigrator.DbPConfig dbPConfig) {
        return IOUtils.toString(dbPConfig.configuration, StandardCharsets.UTF_8.name());
    }
}
