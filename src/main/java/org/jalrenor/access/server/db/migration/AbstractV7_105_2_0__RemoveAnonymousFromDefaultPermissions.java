/*
 * Removes the anonymous user's permission action rows from the permissions named "Anything" and
 * "Any Remote", but only when the stored access configuration has anonymous access disabled or no
 * such configuration row exists. migrate first reads the "access" config row, then
 * removeAnonymousFromDefaultPermissions chains three lookups: the anonymous user id, the default
 * permission ids, and the action rows that link the two. The rows found by the last lookup are
 * then deleted by action id. Each lookup ends the migration with a log message when it finds
 * nothing, so no write happens unless matching rows exist. All SQL runs on the Flyway-provided
 * connection through the DbMigrationUtils helpers, with lookup values passed as query parameters.
 */
package org.jalrenor.access.server.db.migration;

import jakarta.annotation.Nonnull;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.ListUtils;
import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.config.mutable.MutableAccessConfiguration;
import org.jalrenor.access.server.config.mutable.MutableConfigSecurity;
import org.jalrenor.access.server.db.entity.DbConfig;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.DbPermissionActionV2;
import org.jalrenor.common.JsonUtils;

import static org.jalrenor.access.server.db.migration.DbMigrationUtils.dbConfigToAccessConfig;
import static org.jalrenor.access.server.db.migration.DbMigrationUtils.executeUpdate;
import static org.jalrenor.access.server.db.migration.DbMigrationUtils.getConfigFromDB;
import static org.jalrenor.access.server.db.migration.DbMigrationUtils.getParamsPlaceholders;
import static org.jalrenor.access.server.db.migration.DbMigrationUtils.readQuery;

@Slf4j
public class AbstractV7_105_2_0__RemoveAnonymousFromDefaultPermissions extends BaseJavaMigration {

    public static final JsonUtils jsonUtils = JsonUtils.getInstance();
    public static final String ACCESS_CONFIG_KEY_NAME = "access";
    /**
     * The leading space lets this be appended straight after "FROM", giving "SELECT data, modified
     * FROM access_configs WHERE config_name = 'access'"; WHERE_CLAUSE also starts with a space for
     * the same reason.
     */
    private static final String CONFIGS_TABLE = " access_configs";
    private static final String WHERE_CLAUSE = " WHERE config_name = '" + ACCESS_CONFIG_KEY_NAME + "'";
    private static final String ACCESS_CONFIG_SELECT = "SELECT data, modified FROM" + CONFIGS_TABLE + WHERE_CLAUSE;
    private static final String ANONYMOUS_USERNAME = "anonymous";
    private static final String PERMISSION_ACTIONS_TABLE = "access_permissions_actions_v2";
    private static final String ACTION_ID_COLUMN = "action_id";
    private static final String PERM_ID_COLUMN = "perm_id";
    private static final String RESOURCE_TYPE_COLUMN = "resource_type";
    private static final String USER_ID_COLUMN = "user_id";
    private static final String GROUP_ID_COLUMN = "group_id";
    private static final String ACTIONS_COLUMN = "actions";
    /**
     * Shared column list for the SELECT in getAnonymousActionsInDefaultPermissions;
     * toDbPermissionActionV2 reads these same names back from each result row.
     */
    private static final String ALL_PERMISSION_ACTION_COLUMNS =
            String.join(", ", List.of(ACTION_ID_COLUMN, PERM_ID_COLUMN, RESOURCE_TYPE_COLUMN, USER_ID_COLUMN, GROUP_ID_COLUMN, ACTIONS_COLUMN));

    @Override
    public void migrate(Context context) throws Exception {
        log.info("Checking if to remove anonymous user from default permissions.");
        Connection connection = context.getConnection();
        // When anonymous access is on, the anonymous user's default grants are left in place and
        // nothing is written.
        boolean isAnonymousAccessEnabled = isAnonymousAccessEnabled(connection);
        if (isAnonymousAccessEnabled) {
            log.info("Anonymous access is enabled. Migration will be skipped.");
            return;
        }
        log.info("Anonymous access is disabled. Anonymous user will be removed from default permissions.");
        removeAnonymousFromDefaultPermissions(connection);
    }

    /**
     * Reads the "access" config row, converts it with dbConfigToAccessConfig and returns the
     * anonymous flag from its security section.
     */
    private boolean isAnonymousAccessEnabled(Connection connection) throws SQLException {
        Optional<DbConfig> accessConfig = getConfigFromDB(connection, ACCESS_CONFIG_SELECT, ACCESS_CONFIG_KEY_NAME);
        if (accessConfig.isPresent()) {
            MutableAccessConfiguration accessConfigurationMap = dbConfigToAccessConfig(accessConfig.get());
            MutableConfigSecurity securityConfig = accessConfigurationMap.getSecurity();
            boolean anonymousAccessEnabled = securityConfig.getAnonymousAccessEnabled();
            log.info("Found access config in database. Anonymous access enabled? {}", anonymousAccessEnabled);
            return anonymousAccessEnabled;
        }
        // A missing row counts as disabled, so removal still runs on databases that have no stored
        // configuration.
        log.info("Could not get access config from database. Assuming anonymous access is disabled.");
        return false;
    }

    /**
     * Each lookup narrows the next: the anonymous id and the permission ids filter the action
     * query, and only the rows that query returns are deleted.
     */
    private void removeAnonymousFromDefaultPermissions(Connection connection) throws SQLException {
        Optional<Long> anonymousId = getAnonymousUserId(connection);
        if (anonymousId.isEmpty()) {
            log.info("Could not find anonymous user. No changes have been made.");
            return;
        }
        List<Long> defaultPermissionIds = getDefaultPermissionIds(connection);
        if (defaultPermissionIds.isEmpty()) {
            log.info("Could not find default permissions. No changes have been made.");
            return;
        }
        List<DbPermissionActionV2> anonymousActions = getAnonymousActionsInDefaultPermissions(connection, defaultPermissionIds, anonymousId.get());
        if (anonymousActions.isEmpty()) {
            log.info("Could not find anonymous user in default permissions. No changes have been made.");
            return;
        }
        deleteAnonymousActions(connection, anonymousActions);
        log.info("Successfully deleted anonymous user from default permissions.");
    }

    private void deleteAnonymousActions(Connection connection, List<DbPermissionActionV2> anonymousActions) throws SQLException {
        // The delete only needs the action ids; the full rows are kept for the per-row log message
        // below.
        List<Long> actionIds = anonymousActions.stream().map(DbPermissionActionV2::getActionId).toList();
        String anonymousActionIdsParamsPlaceholders = getParamsPlaceholders(actionIds.toArray());
        String deleteAnonymousActionsFromDefaultPermissionsSql = "DELETE FROM " + PERMISSION_ACTIONS_TABLE + " WHERE " + ACTION_ID_COLUMN + " IN (" + anonymousActionIdsParamsPlaceholders + ")";
        // Each row is logged before the delete, so the removed grants can be traced from the log
        // afterwards.
        anonymousActions.forEach(action -> log.info("Deleting row: {}", action));
        executeUpdate(connection, deleteAnonymousActionsFromDefaultPermissionsSql, actionIds.toArray());
    }

    @Nonnull
    private List<DbPermissionActionV2> getAnonymousActionsInDefaultPermissions(Connection connection, List<Long> defaultPermissionIds, Long anonymousId) throws SQLException {
        // The placeholders are built from the same array that is later bound, so the placeholder
        // count and the parameter count agree.
        String defaultPermissionIdsParamsPlaceholders = getParamsPlaceholders(defaultPermissionIds.toArray());
        String getAnonymousActionsInDefaultPermissionsSql = "SELECT " + ALL_PERMISSION_ACTION_COLUMNS +
                " FROM " + PERMISSION_ACTIONS_TABLE +
                " WHERE " + USER_ID_COLUMN + " = " + "? AND " +
                PERM_ID_COLUMN + " IN (" + defaultPermissionIdsParamsPlaceholders + ")";
        // Parameter order must follow the SQL, with user_id first and then the IN list; for
        // example, anonymous id 7 and permission ids [1, 2] give [7, 1, 2].
        List<Long> getAnonymousActionsInDefaultPermissionsParams = ListUtils.union(List.of(anonymousId), defaultPermissionIds);
        return readQuery(connection,
                resultSet -> toDbPermissionActionV2(resultSet),
                getAnonymousActionsInDefaultPermissionsSql,
                getAnonymousActionsInDefaultPermissionsParams.toArray());
    }

    /**
     * Builds one action object from the current row, reading each column by name.
     */
    private DbPermissionActionV2 toDbPermissionActionV2(ResultSet resultSet) throws SQLException {
        return DbPermissionActionV2.builder()
                .actionId(resultSet.getLong(ACTION_ID_COLUMN))
                .permId(resultSet.getLong(PERM_ID_COLUMN))
                .resourceType(resultSet.getString(RESOURCE_TYPE_COLUMN))
                .userId(resultSet.getLong(USER_ID_COLUMN))
                .actions(resultSet.getLong(ACTIONS_COLUMN))
                .build();
    }

    @Nonnull
    private List<Long> getDefaultPermissionIds(Connection connection) throws SQLException {
        // Default permissions are matched by exact name; if neither exists, the result is empty
        // and the caller stops without changes.
        List<String> defaultPermissions = List.of("Anything", "Any Remote");
        String defaultPermissionsParamsPlaceholders = getParamsPlaceholders(defaultPermissions.toArray());
        String getDefaultPermissionIdsSql = "SELECT " +
                PERM_ID_COLUMN +
                "\nFROM " +
                "access_permissions_v2" +
                "\nWHERE name IN (" +
                defaultPermissionsParamsPlaceholders +
                ")";
        return readQuery(connection, resultSet -> resultSet.getLong(PERM_ID_COLUMN), getDefaultPermissionIdsSql, defaultPermissions.toArray());
    }

    @Nonnull
    private Optional<Long> getAnonymousUserId(Connection connection) throws SQLException {
        String getAnonymousIdSql = "SELECT " +
                "user_id" +
                "\nFROM " +
                "access_users" +
                "\nWHERE username = ?";
        // Only the first matching row is used; no matching row yields an empty Optional, which
        // ends the migration without changes.
        return readQuery(connection,
                resultSet -> resultSet.getLong("user_id"),
                getAnonymousIdSql,
                ANONYMOUS_USERNAME
        ).stream().findFirst();
    }
}
