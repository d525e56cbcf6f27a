/*
 * Rebuilds the access_project_users table from the user memberships stored in V1 project
 * configurations. It first deletes every row, then parses each configuration except the one whose
 * project key is default, and resolves project, user and role keys to numeric ids. For each user
 * of each project it yields one row per role, and it drops a pair when the user or role id comes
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
import org.jalrenor.access.server.db.entity.DbProjectUser;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.common.JsonUtils;

/**
 * Extracts user to project relationship from Project v1 and imports them to access_project_users table<br>
 * - dbconfigs are loaded for every project<br>
 * - json is deserialized for every project<br>
 * - for each user inside project, dbproj relationship is added with the user_id and role_id<br>
 * - connections are inserted to the access_project_users table
 */
@Slf4j
@SuppressWarnings("unused")
public class AbstractV7_1130_0_2__MigrateProjectUsers extends BaseJavaMigration {
    /**
     * Shared JSON mapper for reading project configurations.
     */
    public static final JsonUtils jsonUtils = JsonUtils.getInstance();
    private static final String CONNECTION_TABLE = "access_project_users";
    private static final String USERS_PROJECT_ID_COLUMN = "project_id";
    private static final String USERS_USER_ID_COLUMN = "user_id";
    private static final String USERS_ROLE_ID_COLUMN = "role_id";

    /**
     * Deleting before inserting means a run writes the full set of rows from scratch, with no
     * leftovers from earlier runs.
     */
    @Override
    public void migrate(Context context) throws Exception {
        Connection connection = context.getConnection();
        cleanProjectUsers(connection);
        Set<DbProjectUser> convertedConnections = getListOfConvertedUsers(connection);
        insertConnectionsIntoTable(connection, convertedConnections);
    }

    private void cleanProjectUsers(Connection connection) throws SQLException {
        DbMigrationUtils.executeUpdate(connection, "DELETE FROM " + CONNECTION_TABLE);
    }

    /**
     * Configurations are keyed by project key, so if two share a key the one read later replaces
     * the earlier one.
     */
    private Set<DbProjectUser> getListOfConvertedUsers(Connection connection) throws SQLException {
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
        Set<DbProjectUser> convertedUsers = new HashSet<>();
        for (Map.Entry<String, ProjectsMigrator.DbPConfig> entry : configsByProjectKey.entrySet()) {
            String projectKey = entry.getKey();
            ProjectsMigrator.DbPConfig config = entry.getValue();
            Long projectId = projectIdsByKey.get(projectKey);
            if (projectId != -1) {
                // The JSON is parsed a second time here, because the map keeps only the raw
                // configuration.
                ProjectEntity projectEntity = jsonUtils.readValue(getConfigurationAsString(config), ProjectEntity.class);
                convertedUsers.addAll(getDbUsers(connection, projectEntity.getUsers(), projectId));
            }
        }
        return convertedUsers;
    }

    /**
     * Returns an empty list for a null or empty membership map, so projects without users add no
     * rows.
     */
    private List<DbProjectUser> getDbUsers(Connection connection, Map<String, ProjectMembership> users, Long projectId) throws SQLException {
        List<DbProjectUser> connectedProjectUsers = new ArrayList<>();
        if (users == null || users.isEmpty()) {
            return connectedProjectUsers;
        }
        Map<String, Long> userIdsByKey = UsersAndGroupUtils.batchGetUserIdsByKeys(connection, users.keySet());
        for (Map.Entry<String, ProjectMembership> entry : users.entrySet()) {
            String userKey = entry.getKey();
            ProjectMembership membership = entry.getValue();
            Long userId = userIdsByKey.get(userKey);
            // A user holding roles a and b yields two rows if both resolve, one for each role id,
            // all sharing the same project and user ids.
            for (String role : membership.getRoles()) {
                // Role keys are resolved within the given project, so the same role key can map to
                // different ids in different projects.
                Long roleId = UsersAndGroupUtils.getRoleIdByRoleKey(connection, role, projectId);
                // A user whose id came back as -1 yields no rows, even though its role lookups
                // still run.
                if (userId != -1 && roleId != -1) {
                    connectedProjectUsers.add(DbProjectUser.builder()
                            .projectId(projectId)
                            .userId(userId)
                            .roleId(roleId)
                            .build());
                }
            }
        }
        return connectedProjectUsers;
    }

    /**
     * Each DbProjectUser fills the three placeholders in order: project id, user id, role id.
     */
    private void insertConnectionsIntoTable(Connection connection, Set<DbProjectUser> dbProjectUsers) throws SQLException {
        DbMigrationUtils.executeBatchUpdate(connection, String.format(
                        "INSERT INTO %s(%s, %s, %s)" +
                                "VALUES (?, ?, ?)",
                        CONNECTION_TABLE, USERS_PROJECT_ID_COLUMN, USERS_USER_ID_COLUMN, USERS_ROLE_ID_COLUMN),
                dbProjectUsers, DbProjectUser::projectId, DbProjectUser::userId, DbProjectUser::roleId);
    }

    /**
     * Decodes the stored configuration bytes as UTF-8 text before JSON parsing.
     */
    public static String getConfigurationAsString(ProjectsMigrator.DbPConfig dbPConfig) {
        return IOUtils.toString(dbPConfig.configuration, StandardCharsets.UTF_8.name());
    }
}
