/*
 * Reads and writes permission action rows, each tied to a permission id and carrying nullable user
 * and group ids. It uses one AccessDaoHelper built with this class's row reader. The batch methods
 * go through the helper's chunked select and insert. Updates are done as deletes by permission id
 * followed by a fresh insert.
 */
package org.jalrenor.access.server.db.dao;

import com.google.common.collect.ImmutableSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jalrenor.access.server.db.entity.DbPermissionAction;
import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.storage.util.DaoUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class AccessPermissionsActionsDao {
    private static final String PERMISSION_ACTIONS_TABLE = "access_permission_action";

    private final AccessDaoHelper<DbPermissionAction> actionsDaoHelper;

    @Autowired
    public AccessPermissionsActionsDao(AccessJdbcHelper jdbcHelper) {
        this.actionsDaoHelper =
                new AccessDaoHelper<>(jdbcHelper, PERMISSION_ACTIONS_TABLE, this::getActionFromResultSet);
    }

    public List<DbPermissionAction> getPermissionActions(long id) throws SQLException {
        return actionsDaoHelper.findAllByProperty("perm_id", id);
    }

    /*
     * Fetches the actions of all given permissions in paginated selects and returns them grouped as a map
     * of permission id to its set of actions
     */
    public Map<Long, Set<DbPermissionAction>> getPermissionsActions(List<Long> permissionIds) throws SQLException {
        // Collectors.toMap starts each id with a one-element set and merges duplicates by building
        // a new combined set; an empty id list gives an empty map.
        return actionsDaoHelper.findByQueryWithPagination(
                "*",
                PERMISSION_ACTIONS_TABLE + " WHERE perm_id ",
                permissionIds).stream()
                .collect(Collectors.toMap(DbPermissionAction::getPermId, ImmutableSet::of, (set1, set2) ->
                        ImmutableSet.<DbPermissionAction>builder().addAll(set1).addAll(set2).build())
                );
    }

    /**
     * user_id and group_id are read with DaoUtils.getLongOrNull, while the other three columns are
     * required in every row.
     */
    private DbPermissionAction getActionFromResultSet(ResultSet resultSet) throws SQLException {
        long actionId = resultSet.getLong("action_id");
        long permId = resultSet.getLong("perm_id");
        String action = resultSet.getString("action");
        return DbPermissionAction.newPermissionAction(actionId, permId, action)
                .userId(DaoUtils.getLongOrNull(resultSet, "user_id"))
                .groupId(DaoUtils.getLongOrNull(resultSet, "group_id"))
                .build();
    }

    public int updateActions(DbPermissionAction... actions) throws SQLException {
        // First delete all existing actions of the affected permissions, then add the given ones again
        Set<Long> collect = Arrays.stream(actions).map(DbPermissionAction::getPermId).distinct().collect(Collectors.toSet());
        for (Long id : collect) {
            deleteAllPermissionActionsByPermId(id);
        }
        // The returned count covers only the inserted rows, not the rows the deletes removed.
        return createActions(actions);
    }

    public int createActions(DbPermissionAction... actions) throws SQLException {
        // The five values per action must stay in the same order as the column list; at 100
        // actions per statement that is 500 bound parameters.
        return actionsDaoHelper.paginationCreate(PERMISSION_ACTIONS_TABLE +
                        " (action_id, perm_id, action, user_id, group_id)", 5,
                action -> Stream.of(action.getActionId(),
                        action.getPermId(),
                        action.getAction(),
                        action.getUserId(),
                        action.getGroupId()), null, actions);
    }


    public int deleteAllPermissionActionsByUserId(long userId) throws SQLException {
        return actionsDaoHelper.deleteByProperty("user_id", userId);
    }

    public int deleteAllPermissionActionsByGroupId(long groupId) throws SQLException {
        return actionsDaoHelper.deleteByProperty("group_id", groupId);
    }

    public int deleteAllPermissionActionsByPermId(long id) throws SQLException {
        return actionsDaoHelper.deleteByProperty("perm_id", id);
    }

    public int deleteAll() throws SQLException {
        return actionsDaoHelper.deleteAll();
    }
}
