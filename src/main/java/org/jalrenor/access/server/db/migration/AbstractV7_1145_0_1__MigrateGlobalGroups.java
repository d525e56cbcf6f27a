/*
 * Copies the group memberships of the default project from its stored JSON configuration into the
 * access_project_groups table. migrate first builds the full list of rows, then inserts them in
 * one batch. Each row links the default project id, a group id and a role id, both looked up from
 * the keys in the JSON. Groups or roles that cannot be resolved are logged and left out. Rows
 * already in the table are removed from the list before inserting, so a rerun adds only missing
 * links.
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
import org.jalrenor.access.server.db.entity.DbProjectGroup;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.common.JsonUtils;

/**
 * Migrate groups from Default Project Configuration to corresponding tables in database
 */
@Slf4j
public class AbstractV7_1145_0_1__MigrateGlobalGroups extends BaseJavaMigration {
    /**
     * JSON mapper used to read the default project configuration into a ProjectEntity.
     */
    public static final JsonUtils jsonUtils = JsonUtils.getInstance();
    private static final String CONNECTION_TABLE = "access_project_groups";

    private static final String GROUP_PROJECT_ID_COLUMN = "project_id";
    private static final String GROUP_GROUP_ID_COLUMN = "group_id";
    private static final String GROUP_ROLE_ID_COLUMN = "role_id";

    @Override
    public void migrate(Context context) throws Exception {
        Connection connection = context.getConnection();
        List<DbProjectGroup> convertedConnections = getListOfConvertedGroups(connection);
        insertConnectionsIntoTable(connection, convertedConnections);
    }

    private List<DbProjectGroup> getListOfConvertedGroups(Connection connection) throws SQLException {
        ProjectsMigrator.DbPConfig dbConfig = UsersAndGroupUtils.getDbPDefaultConfig(connection);
        List<DbProjectGroup> convertedGroups = new ArrayList<>();
        Long projectId = UsersAndGroupUtils.getDefaultProjectId(connection);

        // The lookup returns -1 when there is no default project; then, or when no configuration
        // row exists, the list stays empty and nothing is inserted.
        if (dbConfig != null && projectId != -1) {
            ProjectEntity projectEntity = jsonUtils.readValue(getConfigurationAsString(dbConfig), ProjectEntity.class);
            convertedGroups.addAll(getDbGroups(connection, projectEntity.getGroups(), projectId));
        }

        // Remove Duplicates
        Set<DbProjectGroup> existingGlobalGroups = UsersAndGroupUtils.getExistingGlobalGroups(connection, projectId);
        // removeAll relies on DbProjectGroup equality, so a row is dropped only when project,
        // group and role ids all match an existing link.
        convertedGroups.removeAll(existingGlobalGroups);

        return convertedGroups;
    }

    private List<DbProjectGroup> getDbGroups(Connection connection, Map<String, ProjectMembership> groups, Long projectId) throws SQLException {
        List<DbProjectGroup> connectedProjectGroups = new ArrayList<>();
        // A null or empty group map yields an empty list without querying the database.
        if (groups == null || groups.isEmpty()) {
            return connectedProjectGroups;
        }

        // Resolves all group keys in one query; role keys are resolved one at a time inside the
        // loop.
        Map<String, Long> groupIdsByKey = UsersAndGroupUtils.batchGetGroupIdsByKeys(connection, groups.keySet());

        for (Map.Entry<String, ProjectMembership> entry : groups.entrySet()) {

            String groupKey = entry.getKey();
            ProjectMembership membership = entry.getValue();
            Long groupId = groupIdsByKey.get(groupKey);

            // Each role of a membership becomes its own row, so a group holding two roles produces
            // two rows.
            for (String role : membership.getRoles()) {
                Long roleId = UsersAndGroupUtils.getRoleIdByRoleKey(connection, role, projectId);

                // A pair is kept only when both ids resolved; a -1 for either means the key was
                // not found.
                if (groupId != -1 && roleId != -1) {
                    connectedProjectGroups.add(DbProjectGroup.builder()
                            .projectId(projectId)
                            .groupId(groupId)
                            .roleId(roleId)
                            .build());
                    continue;
                }

                // When both ids are missing, only the missing group is logged.
                if (groupId == -1) {
                    log.warn(String.format("Group with key %s not found", groupKey));
                } else {
                    log.warn(String.format("Role with key %s not found", role));
                }
            }
        }

        return connectedProjectGroups;
    }


    private void insertConnectionsIntoTable(Connection connection, List<DbProjectGroup> dbProjectGroups) throws SQLException {
        // The column order in the INSERT matches the order of the three accessors, which supply
        // project, group and role ids for each placeholder.
        DbMigrationUtils.executeBatchUpdate(connection,
                String.format("INSERT INTO %s(%s, %s, %s)" +
                                                    "VALUES (?, ?, ?)",
                                            CONNECTION_TABLE,
                                            GROUP_PROJECT_ID_COLUMN,
                                            GROUP_GROUP_ID_COLUMN,
                                            GROUP_ROLE_ID_COLUMN),
                dbProjectGroups,
                DbProjectGroup::projectId,
                DbProjectGroup::groupId,
                DbProjectGroup::roleId);
    }

    /**
     * Decodes the stored configuration bytes as UTF-8 text before JSON parsing.
     */
    public static String getConfigurationAsString(ProjectsMigrator.DbPConfig dbPConfig) {
        return IOUtils.toString(dbPConfig.configuration, StandardCharsets.UTF_8.name());
    }
}
