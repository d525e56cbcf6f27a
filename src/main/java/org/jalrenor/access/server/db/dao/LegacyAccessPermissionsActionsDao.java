/*
 * Reads, writes and deletes rows of access_permission_action, each of which ties a permission id
 * and an action code to a user or a group. Most methods delegate to a SqlDaoHelper built once in
 * the constructor, which maps rows through getActionFromResultSet.
 * findHasPermissionActionByGroupNamesOrUser instead builds its own SELECT with QueryWriter and
 * runs it on the AccessJdbcHelper kept in jdbcHelper. The list lookups pass a "table WHERE column"
 * string plus a deduplicated id set to findByFieldWithPagination, and getPermissionsActions
 * regroups that result by permission id.
 */
package org.jalrenor.access.server.db.dao;

import com.google.common.collect.ImmutableSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.server.db.entity.LegacyDbPermissionAction;
import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.SqlDaoHelper;
import org.jalrenor.storage.util.DaoUtils;
import org.jalrenor.storage.util.querybuilder.QueryWriter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class LegacyAccessPermissionsActionsDao {
    private static final String PERMISSION_ACTIONS_TABLE = "access_permission_action";
    private static final String PERM_ID_COLUMN = "perm_id";
    private static final String GROUP_ID_COLUMN = "group_id";
    private static final String USER_ID_COLUMN = "user_id";
    private static final String ACTION_COLUMN = "action";

    // Mirrors the columns of LegacyDbPermissionAction
    private static final String ALL_COLUMNS = "action_id, " + PERM_ID_COLUMN + ", " + USER_ID_COLUMN + ", " + GROUP_ID_COLUMN + ", " + ACTION_COLUMN;

    private static final String WHERE = " WHERE ";

    /**
     * Kept alongside the helper because findHasPermissionActionByGroupNamesOrUser runs a raw
     * select and needs the database type for its QueryWriter.
     */
    private final AccessJdbcHelper jdbcHelper;
    private final SqlDaoHelper<LegacyDbPermissionAction> actionsDaoHelper;

    @Autowired
    public LegacyAccessPermissionsActionsDao(AccessJdbcHelper accessJdbcHelper,
                                             DbProperties dbProperties,
                                             AccessInternalConfigurationService accessConfig) {
        this.jdbcHelper = accessJdbcHelper;
        this.actionsDaoHelper = new SqlDaoHelper<>(
                accessJdbcHelper.getJdbcHelper(),
                dbProperties.getDbType(),
                PERMISSION_ACTIONS_TABLE,
                (resultSet) -> getActionFromResultSet(resultSet),
                accessConfig.getConfiguration().getDb().getBatchSize());
    }

    public List<LegacyDbPermissionAction> getPermissionActions(long id) throws SQLException {
        return actionsDaoHelper.findAllByProperty(PERM_ID_COLUMN, id);
    }

    public List<LegacyDbPermissionAction> getActionsByUserIdAndAction(long id, String action) throws SQLException {
        String query = "select " + ALL_COLUMNS + " from " + PERMISSION_ACTIONS_TABLE +
                WHERE + USER_ID_COLUMN + " = ? AND " + ACTION_COLUMN + " = ?";

        return actionsDaoHelper.findAllByQuery(query, id, action);
    }

    public List<LegacyDbPermissionAction> getActionsByGroupsIdsAndAction(List<Long> ids, String action) throws SQLException {
        // The action is embedded as a SQL literal, so single quotes are doubled
        String tableNameAndFields = PERMISSION_ACTIONS_TABLE +
                WHERE + ACTION_COLUMN + " = '" + String.valueOf(action).replace("'", "''") + "' AND " + GROUP_ID_COLUMN;

        // The condition string ends on the bare group_id column, so the id set passed last is
        // matched against group_id while the action stays fixed. ImmutableSet.copyOf drops
        // duplicate ids and throws on a null element. String.valueOf turns a null action into the
        // text null.
        return actionsDaoHelper.findByFieldWithPagination(ALL_COLUMNS,
                tableNameAndFields,
                ImmutableSet.copyOf(ids)
        );
    }

    public List<LegacyDbPermissionAction> getPermissionActionsByUserIds(List<Long> ids) throws SQLException {
        String tableNameAndFields = PERMISSION_ACTIONS_TABLE +
                WHERE + USER_ID_COLUMN;
        // Same pattern as the group lookup, but matched on user_id with no action filter, so every
        // action of the listed users comes back.
        return actionsDaoHelper.findByFieldWithPagination(ALL_COLUMNS,
                tableNameAndFields,
                ImmutableSet.copyOf(ids)
        );
    }

    public List<LegacyDbPermissionAction> getPermissionActionsByGroupIds(List<Long> ids) throws SQLException {
        String tableNameAndFields = PERMISSION_ACTIONS_TABLE +
                WHERE + GROUP_ID_COLUMN;
        return actionsDaoHelper.findByFieldWithPagination(ALL_COLUMNS,
                tableNameAndFields,
                ImmutableSet.copyOf(ids)
        );
    }

    public List<LegacyDbPermissionAction> getAll() throws SQLException {
        return actionsDaoHelper.getAll();
    }

    public Map<Long, Set<LegacyDbPermissionAction>> getPermissionsActions(Collection<Long> ids) throws SQLException {
        String tableNameAndFields = PERMISSION_ACTIONS_TABLE +
                " WHERE " + PERM_ID_COLUMN;
        // Grouping by perm id with toSet means an id from ids that has no action rows is absent
        // from the map rather than mapped to an empty set.
        return actionsDaoHelper.findByFieldWithPagination(ALL_COLUMNS,
                        tableNameAndFields,
                        ImmutableSet.copyOf(ids)
                ).stream()
                .collect(Collectors.groupingBy(LegacyDbPermissionAction::getPermId, Collectors.toSet()));
    }

    /**
     * Checks which of the given permission actions are granted to the given groups or user.
     *
     * @param groupIds the groups to search permissions for
     * @param userId   the user to search permissions for, if present
     * @param actions  list of actions
     * @return map of each action that was found, mapped to true; actions not found are absent
     * @throws SQLException if the query fails
     */
    public Map<Action, Boolean> findHasPermissionActionByGroupNamesOrUser(List<Long> groupIds, Optional<Long> userId, Collection<Action> actions) throws SQLException {
        // Collect all the arguments
        String idsOfGroups = groupIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        // Each action code is wrapped in single quotes, so codes r and w become 'r','w' inside the
        // IN list.
        String actionTypes = actions.stream().map(action -> "'" + action.getCode() + "'").collect(Collectors.joining(","));
        String where = ACTION_COLUMN + " IN (" + actionTypes + ")";
        String queryString = " AND (" + GROUP_ID_COLUMN + " IN (" + idsOfGroups + ") ";
        // Four cases build the tail of the condition. Groups 1,2 plus user 5 give AND (group_id IN
        // (1,2) OR (user_id IN (5))). Groups alone close the same group clause with a single
        // parenthesis. A user alone adds AND (user_id IN (5)). With neither, the method returns
        // before any query runs.
        if (!groupIds.isEmpty() && userId.isPresent()) {
            where += queryString;
            where += " OR (" + USER_ID_COLUMN + " IN (" + userId.get() + ")))";
        } else if (!groupIds.isEmpty()) {
            where += queryString + ")";
        } else if (userId.isPresent()) {
            where += " AND (" + USER_ID_COLUMN + " IN (" + userId.get() + "))";
        } else {
            // With no groups and no user there is nothing to match, so an empty map is returned
            // instead of a query over every row for these actions.
            return Collections.emptyMap();
        }

        QueryWriter queryWriter = new QueryWriter(jdbcHelper.getDbType())
                .select("DISTINCT " + ACTION_COLUMN)
                .from(PERMISSION_ACTIONS_TABLE)
                .where(where);

        Map<Action, Boolean> result = new HashMap<>();
        // DISTINCT makes each action code arrive once, and put would absorb any repeat anyway, so
        // the map holds one true entry per granted action.
        try (ResultSet resultSet = jdbcHelper.executeSelect(queryWriter.build())) {
            while (resultSet.next()) {
                Action permission = Action.fromCode(resultSet.getString(ACTION_COLUMN));
                result.put(permission, true);
            }
        }
        return result;
    }

    private LegacyDbPermissionAction getActionFromResultSet(ResultSet resultSet) throws SQLException {
        // Columns are read by name, so the order in ALL_COLUMNS need not match the insert column
        // order used in createActions.
        long actionId = resultSet.getLong("action_id");
        long permId = resultSet.getLong(PERM_ID_COLUMN);
        String action = resultSet.getString(ACTION_COLUMN);

        // User and group ids go through DaoUtils.getLongOrNull instead of getLong, since getLong
        // would report SQL NULL as 0.
        return LegacyDbPermissionAction.newPermissionAction(actionId, permId, action)
                .userId(DaoUtils.getLongOrNull(resultSet, USER_ID_COLUMN))
                .groupId(DaoUtils.getLongOrNull(resultSet, GROUP_ID_COLUMN))
                .build();
    }

    public int createActions(LegacyDbPermissionAction... actions) throws SQLException {
        // The 5 is the value count per row. The streamed values follow action_id, perm_id, action,
        // user_id, group_id exactly as listed in the column string, so reordering one requires
        // reordering the other.
        return actionsDaoHelper.paginationCreate(
                PERMISSION_ACTIONS_TABLE + " (action_id, perm_id, action, user_id, group_id)",
                5,
                action -> Stream.of(
                        action.getActionId(),
                        action.getPermId(),
                        action.getAction(),
                        action.getUserId(),
                        action.getGroupId()
                ),
                actions);
    }

    public int deleteAllPermissionActionsByUserId(long userId) throws SQLException {
        // Each delete by user, group or permission id removes every action row whose column equals
        // the given value and returns the helper's count.
        return actionsDaoHelper.deleteByProperty(USER_ID_COLUMN, userId);
    }

    public int deleteAllPermissionActionsByGroupId(long groupId) throws SQLException {
        return actionsDaoHelper.deleteByProperty(GROUP_ID_COLUMN, groupId);
    }

    public int deleteAllPermissionActionsByPermId(long id) throws SQLException {
        return actionsDaoHelper.deleteByProperty(PERM_ID_COLUMN, id);
    }

    public int deleteAll() throws SQLException {
        return actionsDaoHelper.deleteAll();
    }
}
