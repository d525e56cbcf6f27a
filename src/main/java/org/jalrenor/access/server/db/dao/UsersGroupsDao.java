/*
 * Manages the user-to-group association rows of access_users_groups, each holding a user id, a
 * group id and a realm. Two helpers are bound to the same table: one maps whole rows to
 * DbUserGroup, the other reads only user_id. Lookups by many ids pass a "table WHERE column"
 * fragment and a deduplicated id set to the helper, then regroup the rows in memory by user or by
 * group. Paged deletes and inserts send each element's values as statement parameters, and the
 * realm methods delete or rename associations by realm.
 */
package org.jalrenor.access.server.db.dao;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import jakarta.annotation.Nonnull;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.server.db.entity.DbUserGroup;
import org.jalrenor.storage.SqlDaoHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class UsersGroupsDao {

    static final String USERS_GROUPS_TABLE = "access_users_groups";
    private static final String USER_ID_COLUMN = "user_id";
    private static final String GROUP_ID_COLUMN = "group_id";
    private static final String REALM_COLUMN = "realm";
    /**
     * These fragments end at the column name plus a space, and the helper completes the condition
     * with the id set.
     */
    private static final String TABLE_WITH_USER = USERS_GROUPS_TABLE + " WHERE "+ USER_ID_COLUMN + " ";
    private static final String TABLE_WITH_GROUP = USERS_GROUPS_TABLE + " WHERE "+ GROUP_ID_COLUMN + " ";
    private static final String SELECT_BY_USER_ID_QUERY = "SELECT * FROM " +  USERS_GROUPS_TABLE + " WHERE " + USER_ID_COLUMN +" = ?";
    private static final String ALL_COLUMNS = String.format("%s, %s, %s", USER_ID_COLUMN, GROUP_ID_COLUMN, REALM_COLUMN);
    private static final String TABLE_WITH_ALL_COLUMNS = String.format("%s (%s)", USERS_GROUPS_TABLE, ALL_COLUMNS);

    /**
     * The group_id = ? placeholder comes before the user id condition, so each page's parameters
     * must begin with the group id.
     */
    private static final String TABLE_WITH_GROUP_AND_USER = USERS_GROUPS_TABLE + " WHERE "+ GROUP_ID_COLUMN + " = ? and "+ USER_ID_COLUMN + " ";
    private static final String TABLE_WITH_USER_AND_GROUP = USERS_GROUPS_TABLE + " WHERE "+ USER_ID_COLUMN + " = ? and "+ GROUP_ID_COLUMN + " ";

    private static final String SELECT_BY_GROUP_ID_QUERY = "SELECT * FROM " +  USERS_GROUPS_TABLE + " WHERE " + GROUP_ID_COLUMN +" = ?";
    private static final String CHECK_USER_IN_GROUPS = "SELECT 1 FROM " + USERS_GROUPS_TABLE + " WHERE "
            + USER_ID_COLUMN + " = ? and " + GROUP_ID_COLUMN + " IN (%s)";
    private final SqlDaoHelper<DbUserGroup> daoHelper;
    private final SqlDaoHelper<Long> userIdDaoHelper;

    @Autowired
    public UsersGroupsDao(SqlDaoHelperFactory sqlDaoHelperFactory) {
        // Construction fails with a NullPointerException when the factory has no JDBC helper.
        Objects.requireNonNull(sqlDaoHelperFactory.getAccessJdbcHelper(), "jdbc helper is required");
        this.daoHelper = sqlDaoHelperFactory.createSqlDaoHelper(USERS_GROUPS_TABLE, this::getEntryFromResultSet);
        // Used where only user ids are needed, so full association objects are not built.
        this.userIdDaoHelper = sqlDaoHelperFactory.createSqlDaoHelper(USERS_GROUPS_TABLE, this::getUserIdFromResultSet);
    }

    public int deleteAllUsersGroupsAssociations() throws SQLException {
        return daoHelper.deleteAll();
    }

    public int deleteAssociationsByUserId(long userId) throws SQLException {
        return daoHelper.deleteByProperty(USER_ID_COLUMN, userId);
    }

    public int deleteAssociationsByGroupId(long groupId) throws SQLException {
        return daoHelper.deleteByProperty(GROUP_ID_COLUMN, groupId);
    }

    /**
     * An empty collection returns 0 without a query. groupId reaches the SQL only through the
     * decorator, which must fill the fixed group_id placeholder ahead of the user id values; each
     * user id yields one value, matching the 1.
     */
    public int deleteAssociationsForUsers(long groupId, @Nonnull Collection<Long> userIds) throws SQLException {
        if (userIds.isEmpty()) {
            return 0;
        }
        Function<Object[], Object[]> paramsDecorator = SqlDaoHelper.buildDecorator(groupId);
        return daoHelper.paginationDelete(
                TABLE_WITH_GROUP_AND_USER,
                1,
                Stream::of,
                paramsDecorator,
                userIds.toArray());
    }

    /**
     * Same as deleteAssociationsForUsers with the roles swapped: userId is fixed and group ids are
     * the paged values.
     */
    public int deleteAssociationsForGroups(long userId, @Nonnull Collection<Long> groupsIds) throws SQLException {
        if (groupsIds.isEmpty()) {
            return 0;
        }
        Function<Object[], Object[]> paramsDecorator = SqlDaoHelper.buildDecorator(userId);
        return daoHelper.paginationDelete(
                TABLE_WITH_USER_AND_GROUP,
                1,
                Stream::of,
                paramsDecorator,
                groupsIds.toArray());
    }

    @Nonnull
    public Collection<DbUserGroup> getAssociationsByUserId(long userId) throws SQLException {
        return daoHelper.findAllByQuery(SELECT_BY_USER_ID_QUERY, userId);
    }

    public Map<Long, Set<DbUserGroup>> getAssociationsByUserIds(List<Long> userIds) throws SQLException {
        // Users with no rows are left out of the map, unlike the group-keyed lookup below, which
        // adds empty sets.
        List<DbUserGroup> dbUserGroups = daoHelper.findByFieldWithPagination("*", TABLE_WITH_USER, ImmutableSet.copyOf(userIds));
        return dbUserGroups.stream().collect(Collectors.groupingBy(DbUserGroup::getUserId, Collectors.toSet()));
    }

    public boolean userIsInAtLeastOneGroup(long userId, Collection<Long> groupIds) throws SQLException {
        if (CollectionUtils.isEmpty(groupIds)) {
            return false;
        }
        // One placeholder per group id; for groups {5, 7} the query gets IN (?,?) and params
        // userId, 5, 7, with userId first to match user_id = ?.
        String groupsIn = groupIds.stream().map(l -> "?").collect(Collectors.joining(","));
        List<Long> params = Lists.newArrayList(userId);
        params.addAll(groupIds);
        return daoHelper.executeCount(String.format(CHECK_USER_IN_GROUPS, groupsIn), params.toArray()) > 0;
    }

    @Nonnull
    public Collection<DbUserGroup> getAssociationsByGroupId(long groupId) throws SQLException {
        return daoHelper.findAllByQuery(SELECT_BY_GROUP_ID_QUERY, groupId);
    }

    @Nonnull
    public List<Long> getAssociationsByGroupIds(Collection<Long> groupIds) throws SQLException {
        return userIdDaoHelper.findByFieldWithPagination(
                USER_ID_COLUMN,
                TABLE_WITH_GROUP,
                Set.copyOf(groupIds));
    }

    @Nonnull
    public Map<Long, Set<Long>> getAssociatedUsersReturnedByGroupIds(Collection<Long> groupIds) throws SQLException {
        // Example: groupIds {1, 2} with rows (user 10, group 1) and (user 11, group 1) give {1:
        // {10, 11}, 2: {}}, since every requested id gets an entry.
        List<DbUserGroup> dbUserGroups = daoHelper.findByFieldWithPagination(ALL_COLUMNS, TABLE_WITH_GROUP, Set.copyOf(groupIds));
        Map<Long, Set<DbUserGroup>> groupIdToDbUserGroup = dbUserGroups.stream().collect(Collectors.groupingBy(DbUserGroup::getGroupId, Collectors.toSet()));
        // Return empty sets if we didn't find any users for the group ids.
        groupIds.forEach(id -> groupIdToDbUserGroup.putIfAbsent(id, Set.of()));

        return groupIdToDbUserGroup.entrySet().stream()
                .map(UsersGroupsDao::reduceDbUserGroupsToUserIds)
                .collect(Collectors.toMap(Pair::getKey, Pair::getValue));
    }

    @Nonnull
    private static Pair<Long, Set<Long>> reduceDbUserGroupsToUserIds(Map.Entry<Long, Set<DbUserGroup>> entry) {
        return Pair.of(
                entry.getKey(),
                entry.getValue().stream()
                        .map(DbUserGroup::getUserId)
                        .collect(Collectors.toSet()));
    }

    public int createAssociations(@Nonnull Collection<DbUserGroup> userGroups) throws SQLException {
        return createAssociation(userGroups.toArray(new DbUserGroup[]{}));
    }

    public int createAssociation(@Nonnull DbUserGroup... userGroups) throws SQLException {
        // The three values per row follow ALL_COLUMNS order, user_id, group_id, realm, matching
        // the 3.
        return daoHelper.paginationCreate(
                TABLE_WITH_ALL_COLUMNS,
                3,
                (userGroup) -> Stream.of(userGroup.getUserId(), userGroup.getGroupId(), userGroup.getRealm()),
                userGroups);
    }

    @Nonnull
    private DbUserGroup getEntryFromResultSet(ResultSet resultSet) throws SQLException {
        // JDBC getLong returns 0 for a SQL NULL, so a null id would map to 0.
        long userId = resultSet.getLong(USER_ID_COLUMN);
        long groupId = resultSet.getLong(GROUP_ID_COLUMN);
        String realm = resultSet.getString(REALM_COLUMN);
        return DbUserGroup.newUserGroup(userId, groupId).realm(realm).build();
    }

    @Nonnull
    private Long getUserIdFromResultSet(ResultSet resultSet) throws SQLException {
        return resultSet.getLong(USER_ID_COLUMN);
    }

    /**
     * Rows are deleted only where both the user id and the realm match.
     */
    public int deleteAllUserGroupsRealmAssociations(long userId, String realm) throws SQLException {
        return daoHelper.deleteByProperties(List.of(
                Pair.of(USER_ID_COLUMN, userId),
                Pair.of(REALM_COLUMN, realm)));
    }

    public int updateRealms(String oldRealm, String newRealm) throws SQLException {
        String query = "UPDATE " + USERS_GROUPS_TABLE + " SET "+ REALM_COLUMN +"=? WHERE "+ REALM_COLUMN +"=?";
        // newRealm comes first because the SET placeholder precedes the WHERE placeholder.
        return daoHelper.executeUpdate(query, newRealm, oldRealm);
    }
}
