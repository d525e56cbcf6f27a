/*
 * Removes roles in non-default projects that share a name with a role of the project whose key is
 * "default", moving their references onto that default-project role first. migrate finds the
 * default project id, maps its role names to ids, and collects each same-named role elsewhere,
 * except "Project Admin". For each duplicate it rewrites environment actions, project user
 * assignments and project group assignments, then deletes the role row. Where the default role
 * already holds the same environment, user or group row, the duplicate's row is merged or dropped
 * rather than repointed. All statements run on the one connection that Flyway supplies.
 */
package org.jalrenor.access.server.db.migration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.utils.BitSetUtils;

@Slf4j
public class AbstractV7_1169_0_0__FixGlobalRolesDuplicates extends BaseJavaMigration {

    private static final String ROLES_TABLE = "access_roles";
    private static final String PROJECTS_TABLE = "access_projects";
    private static final String ENV_ACTIONS_TABLE = "access_role_environment_actions";
    private static final String PROJECT_USERS_TABLE = "access_project_users";
    private static final String PROJECT_GROUPS_TABLE = "access_project_groups";

    /**
     * Both SELECTs take a role id and return project_id plus one entity column, so
     * replaceProjectRoleReferences can read either table by passing that column's name.
     */
    private static final String SELECT_PROJECT_USERS_BY_ROLE =
            "SELECT project_id, user_id FROM " + PROJECT_USERS_TABLE + " WHERE role_id = ?";
    private static final String SELECT_PROJECT_GROUPS_BY_ROLE =
            "SELECT project_id, group_id FROM " + PROJECT_GROUPS_TABLE + " WHERE role_id = ?";

    /**
     * The DELETE and UPDATE match on role, project and entity together, so each call touches only
     * the one assignment being handled.
     */
    private static final String DELETE_PROJECT_USER =
            "DELETE FROM " + PROJECT_USERS_TABLE + " WHERE role_id = ? AND project_id = ? AND user_id = ?";
    private static final String UPDATE_PROJECT_USER =
            "UPDATE " + PROJECT_USERS_TABLE + " SET role_id = ? WHERE role_id = ? AND project_id = ? AND user_id = ?";
    private static final String DELETE_PROJECT_GROUP =
            "DELETE FROM " + PROJECT_GROUPS_TABLE + " WHERE role_id = ? AND project_id = ? AND group_id = ?";
    private static final String UPDATE_PROJECT_GROUP =
            "UPDATE " + PROJECT_GROUPS_TABLE + " SET role_id = ? WHERE role_id = ? AND project_id = ? AND group_id = ?";

    @Override
    public void migrate(Context context) throws Exception {
        Connection connection = context.getConnection();

        // Null means no project has key "default"; with no target role to merge into, the
        // migration makes no changes.
        Long defaultProjectId = getDefaultProjectId(connection);
        if (defaultProjectId == null) {
            log.info("Default project not found, skipping migration");
            return;
        }

        // If two default-project roles share a name, the one read last is kept, because
        // HashMap.put overwrites the earlier id.
        Map<String, Long> globalRoleNameToId = getGlobalRoleNameToIdMap(connection, defaultProjectId);
        if (globalRoleNameToId.isEmpty()) {
            log.info("No global roles found in default project, skipping migration");
            return;
        }

        // Only names that exist in the default project are searched, so roles unique to other
        // projects are never touched.
        List<DuplicateRole> duplicateRoles = getDuplicateRoles(connection, defaultProjectId, globalRoleNameToId.keySet());
        if (duplicateRoles.isEmpty()) {
            log.info("No duplicate roles found, skipping migration");
            return;
        }

        int totalDeleted = 0;

        for (DuplicateRole duplicateRole : duplicateRoles) {
            // The names came from this map's own key set, so this lookup finds an id in the normal
            // case; the guard only skips an entry.
            Long globalRoleId = globalRoleNameToId.get(duplicateRole.name);
            if (globalRoleId == null) {
                log.warn("Global role not found for name '{}', skipping", duplicateRole.name);
                continue;
            }

            // References are moved before the role row is deleted, so none of these three tables
            // is left pointing at the removed id.
            replaceEnvironmentActionsReferences(connection, duplicateRole.id, globalRoleId);
            replaceProjectUsersReferences(connection, duplicateRole.id, globalRoleId);
            replaceProjectGroupsReferences(connection, duplicateRole.id, globalRoleId);

            String deleteSql = "DELETE FROM " + ROLES_TABLE + " WHERE id = ?";
            int deleted = DbMigrationUtils.executeUpdate(connection, deleteSql, duplicateRole.id);
            // Only rows that were actually removed are counted; a delete that matches nothing adds
            // nothing to the logged total.
            if (0 < deleted) {
                log.debug("Deleted duplicate role '{}' (id={}) from project_id={}", duplicateRole.name, duplicateRole.id, duplicateRole.projectId);
                totalDeleted++;
            }
        }

        log.info("[Projects V2 DB migration] - [V7_1169_0_0] - Deleted {} duplicate roles from non-default projects", totalDeleted);
    }

    /**
     * Returns the id of the first row whose key is "default", or null when there is none.
     */
    private Long getDefaultProjectId(Connection connection) throws SQLException {
        String sql = "SELECT id FROM " + PROJECTS_TABLE + " WHERE project_key = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, "default");
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return resultSet.getLong("id");
                }
            }
        }
        return null;
    }

    /**
     * Reads every role of the default project into a name-to-id map; an empty map makes migrate
     * stop early.
     */
    private Map<String, Long> getGlobalRoleNameToIdMap(Connection connection, Long defaultProjectId) throws SQLException {
        Map<String, Long> roleNameToId = new HashMap<>();
        String sql = "SELECT id, name FROM " + ROLES_TABLE + " WHERE project_id = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, defaultProjectId);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    roleNameToId.put(resultSet.getString("name"), resultSet.getLong("id"));
                }
            }
        }
        return roleNameToId;
    }

    /**
     * Runs one query per global name, excluding the default project. Example: names {"Viewer",
     * "Project Admin"}, with Viewer also in projects 3 and 4, gives two entries; Project Admin is
     * not queried.
     */
    private List<DuplicateRole> getDuplicateRoles(Connection connection, Long defaultProjectId, Set<String> globalRoleNames) throws SQLException {
        List<DuplicateRole> duplicates = new ArrayList<>();
        for (String roleName : globalRoleNames) {
            if ("Project Admin".equals(roleName)) {
                // Project Admin roles are left untouched
                continue;
            }
            String sql = "SELECT id, project_id, name FROM " + ROLES_TABLE + " WHERE project_id <> ? AND name = ?";
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setLong(1, defaultProjectId);
                statement.setString(2, roleName);
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        duplicates.add(new DuplicateRole(
                                resultSet.getLong("id"),
                                resultSet.getLong("project_id"),
                                resultSet.getString("name")));
                    }
                }
            }
        }
        return duplicates;
    }

    /**
     * Holds the id, owning project and name of one role row found outside the default project.
     */
    private static class DuplicateRole {
        final Long id;
        final Long projectId;
        final String name;

        DuplicateRole(Long id, Long projectId, String name) {
            this.id = id;
            this.projectId = projectId;
            this.name = name;
        }
    }

    /**
     * Reads the global role's environment ids and the duplicate's environment ids before any
     * write, so changes made in the loop can't alter which branch an environment takes.
     */
    private void replaceEnvironmentActionsReferences(Connection connection, Long duplicateRoleId, Long globalRoleId) throws SQLException {
        Set<Long> existingGlobalEnvIds = new HashSet<>();
        String selectExistingSql = "SELECT environment_id FROM " + ENV_ACTIONS_TABLE + " WHERE role_id = ?";
        try (PreparedStatement statement = connection.prepareStatement(selectExistingSql)) {
            statement.setLong(1, globalRoleId);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    existingGlobalEnvIds.add(resultSet.getLong("environment_id"));
                }
            }
        }

        List<Long> duplicateEnvIds = new ArrayList<>();
        // The same query is reused with the duplicate role's id, listing the environments that
        // must be moved or merged.
        try (PreparedStatement statement = connection.prepareStatement(selectExistingSql)) {
            statement.setLong(1, duplicateRoleId);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    duplicateEnvIds.add(resultSet.getLong("environment_id"));
                }
            }
        }

        for (Long envId : duplicateEnvIds) {
            // Example: the global role has environments {1, 2} and the duplicate has {2, 5}.
            // Environment 2 is merged into the global row, and environment 5's row is repointed to
            // the global role.
            if (existingGlobalEnvIds.contains(envId)) {
                mergeAndDeleteDuplicateEnvAction(connection, duplicateRoleId, globalRoleId, envId);
            } else {
                String updateSql = "UPDATE " + ENV_ACTIONS_TABLE + " SET role_id = ? WHERE role_id = ? AND environment_id = ?";
                int updated = DbMigrationUtils.executeUpdate(connection, updateSql, globalRoleId, duplicateRoleId, envId);
                if (0 < updated) {
                    log.debug("Updated environment_action from role_id={} to role_id={} for environment_id={}", duplicateRoleId, globalRoleId, envId);
                }
            }
        }
    }

    /**
     * Combines the two rows for one environment by OR-ing both the numeric actions and the bit-set
     * actions, writes the result onto the global role's row, then deletes the duplicate's row.
     */
    private void mergeAndDeleteDuplicateEnvAction(Connection connection, Long duplicateRoleId, Long globalRoleId, Long envId) throws SQLException {
        // Fetch global role's action values
        String selectSql = "SELECT actions, bit_set_actions FROM " + ENV_ACTIONS_TABLE +
                " WHERE role_id = ? AND environment_id = ?";
        // When no row is found, the numeric value stays 0 and the string stays null, so that side
        // adds no bits to the OR.
        long globalActions = 0L;
        String globalBitSetActions = null;
        try (PreparedStatement statement = connection.prepareStatement(selectSql)) {
            statement.setLong(1, globalRoleId);
            statement.setLong(2, envId);
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    globalActions = rs.getLong("actions");
                    String bitSet = rs.getString("bit_set_actions");
                    if (null != bitSet) {
                        globalBitSetActions = bitSet;
                    }
                }
            }
        }

        // Fetch duplicate role's action values
        long duplicateActions = 0L;
        String duplicateBitSetActions = null;
        try (PreparedStatement statement = connection.prepareStatement(selectSql)) {
            statement.setLong(1, duplicateRoleId);
            statement.setLong(2, envId);
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    duplicateActions = rs.getLong("actions");
                    String bitSet = rs.getString("bit_set_actions");
                    if (null != bitSet) {
                        duplicateBitSetActions = bitSet;
                    }
                }
            }
        }

        // Merge: OR the action values
        long mergedActions = globalActions | duplicateActions;
        BitSet globalBitSet = BitSetUtils.fromBase64StringToBitSet(globalBitSetActions);
        BitSet duplicateBitSet = BitSetUtils.fromBase64StringToBitSet(duplicateBitSetActions);
        // BitSet.or changes globalBitSet in place, so from here it holds the union that is encoded
        // and stored.
        globalBitSet.or(duplicateBitSet);
        String mergedBitSetActions = BitSetUtils.toBase64String(globalBitSet);

        // Update global role's action record with merged values
        String updateSql = "UPDATE " + ENV_ACTIONS_TABLE +
                // CHECKSTYLE.OFF: JDBCPreparedStatementWrite
                " SET actions = ?, bit_set_actions = ? WHERE role_id = ? AND environment_id = ?";
        // CHECKSTYLE.ON: JDBCPreparedStatementWrite
        int updated = DbMigrationUtils.executeUpdate(connection,
                updateSql, mergedActions, mergedBitSetActions, globalRoleId, envId);
        if (0 < updated) {
            log.debug("Merged environment_action for role_id={}, environment_id={} (actions OR, bit_set_actions OR)",
                    globalRoleId, envId);
        }

        // Delete the duplicate role's action record
        String deleteSql = "DELETE FROM " + ENV_ACTIONS_TABLE + " WHERE role_id = ? AND environment_id = ?";
        // The duplicate row is deleted only after the global row holds the merged values, so its
        // permissions survive in the global row.
        int deleted = DbMigrationUtils.executeUpdate(connection, deleteSql, duplicateRoleId, envId);
        if (0 < deleted) {
            log.debug("Deleted duplicate environment_action for role_id={}, environment_id={} after merge",
                    duplicateRoleId, envId);
        }
    }

    /**
     * Passes the user-assignment SQL and the user_id column to the shared routine.
     */
    private void replaceProjectUsersReferences(Connection connection, Long duplicateRoleId, Long globalRoleId) throws SQLException {
        replaceProjectRoleReferences(connection, duplicateRoleId, globalRoleId,
                SELECT_PROJECT_USERS_BY_ROLE, DELETE_PROJECT_USER, UPDATE_PROJECT_USER,
                "user_id", "project_user");
    }

    /**
     * Passes the group-assignment SQL and the group_id column to the shared routine.
     */
    private void replaceProjectGroupsReferences(Connection connection, Long duplicateRoleId, Long globalRoleId) throws SQLException {
        replaceProjectRoleReferences(connection, duplicateRoleId, globalRoleId,
                SELECT_PROJECT_GROUPS_BY_ROLE, DELETE_PROJECT_GROUP, UPDATE_PROJECT_GROUP,
                "group_id", "project_group");
    }

    /**
     * Keys the global role's assignments as "projectId_entityId" strings. Each assignment of the
     * duplicate role is deleted when the global role already has the same key, and repointed
     * otherwise, so one project and entity never gets two rows with the global role.
     */
    private void replaceProjectRoleReferences(Connection connection, Long duplicateRoleId, Long globalRoleId,
                                              String selectSql, String deleteSql, String updateSql, String entityIdColumn, String entityType) throws SQLException {
        Set<String> existingGlobalPairs = new HashSet<>();
        try (PreparedStatement statement = connection.prepareStatement(selectSql)) {
            statement.setLong(1, globalRoleId);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // The underscore separator keeps keys distinct, e.g. project 1 with entity 23
                    // gives "1_23", while project 12 with entity 3 gives "12_3".
                    existingGlobalPairs.add(resultSet.getLong("project_id") + "_" + resultSet.getLong(entityIdColumn));
                }
            }
        }

        // Pairs are stored as long[]{projectId, entityId} so the delete and update can bind them
        // as separate parameters.
        List<long[]> duplicatePairs = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(selectSql)) {
            statement.setLong(1, duplicateRoleId);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    duplicatePairs.add(new long[]{resultSet.getLong("project_id"), resultSet.getLong(entityIdColumn)});
                }
            }
        }

        for (long[] pair : duplicatePairs) {
            long projectId = pair[0];
            long entityId = pair[1];
            String pairKey = projectId + "_" + entityId;

            if (existingGlobalPairs.contains(pairKey)) {
                int deleted = DbMigrationUtils.executeUpdate(connection, deleteSql, duplicateRoleId, projectId, entityId);
                if (0 < deleted) {
                    log.debug("Deleted duplicate {} for role_id={}, project_id={}, {}={} (global role already has it)",
                            entityType, duplicateRoleId, projectId, entityIdColumn, entityId);
                }
            } else {
                int updated = DbMigrationUtils.executeUpdate(connection, updateSql, globalRoleId, duplicateRoleId, projectId, entityId);
                if (0 < updated) {
                    log.debug("Updated {} from role_id={} to role_id={} for project_id={}, {}={}",
                            entityType, duplicateRoleId, globalRoleId, projectId, entityIdColumn, entityId);
                }
            }
        }
    }
}
