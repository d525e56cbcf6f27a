/*
 * Reads, creates and deletes rows of the access_users_groups table, each linking a user id to a
 * group id with a realm. Generic table work goes to AccessDaoHelper, built once in the constructor
 * with this table name and a row mapper. Only the delete of several users from one group calls the
 * JDBC helper directly. Queries return DbUserGroup objects from getEntryFromResultSet, and writes
 * return the count the helpers report.
 */
package org.jalrenor.access.server.db.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.jalrenor.access.server.db.entity.DbUserGroup;
import org.jalrenor.access.server.db.util.AccessJdbcHelper;

/**
 * Helper class that provides access to {@link DbUserGroup} entries in the DB.
 */
class UsersGroupsDaoHelper {
    static final String USERS_GROUPS_TABLE = "access_users_groups";

    private final AccessJdbcHelper jdbcHelper;
    private final AccessDaoHelper<DbUserGroup> daoHelper;

    UsersGroupsDaoHelper(@Nonnull AccessJdbcHelper jdbcHelper) {
        this.jdbcHelper = Objects.requireNonNull(jdbcHelper, "jdbc helper is required");
        // The method reference lets the shared helper turn each selected row into a DbUserGroup,
        // so the query methods here supply only SQL and parameters.
        this.daoHelper = new AccessDaoHelper<>(jdbcHelper, USERS_GROUPS_TABLE, this::getEntryFromResultSet);
    }

    int deleteAllUsersGroupsAssociations() throws SQLException {
        return daoHelper.deleteAll();
    }

    int deleteAssociationsByUserId(long userId) throws SQLException {
        return daoHelper.deleteByProperty("user_id", userId);
    }

    int deleteAssociationsByGroupId(long groupId) throws SQLException {
        return daoHelper.deleteByProperty("group_id", groupId);
    }

    int deleteAssociationsForUsers(long groupId, @Nonnull Collection<Long> userIds) throws SQLException {
        // Deletion is limited to one group; groupId binds the ? and the user id collection is
        // passed next, in the order of the # marker.
        return jdbcHelper.executeUpdate(
                "DELETE FROM " + USERS_GROUPS_TABLE + " WHERE group_id = ? and user_id in (#)",
                groupId, userIds
        );
    }

    @Nonnull
    Collection<DbUserGroup> getAssociationsByUserId(long userId) throws SQLException {
        String query = "SELECT * FROM " + USERS_GROUPS_TABLE + " WHERE user_id = ?";
        return daoHelper.findAllByQuery(query, userId);
    }

    @Nonnull
    Collection<DbUserGroup> getAssociationsByGroupId(long groupId) throws SQLException {
        String query = "SELECT * FROM " + USERS_GROUPS_TABLE + " WHERE group_id = ?";
        return daoHelper.findAllByQuery(query, groupId);
    }

    public int createAssociations(@Nonnull Collection<DbUserGroup> userGroups) throws SQLException {
        // Converts to an array so collection callers and varargs callers share one insert path.
        return createAssociation(userGroups.toArray(new DbUserGroup[0]));
    }

    public int createAssociation(@Nonnull DbUserGroup... userGroups) throws SQLException {
        // The column count 3 must match the listed columns and the three values the lambda streams
        // for each entry, in the same order.
        return daoHelper.paginationCreate(
                USERS_GROUPS_TABLE + " (user_id, group_id, realm)",
                3,
                userGroup -> Stream.of(userGroup.getUserId(), userGroup.getGroupId(), userGroup.getRealm()),
                null, userGroups
        );
    }

    @Nonnull
    private DbUserGroup getEntryFromResultSet(ResultSet resultSet) throws SQLException {
        long userId = resultSet.getLong("user_id");
        long groupId = resultSet.getLong("group_id");
        String realm = resultSet.getString("realm");
        return DbUserGroup.newUserGroup(userId, groupId).realm(realm).build();
    }
}
