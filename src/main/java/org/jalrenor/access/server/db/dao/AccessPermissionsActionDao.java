package org.jalrenor.access.server.db.dao;

import com.google.common.collect.ImmutableSet;

import jakarta.annotation.Nonnull;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.server.db.entity.DbPermissionAction;
import org.jalrenor.storage.SqlDaoHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import static org.jalrenor.storage.util.DaoUtils.getLongOrNull;

/**
 * DAO for the access_permissions_actions_v2 table. Each row ties a permission id and a resource
 * type to a user id or a group id, together with a numeric actions value. All SQL is built from
 * the column constants below, so renaming a column means changing its constant only.
 */
@Repository
public class AccessPermissionsActionDao {
    private static final String PERMISSION_ACTIONS_TABLE = "access_permissions_actions_v2";
    private static final String ACTION_ID_COLUMN = "action_id";
    private static final String PERM_ID_COLUMN = "perm_id";
    private static final String RESOURCE_TYPE_COLUMN = "resource_type";
    private static final String USER_ID_COLUMN = "user_id";
    private static final String GROUP_ID_COLUMN = "group_id";
    private static final String ACTIONS_COLUMN = "actions";
    /**
     * Select list for the paginated finders. The row mapper reads columns by name, so their order
     * here does not matter. Every column the mapper reads must still be listed, though.
     */
    private static final String ALL_COLUMNS = ACTION_ID_COLUMN + ", " + PERM_ID_COLUMN + ", " +
            RESOURCE_TYPE_COLUMN + ", " + USER_ID_COLUMN + ", " + GROUP_ID_COLUMN + ", " + ACTIONS_COLUMN;
    private static final String WHERE = " WHERE ";
    /**
     * The leading and trailing spaces matter because fragments are joined with no separator. For
     * example, PERM_ID_COLUMN + ASSIGN_WITH_COMMA + ACTIONS_COLUMN + ASSIGN gives "perm_id = ?,
     * actions = ? ".
     */
    private static final String ASSIGN_WITH_COMMA = " = ?, ";
    private static final String ASSIGN = " = ? ";

    private final SqlDaoHelper<DbPermissionAction> actionsDaoHelper;

    /**
     * Constructor for AccessPermissionsActionDao with a specified SqlDaoHelperFactory.
     *
     * @param sqlDaoHelperFactory an instance of @{@link SqlDaoHelperFactory}
     */
    @Autowired
    public AccessPermissionsActionDao(SqlDaoHelperFactory sqlDaoHelperFactory) {
        this.actionsDaoHelper = sqlDaoHelperFactory.createSqlDaoHelper(PERMISSION_ACTIONS_TABLE,
                this::getActionFromResultSet);
    }

    /**
     * user_id and group_id go through getLongOrNull so that a SQL NULL stays null. actions uses
     * ResultSet.getLong, which turns a SQL NULL into 0.
     */
    private DbPermissionAction getActionFromResultSet(ResultSet resultSet) throws SQLException {
        long actionId = resultSet.getLong(ACTION_ID_COLUMN);
        long permId = resultSet.getLong(PERM_ID_COLUMN);
        Long actions = resultSet.getLong(ACTIONS_COLUMN);
        String resourceType = resultSet.getString(RESOURCE_TYPE_COLUMN);
        Long userId = getLongOrNull(resultSet, USER_ID_COLUMN);
        Long groupId = getLongOrNull(resultSet, GROUP_ID_COLUMN);
        return DbPermissionAction.builder()
                .actionId(actionId)
                .permId(permId)
                .resourceType(resourceType)
                .actions(actions)
                .userId(userId)
                .groupId(groupId)
                .build();
    }

    /**
     * Provides method to create new permission actions.
     *
     * @param actions Collection of @{@link DbPermissionAction} entities to insert into DB.
     * @return amount of rows inserted to DB
     */
    public int createActions(Collection<DbPermissionAction> actions) throws SQLException {
        // The column list, the count 6 and the values stream must stay in the same order and
        // length. Each action binds exactly six parameters, in the order action_id, perm_id,
        // resource_type, user_id, group_id, actions.
        return actionsDaoHelper.paginationCreate(
                PERMISSION_ACTIONS_TABLE + "(" + ACTION_ID_COLUMN + ", " +
                        PERM_ID_COLUMN + ", " +
                        RESOURCE_TYPE_COLUMN + ", " +
                        USER_ID_COLUMN + ", " +
                        GROUP_ID_COLUMN + ", " +
                        ACTIONS_COLUMN + ")",
                6,
                action -> Stream.of(
                        action.getActionId(),
                        action.getPermId(),
                        action.getResourceType(),
                        action.getUserId(),
                        action.getGroupId(),
                        action.getActions()),
                actions.toArray(new DbPermissionAction[0]));
    }

    /**
     * Updates a permission action record in the database.
     * This method updates the permission ID, resource type, user/group ID,
     * and actions for the specified action ID in the database.
     *
     * @param permissionAction the permission action to be updated
     * @return number of rows affected
     * @throws SQLException if an error occurs during the database operation
     */
    public int updateAction(@Nonnull DbPermissionAction permissionAction) throws SQLException {
        // Only one id column is written. If userId is non-null, user_id is set. Otherwise group_id
        // is set, to null if both ids are null. The column not chosen keeps its stored value. With
        // a user id the SQL is "UPDATE access_permissions_actions_v2 SET perm_id = ?,
        // resource_type = ?, user_id = ?, actions = ?  WHERE action_id = ? ".
        boolean isUserAction = permissionAction.getUserId() != null;
        String updatePermissionActionSql = "UPDATE " + PERMISSION_ACTIONS_TABLE + " SET " +
                PERM_ID_COLUMN + ASSIGN_WITH_COMMA +
                RESOURCE_TYPE_COLUMN + ASSIGN_WITH_COMMA +
                (isUserAction ? USER_ID_COLUMN : GROUP_ID_COLUMN) + ASSIGN_WITH_COMMA +
                ACTIONS_COLUMN + ASSIGN + WHERE +
                ACTION_ID_COLUMN + ASSIGN;
        // Bind order must follow the placeholders: the four SET values, then action_id last. The
        // id picked here must use the same isUserAction test as the SQL above.
        return actionsDaoHelper.executeUpdate(updatePermissionActionSql,
                permissionAction.getPermId(),
                permissionAction.getResourceType(),
                (isUserAction ? permissionAction.getUserId() : permissionAction.getGroupId()),
                permissionAction.getActions(),
                permissionAction.getActionId());
    }

    /**
     * Gets all available permission actions from DB.
     *
     * @return List of permission actions.
     */
    public List<DbPermissionAction> getAll() throws SQLException {
        return actionsDaoHelper.getAll();
    }

    /**
     * Gets all permission actions associated with the given {@code permId} from the database.
     *
     * @param permId the permission ID for which to retrieve associated actions.
     * @return a list of {@link DbPermissionAction} objects representing all actions associated with
     * the given permission ID.
     * @throws SQLException if a database access error occurs or this method is called on a closed
     *                      connection.
     */
    public List<DbPermissionAction> getPermissionActionsByPermissionId(long permId) throws SQLException {
        return actionsDaoHelper.findAllByProperty(PERM_ID_COLUMN, permId);
    }

    /**
     * Gets all permission actions associated with the given {@code userId} from the database.
     *
     * @param userId the user ID for which to retrieve associated actions.
     * @return a list of {@link DbPermissionAction} objects representing all actions associated with
     * the given user ID.
     * @throws SQLException if a database access error occurs or this method is called on a closed
     *                      connection.
     */
    public List<DbPermissionAction> getPermissionActionsByUserId(long userId) throws SQLException {
        return actionsDaoHelper.findAllByProperty(USER_ID_COLUMN, userId);
    }

    /**
     * Gets all permission actions associated with the given {@code groupId} from the database.
     *
     * @param groupId the group ID for which to retrieve associated actions.
     * @return a list of {@link DbPermissionAction} objects representing all actions associated with
     * the given group ID.
     * @throws SQLException if a database access error occurs or this method is called on a closed
     *                      connection.
     */
    public List<DbPermissionAction> getPermissionActionsByGroupId(long groupId) throws SQLException {
        return actionsDaoHelper.findAllByProperty(GROUP_ID_COLUMN, groupId);
    }

    /**
     * Retrieves permission actions associated with a given permission ID and resource type.
     *
     * @param permId       the ID of the permission for which to retrieve actions
     * @param resourceType the type of resource associated with the permission actions
     * @return a list of DbPermissionAction objects representing the permission actions found
     * @throws SQLException if a database access error occurs or this method is called on a closed
     *                      connection.
     */
    public List<DbPermissionAction> getPermissionActionsByPermissionIdAndResourceType(long permId,
                                                                                      String resourceType)
            throws SQLException {
        List<String> columns = List.of(PERM_ID_COLUMN, RESOURCE_TYPE_COLUMN);
        // The columns and values lists pair up by position, so perm_id goes with permId and
        // resource_type with resourceType. The table prefix ends in " WHERE " and the helper
        // appends the conditions for these columns.
        return actionsDaoHelper.findByMultiColumnQueryWithPagination(
                ALL_COLUMNS, PERMISSION_ACTIONS_TABLE + WHERE, columns, List.of(permId, resourceType));
    }

    /**
     * Gets all permission actions from the database by resource type.
     *
     * @param resourceType the type of resource for which to retrieve permission actions.
     * @return a list of {@link DbPermissionAction} objects representing all permission actions with
     * the specified resource type.
     * @throws SQLException if a database access error occurs or this method is called on a closed
     *                      connection.
     */
    public List<DbPermissionAction> getPermissionActionsByResourceType(String resourceType) throws SQLException {
        return actionsDaoHelper.findAllByProperty(RESOURCE_TYPE_COLUMN, resourceType);
    }

    /**
     * Deletes all permission actions from the database.
     *
     * @throws SQLException if a database access error occurs or this method is called on a closed
     *                      connection.
     */
    public int deleteAll() throws SQLException {
        return actionsDaoHelper.deleteAll();
    }

    /**
     * deletes all permission actions associated with the given {@code permId} and {@code resourceType}.
     *
     * @param permId       the permission ID for which to delete associated actions.
     * @param resourceType the resource type for which to delete associated actions.
     * @throws SQLException if a database access error occurs or this method is called on a closed
     *                      connection.
     */
    public int deleteAllPermissionActionsByPermIdAndResourceType(long permId, String resourceType) throws SQLException {
        // Only rows matching both the permission id and the resource type are deleted. Each Pair
        // holds a column name and the value bound for it.
        return actionsDaoHelper.deleteByProperties(List.of(
                Pair.of(PERM_ID_COLUMN, permId),
                Pair.of(RESOURCE_TYPE_COLUMN, resourceType)));
    }

    /**
     * Deletes all permission actions associated with the given {@code permId}.
     *
     * @param permId the permission ID for which to delete associated actions.
     * @throws SQLException if a database access error occurs or this method is called on a closed
     *                      connection.
     */
    public int deleteByPermId(long permId) throws SQLException {
        return actionsDaoHelper.deleteByProperty(PERM_ID_COLUMN, permId);
    }

    /**
     * Delete all permission actions based on a list of permission IDs.
     *
     * @param permIds a list of permission IDs whose associated actions need to be removed
     * @return the number of rows deleted
     * @throws SQLException if a database error occurs during the deletion process
     */
    public int deleteAllPermissionActionsByPermIds(List<Long> permIds) throws SQLException {
        // Deletes by perm_id in pages. The empty list means no fixed parameters come before the
        // ids. Function.identity() passes each page's ids through unchanged.
        return actionsDaoHelper.paginationDelete(PERM_ID_COLUMN, List.of(), Function.identity(),
                permIds.toArray());

    }

    /**
     * Delete all permission actions based on a list of action IDs.
     *
     * @param actionIds a list of action IDs whose actions need to be removed
     * @return the number of rows deleted
     * @throws SQLException if a database error occurs during the deletion process
     */
    public int deleteByActionIds(List<Long> actionIds) throws SQLException {
        // Same paged delete as deleteAllPermissionActionsByPermIds, keyed by action_id instead.
        return actionsDaoHelper.paginationDelete(ACTION_ID_COLUMN, List.of(), Function.identity(),
                actionIds.toArray());
    }

    /**
     * Deletes all permission actions associated with the given {@code userId}.
     *
     * @param userId the user ID for which to delete associated actions.
     * @throws SQLException if a database access error occurs or this method is called on a closed
     *                      connection.
     */
    public int deleteAllPermissionActionsByUserId(long userId) throws SQLException {
        return actionsDaoHelper.deleteByProperty(USER_ID_COLUMN, userId);
    }

    /**
     * Deletes all permission actions associated with the given {@code groupId}.
     *
     * @param groupId the group ID for which to delete associated actions.
     * @throws SQLException if a database access error occurs or this method is called on a closed
     *                      connection.
     */
    public int deleteAllPermissionActionsByGroupId(long groupId) throws SQLException {
        return actionsDaoHelper.deleteByProperty(GROUP_ID_COLUMN, groupId);
    }

    /**
     * Removes all permission actions associated with a specific permission ID and resource type for the provided user IDs.
     *
     * @param permId       the permission ID to identify the permission actions.
     * @param resourceType the type of resource associated with the permission actions.
     * @param userIds      a collection of user IDs whose permission actions need to be removed.
     * @throws SQLException if a database access error occurs or the operation fails.
     */
    public int deleteByPermIdResourceTypeAndUserIds(long permId, String resourceType, @Nonnull Collection<Long> userIds)
            throws SQLException {
        // The SQL prefix holds two placeholders before user_id. For every page, the decorator must
        // fill them with permId and resourceType ahead of that page's user ids. The count 1 means
        // each user id binds a single value. The trailing space after the column lets the helper
        // append its own condition, as in "... AND resource_type = ? AND user_id ".
        UnaryOperator<Object[]> paramsDecorator = PermissionDaoUtil.buildDecoratorForTwoArgs(permId, resourceType);
        return actionsDaoHelper.paginationDelete(PERMISSION_ACTIONS_TABLE + WHERE +
                PERM_ID_COLUMN + ASSIGN + "AND " +
                RESOURCE_TYPE_COLUMN + ASSIGN + "AND " +
                USER_ID_COLUMN + " ", 1, Stream::of, paramsDecorator, userIds.toArray());
    }

    /**
     * Removes all permission actions associated with a specific permission ID and resource type for the provided group IDs.
     *
     * @param permId       the permission ID to identify the permission actions.
     * @param resourceType the type of resource associated with the permission actions.
     * @param groupIds     a collection of group IDs whose permission actions need to be removed.
     * @throws SQLException if a database access error occurs or the operation fails.
     */
    public int deleteByPermIdResourceTypeAndGroupIds(long permId, String resourceType,
                                                     @Nonnull Collection<Long> groupIds) throws SQLException {
        UnaryOperator<Object[]> paramsDecorator = PermissionDaoUtil.buildDecoratorForTwoArgs(permId, resourceType);
        // Group counterpart of deleteByPermIdResourceTypeAndUserIds. The two fixed placeholders
        // come first, then one bound value per group id for the group_id condition.
        return actionsDaoHelper.paginationDelete(PERMISSION_ACTIONS_TABLE + WHERE +
                PERM_ID_COLUMN + ASSIGN + "AND " +
                RESOURCE_TYPE_COLUMN + ASSIGN + "AND " +
                GROUP_ID_COLUMN + " ", 1, Stream::of, paramsDecorator, groupIds.toArray());
    }

    /**
     * Gets permission actions associated with the given {@code groupIds} collection.
     *
     * @param groupIds the group IDs for which to retrieve associated actions.
     * @return a collection of {@link DbPermissionAction} objects representing the actions
     * associated with the provided group IDs.
     * @throws SQLException if a database access error occurs or this method is called on a closed
     *                      connection.
     */
    public List<DbPermissionAction> getPermissionActionsByGroupIds(Collection<Long> groupIds) throws SQLException {
        // ImmutableSet.copyOf drops duplicate ids before paging, so [5, 5, 7] queries only 5 and
        // 7. A null element throws NullPointerException.
        String tableNameAndFields = PERMISSION_ACTIONS_TABLE + WHERE + GROUP_ID_COLUMN;
        return actionsDaoHelper.findByFieldWithPagination(ALL_COLUMNS, tableNameAndFields, ImmutableSet.copyOf(groupIds));
    }

    /**
     * Gets permission actions associated with the given {@code userIds} collection.
     *
     * @param userIds the user IDs for which to retrieve associated actions.
     * @return a collection of {@link DbPermissionAction} objects representing the actions
     * associated with the provided user IDs.
     * @throws SQLException if a database access error occurs or this method is called on a closed
     *                      connection.
     */
    public List<DbPermissionAction> getPermissionActionsByUserIds(Collection<Long> userIds) throws SQLException {
        // Same rules as getPermissionActionsByGroupIds: duplicate user ids are removed and a null
        // id throws.
        String tableNameAndFields = PERMISSION_ACTIONS_TABLE + WHERE + USER_ID_COLUMN;
        return actionsDaoHelper.findByFieldWithPagination(ALL_COLUMNS, tableNameAndFields, ImmutableSet.copyOf(userIds));
    }

    /**
     * Gets all {@link DbPermissionAction} associated with the given {@code permIds} collection.
     *
     * @param permIds the permission IDs for which to retrieve associated actions.
     * @return the {@link DbPermissionAction} objects representing all relevant actions associated
     * with the given permission IDs, grouped by permission ID.
     * @throws SQLException if a database access error occurs or this method is called on a closed
     *                      connection.
     */
    public Map<Long, List<DbPermissionAction>> getAllByPermissionIds(Collection<Long> permIds) throws SQLException {
        // Ids are deduplicated through ImmutableSet before the paged IN query. A null id throws.
        List<DbPermissionAction> dbPermissionActions =
                actionsDaoHelper.findByFieldWithPagination(ALL_COLUMNS,
                        PERMISSION_ACTIONS_TABLE + WHERE + PERM_ID_COLUMN,
                        ImmutableSet.copyOf(permIds));

        // Only permission ids that have at least one action become keys. Ids with no rows are
        // absent from the map rather than mapped to an empty list.
        return dbPermissionActions.stream().collect(Collectors.groupingBy(DbPermissionAction::getPermId,
                Collectors.toList()));
    }

    /**
     * Gets the permission actions of the given resource type for the given {@code permIds},
     * grouped by permission ID.
     */
    public Map<Long, List<DbPermissionAction>> getAllByPermissionIdsAndResourceType(Collection<Long> permIds,
                                                                                    @Nonnull String resourceType)
            throws SQLException {
        // resource_type is matched by equality on every page, while permIds fill the paged IN
        // clause. Unlike getAllByPermissionIds, the ids are passed on as given, without copying
        // into a set.
        List<DbPermissionAction> dbPermissionActions =
                actionsDaoHelper.findByMultiColumnAndInClauseWithPagination(ALL_COLUMNS,
                        PERMISSION_ACTIONS_TABLE,
                        List.of(RESOURCE_TYPE_COLUMN),
                        List.of(resourceType),
                        PERM_ID_COLUMN,
                        permIds);

        // As in getAllByPermissionIds, permission ids with no matching rows of this resource type
        // do not appear in the map.
        return dbPermissionActions.stream().collect(Collectors.groupingBy(DbPermissionAction::getPermId,
                Collectors.toList()));
    }

}
