/*
 * Copies the user memberships of the default project from its stored JSON configuration into the
 * access_project_users table. migrate first builds the full list of rows, then inserts them in one
 * batch. Each row links the default project id, a user id and a role id, both looked up from the
 * keys in the JSON. Users or roles that cannot be resolved are logged and left out. Rows already
 * in the table are removed from the list before inserting, so a rerun adds only missing links.
 */
package org.jalrenor.access.server.db.migration;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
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
 * Migrate users from Default Project Configuration to corresponding tables in database
 */
@Slf4j
public class AbstractV7_1145_0_2__MigrateGlobalUsers extends BaseJavaMigration {
    /**
     * JSON mapper used to read the default project configuration into a ProjectEntity.
     */
    public static final JsonUtils jsonUtils = JsonUtils.getInstance();
    private static final String CONNECTION_TABLE = "access_project_users";

    private static final String USERS_PROJECT_ID_COLUMN = "project_id";
    private static final String USERS_USER_ID_COLUMN = "user_id";
    private static final String USERS_ROLE_ID_COLUMN = "role_id";

    @Override
    public void migrate(Context context) throws Exception {
        Connection connection = context.getConnection();
        List<DbProjectUser> convertedConnections = getListOfConvertedUsers(connection);
        insertConnectionsIntoTable(connection, convertedConnections);
    }

    private List<DbProjectUser> getListOfConvertedUsers(Connection connection) throws SQLException {
        ProjectsMigrator.DbPConfig dbConfig = UsersAndGroupUtils.getDbPDefaultConfig(connection);
        List<DbProjectUser> convertedUsers = new ArrayList<>();
        Long projectId = UsersAndGroupUtils.getDefaultProjectId(connection);

        // The lookup returns -1 when there is no default project; then, or when no configuration
        // row exists, the list stays empty and nothing is inserted.
        if (dbConfig != null && projectId != -1) {
            ProjectEntity projectEntity = jsonUtils.readValue(getConfigurationAsString(dbConfig), ProjectEntity.class);
            convertedUsers.addAll(getDbUsers(connection, projectEntity.getUsers(), projectId));
        }

        // Remove Duplicates
        Set<DbProjectUser> existingGlobalUsers = UsersAndGroupUtils.getExistingGlobalUsers(connection, projectId);
        // removeAll relies on DbProjectUser equality, so a row is dropped only when project, user
        // and role ids all match an existing link.
        convertedUsers.removeAll(existingGlobalUsers);

        return convertedUsers;
    }

    private List<DbProjectUser> getDbUsers(Connection connection, Map<String, ProjectMembership> users, Long projectId) throws SQLException {
        List<DbProjectUser> connectedProjectUsers = new ArrayList<>();
        // A null or empty user map yields an empty list without querying the database.
        if (users == null || users.isEmpty()) {
            return connectedProjectUsers;
        }

        // Resolves all user keys in one query; role keys are resolved one at a time inside the
        // loop.
        Map<String, Long> userIdsByKey = UsersAndGroupUtils.batchGetUserIdsByKeys(connection, users.keySet());

        for (Map.Entry<String, ProjectMembership> entry : users.entrySet()) {

            String userKey = entry.getKey();
            ProjectMembership membership = entry.getValue();
            Long userId = userIdsByKey.get(userKey);

            // Each role of a membership becomes its own row, so a user holding two roles produces
            // two rows.
            for (String role : membership.getRoles()) {
                Long roleId = UsersAndGroupUtils.getRoleIdByRoleKey(connection, role, projectId);

                // A pair is kept only when both ids resolved; a -1 for either means the key was
                // not found.
                if (userId != -1 && roleId != -1) {
                    connectedProjectUsers.add(DbProjectUser.builder()
                            .projectId(projectId)
                            .userId(userId)
                            .roleId(roleId)
                            .build());
                    continue;
                }

                // When both ids are missing, only the missing user is logged.
                if (userId == -1) {
                    log.warn(String.format("User with key %s not found", userKey));
                } else {
                    log.warn(String.format("Role with key %s not found", role));
                }
            }
        }

        return connectedProjectUsers;
    }


    private void insertConnectionsIntoTable(Connection connection, List<DbProjectUser> dbProjectUsers) throws SQLException {
        // The column order in the INSERT matches the order of the three accessors, which supply
        // project, user and role ids for each placeholder.
        DbMigrationUtils.executeBatchUpdate(connection,
                String.format("INSERT INTO %s(%s, %s, %s)" +
                                                    "VALUES (?, ?, ?)",
                                            CONNECTION_TABLE,
                                            USERS_PROJECT_ID_COLUMN,
                                            USERS_USER_ID_COLUMN,
                                            USERS_ROLE_ID_COLUMN),
                dbProjectUsers,
                DbProjectUser::projectId,
                DbProjectUser::userId,
                DbProjectUser::roleId);
    }

    /**
     * Decodes the stored configuration bytes as UTF-8 text before JSON parsing.
     */
    public static String getConfigurationAsString(ProjectsMigrator.DbPConfig dbPConfig) {
        return IOUtils.toString(dbPConfig.configuration, StandardCharsets.UTF_8.name());
    }
}
