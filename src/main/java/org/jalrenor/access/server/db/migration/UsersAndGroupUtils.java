/*
 * Static JDBC helpers for the migrations. They read project configuration rows from
 * access_platform_config into ProjectsMigrator.DbPConfig objects, turn group names, usernames and
 * project keys into database ids in batches of BATCH_SIZE, resolve role ids with a fallback to the
 * project whose key is "default", and load the project-group and project-user rows of one project.
 * The caller supplies the Connection; no method here opens, commits or closes it, and each
 * statement and result set is closed before the method returns. The only shared state is the
 * static roleIdCache, which lasts across calls and connections until clearRoleIdCache or
 * clearCache empties it. Lookups that find nothing yield -1 instead of throwing.
 */
package org.jalrenor.access.server.db.migration;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import jakarta.annotation.Nonnull;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.server.db.entity.DbProjectGroup;
import org.jalrenor.access.server.db.entity.DbProjectUser;

@Slf4j
public class UsersAndGroupUtils {

    /**
     * Caps the number of IN-list placeholders per query; for example, 45 names are split 20, 20
     * and 5, so three queries are sent.
     */
    static final int BATCH_SIZE = 20;
    /**
     * Maps (role name, project id) to a role id, including -1 for a miss. Entries are not tied to
     * a connection, so ids cached from one database are returned for another until the cache is
     * cleared.
     */
    private static final Map<Pair<String, Long>, Long> roleIdCache = new HashMap<>();
    /**
     * '%' is the SQL LIKE wildcard, so this matches any key starting with "projects." and ending
     * with ".configuration", including DEFAULT_CONFIG_KEY_NAME itself.
     */
    private static final String CONFIG_KEY_NAME = "projects.%.configuration";
    private static final String DEFAULT_CONFIG_KEY_NAME = "projects.default.configuration";
    private static final String CONFIGS_TABLE = "access_platform_config";
    /**
     * The patterns are written into the SQL text as literals rather than bound as parameters.
     */
    private static final String WHERE_CLAUSE = " WHERE config_key LIKE '" + CONFIG_KEY_NAME + "'";
    private static final String DEFAULT_WHERE_CLAUSE = " WHERE config_key = '" + DEFAULT_CONFIG_KEY_NAME + "'";
    private static final String CONFIG_SELECT = "SELECT * FROM " + CONFIGS_TABLE + WHERE_CLAUSE;
    private static final String DEFAULT_PROJECT_SELECT = "SELECT * FROM " + CONFIGS_TABLE + DEFAULT_WHERE_CLAUSE;
    /**
     * Column names read by getDbPConfig; they must match the access_platform_config schema.
     */
    private static final String CONFIG_KEY_COLUMN = "config_key";
    private static final String CONFIG_REVISION_COLUMN = "revision";
    private static final String CONFIG_CREATED_COLUMN = "created";
    private static final String CONFIG_MODIFIED_COLUMN = "modified";
    private static final String CONFIG_CONFIGURATION_COLUMN = "configuration";

    private UsersAndGroupUtils() {
        // Utility class
    }

    /**
     * Has the same effect as clearCache, but is visible only inside this package.
     */
    static void clearRoleIdCache() {
        roleIdCache.clear();
    }

    /**
     * Returns one DbPConfig per matching row, in result-set order; the list is empty, never null,
     * when nothing matches.
     */
    @Nonnull
    public static List<ProjectsMigrator.DbPConfig> getDbPConfigs(Connection connection) throws SQLException {
        List<ProjectsMigrator.DbPConfig> configs = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(CONFIG_SELECT);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                configs.add(getDbPConfig(resultSet));
            }
        }
        return configs;
    }

    /**
     * Each row overwrites the previous one, so the last matching row wins; returns null when no
     * row matches.
     */
    public static ProjectsMigrator.DbPConfig getDbPDefaultConfig(Connection connection) throws SQLException {
        ProjectsMigrator.DbPConfig dbPConfig = null;
        try (PreparedStatement statement = connection.prepareStatement(DEFAULT_PROJECT_SELECT);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                dbPConfig = getDbPConfig(resultSet);
            }
        }
        return dbPConfig;
    }

    @Nonnull
    private static ProjectsMigrator.DbPConfig getDbPConfig(ResultSet resultSet) throws SQLException {
        return ProjectsMigrator.DbPConfig.builder()
                .key(resultSet.getString(CONFIG_KEY_COLUMN))
                .configuration(resultSet.getBytes(CONFIG_CONFIGURATION_COLUMN))
                .revision(resultSet.getLong(CONFIG_REVISION_COLUMN))
                .created(resultSet.getLong(CONFIG_CREATED_COLUMN))
                .modified(resultSet.getLong(CONFIG_MODIFIED_COLUMN))
                .build();
    }

    /**
     * The returned map has an entry for every input name: the found id, or -1 plus an info log. An
     * empty set returns an empty map without a query.
     */
    static Map<String, Long> batchGetGroupIdsByKeys(Connection connection, Set<String> groupNames) throws SQLException {
        Map<String, Long> result = new HashMap<>();
        if (groupNames.isEmpty()) {
            return result;
        }

        // The set is copied into a list because Lists.partition needs a List; the batches are
        // views of that copy.
        List<List<String>> partitions = Lists.partition(new ArrayList<>(groupNames), BATCH_SIZE);
        for (List<String> batch : partitions) {
            // One placeholder per name in this batch, so a final batch of 5 gets "?,?,?,?,?".
            String placeholders = String.join(",", Collections.nCopies(batch.size(), "?"));
            String sql = "SELECT group_name, group_id FROM access_groups WHERE group_name IN (" + placeholders + ")";

            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                // JDBC parameter indexes start at 1.
                int index = 1;
                for (String groupName : batch) {
                    stmt.setString(index++, groupName);
                }

                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        String groupName = rs.getString("group_name");
                        Long groupId = rs.getLong("group_id");
                        // If two rows carry the same group_name, the later row's id replaces the
                        // earlier one.
                        result.put(groupName, groupId);
                    }
                }
            }
        }

        // Check for any missing groups
        for (String groupName : groupNames) {
            // Matching is by exact Java string equality against the names the database returned.
            if (!result.containsKey(groupName)) {
                log.info("Could not find group id for group name `{}`", groupName);
                result.put(groupName, -1L);
            }
        }
        return result;
    }

    /**
     * Same batching, placeholder and -1 scheme as batchGetGroupIdsByKeys, applied to access_users.
     */
    static Map<String, Long> batchGetUserIdsByKeys(Connection connection, Set<String> usernames) throws SQLException {
        Map<String, Long> result = new HashMap<>();
        if (usernames.isEmpty()) {
            return result;
        }

        List<List<String>> partitions = Lists.partition(new ArrayList<>(usernames), BATCH_SIZE);
        for (List<String> batch : partitions) {
            String placeholders = String.join(",", Collections.nCopies(batch.size(), "?"));
            String sql = "SELECT username, user_id FROM access_users WHERE username IN (" + placeholders + ")";

            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                int index = 1;
                for (String username : batch) {
                    stmt.setString(index++, username);
                }

                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        String username = rs.getString("username");
                        Long userId = rs.getLong("user_id");
                        result.put(username, userId);
                    }
                }
            }
        }

        // Check for any missing users
        for (String username : usernames) {
            if (!result.containsKey(username)) {
                log.info("Could not find user id for user name `{}`", username);
                result.put(username, -1L);
            }
        }

        return result;
    }

    @SneakyThrows
    static Long getRoleIdByRoleKey(Connection connection, String key, Long projectId) {

        Pair<String, Long> cacheKey = Pair.of(key, projectId);
        // A cached -1 also returns here, so a known miss is not queried again.
        if (roleIdCache.containsKey(cacheKey)) {
            return roleIdCache.get(cacheKey);
        }
        String sql = "SELECT id FROM access_roles WHERE name = ? and project_id = ?";
        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setString(1, key);
            preparedStatement.setLong(2, projectId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    Long roleId = resultSet.getLong(1);
                    roleIdCache.put(cacheKey, roleId);
                    return roleId;
                }
            }
        }

        // the role was not found in the current project, fall back to the role of the default project
        // and cache its id for the project
        Long defaultProjectId = getDefaultProjectId(connection);
        Pair<String, Long> defaultCacheKey = Pair.of(key, defaultProjectId);
        if (roleIdCache.containsKey(defaultCacheKey)) {
            Long roleId = roleIdCache.get(defaultCacheKey);
            roleIdCache.put(cacheKey, roleId);
            return roleId;
        }

        // search for default role in the default project
        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setString(1, key);
            preparedStatement.setLong(2, defaultProjectId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    Long roleId = resultSet.getLong(1);
                    roleIdCache.put(defaultCacheKey, roleId);
                    // Caching under both keys lets other projects that lack this role skip both
                    // queries.
                    roleIdCache.put(cacheKey, roleId);
                    return roleId;
                }
            }
        }

        log.info("Could not find role id for role key `{}`", key);
        // cache the -1 to avoid querying the database again
        Long notFound = -1L;
        // Only the project-specific key stores the miss; the default-project key stays uncached,
        // so another project missing the role queries again.
        roleIdCache.put(cacheKey, notFound);
        return notFound;
    }

    /**
     * Same batching and -1 scheme, matching project_key in access_projects and returning its id
     * column.
     */
    static Map<String, Long> batchGetProjectIdsByKeys(Connection connection, Set<String> projectKeys) throws SQLException {
        Map<String, Long> result = new HashMap<>();
        if (projectKeys.isEmpty()) {
            return result;
        }

        List<List<String>> partitions = Lists.partition(new ArrayList<>(projectKeys), BATCH_SIZE);
        for (List<String> batch : partitions) {
            String placeholders = String.join(",", Collections.nCopies(batch.size(), "?"));
            String sql = "SELECT project_key, id FROM access_projects WHERE project_key IN (" + placeholders + ")";

            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                int index = 1;
                for (String projectKey : batch) {
                    stmt.setString(index++, projectKey);
                }

                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        result.put(rs.getString("project_key"), rs.getLong("id"));
                    }
                }
            }
        }

        // Check for any missing projects
        for (String key : projectKeys) {
            if (!result.containsKey(key)) {
                log.info("Could not find project id for project key `{}`", key);
                result.put(key, -1L);
            }
        }
        return result;
    }

    @SneakyThrows
    static Long getDefaultProjectId(Connection connection) {
        String key = "default";
        String sql = "SELECT id FROM access_projects WHERE project_key = ?";
        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setString(1, key);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    return resultSet.getLong(1);
                }
            }
        }
        log.info("Could not find project id for project key `{}`", key);
        return -1L;
    }

    /**
     * Loads every access_project_groups row of the given project. Rows that DbProjectGroup's
     * equals treats as equal collapse into one set element.
     */
    public static Set<DbProjectGroup> getExistingGlobalGroups(Connection connection, Long defaultProjectId) throws SQLException {
        Set<DbProjectGroup> connectedProjectGroups = new HashSet<>();
        String sql = "SELECT * FROM access_project_groups WHERE project_id = ?";
        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setLong(1, defaultProjectId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    connectedProjectGroups.add(DbProjectGroup.builder()
                            .projectId(resultSet.getLong("project_id"))
                            .groupId(resultSet.getLong("group_id"))
                            .roleId(resultSet.getLong("role_id"))
                            .build());
                }
            }
        }
        return connectedProjectGroups;
    }

    /**
     * Same as getExistingGlobalGroups, but reads access_project_users into DbProjectUser objects.
     */
    public static Set<DbProjectUser> getExistingGlobalUsers(Connection connection, Long defaultProjectId) throws SQLException {
        Set<DbProjectUser> connectedProjectGroups = new HashSet<>();
        String sql = "SELECT * FROM access_project_users WHERE project_id = ?";
        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setLong(1, defaultProjectId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    connectedProjectGroups.add(DbProjectUser.builder()
                            .projectId(resultSet.getLong("project_id"))
                            .userId(resultSet.getLong("user_id"))
                            .roleId(resultSet.getLong("role_id"))
                            .build());
                }
            }
        }
        return connectedProjectGroups;
    }

    @VisibleForTesting
    public static void clearCache() {
        roleIdCache.clear();
    }
}
