package org.jalrenor.access.server.db.dao;

import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.model.UserSort;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.db.entity.DbUser;
import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.access.server.service.db.UserFilter;
import org.jalrenor.access.server.service.user.FindAllUsersFilter;
import org.jalrenor.access.server.service.user.UsersSortType;
import org.jalrenor.access.user.UsersUtil;
import org.jalrenor.storage.SqlDaoHelper;
import org.jalrenor.storage.util.querybuilder.QueryWriter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import static java.util.Collections.nCopies;
import static org.apache.logging.log4j.util.Strings.isEmpty;
import static org.apache.logging.log4j.util.Strings.isNotBlank;
import static org.jalrenor.access.server.db.dao.DaoUtils.appendParamToObject;
import static org.jalrenor.access.user.UsersUtil.lowerTrimUsername;
import static org.jalrenor.common.ClockUtils.epochMillis;
import static org.jalrenor.storage.util.DaoUtils.nullIfEmpty;
import static org.jalrenor.storage.util.DaoUtils.zeroIfNullOrNegative;

/**
 * Data access for the access_users table. Every username written or matched through
 * lowerTrimUsername is stored and compared lowercased and trimmed.
 */
@Repository
public class AccessUsersDao {
    private static final String USERS_TABLE = "access_users";
    private static final String ALWAYS_FALSE_WHERE_TERM = "1 = 0";
    private static final String USERNAME_COLUMN = "username";
    private static final String USER_ID_COLUMN = "user_id";
    private static final String USER_LAST_LOGIN_COLUMN = "last_login_time";
    private static final String UPDATE = "UPDATE ";
    private static final String AND = " AND ";
    private static final String OR = " OR ";

    private static final String EMAIL_COLUMN = "email";

    private static final String UPDATE_USER_SQL =
            "UPDATE access_users " +
                    "SET firstname = ?, lastname = ?, password = ?, email = ?, realm = ?, status = ?," +
                    " last_login_time = ?, last_login_ip = ?, allowed_ips = ?, modified = ?, " +
                    "failed_attempts = ?, status_last_modified = ?, password_last_modified = ?  " +
                    "WHERE user_id = ?";

    private static final String SELECT_ALL_USER_ID_TO_USERNAME = "SELECT user_id, username FROM access_users";

    private final AccessJdbcHelper jdbcHelper;
    private final SqlDaoHelper<DbUser> usersDaoHelper;
    private final SqlDaoHelper<Pair<Long, String>> usersIdAndNameDaoHelper;
    private final Supplier<Integer> batchSize;

    @Autowired
    public AccessUsersDao(SqlDaoHelperFactory sqlDaoHelperFactory) {
        this.jdbcHelper = sqlDaoHelperFactory.getAccessJdbcHelper();
        // Both helpers work on the same table and differ only in how a row is mapped: a full
        // DbUser, or an id and name pair.
        this.usersDaoHelper = sqlDaoHelperFactory.createSqlDaoHelper(USERS_TABLE, this::getUserFromResultSet);
        this.usersIdAndNameDaoHelper = sqlDaoHelperFactory.createSqlDaoHelper(USERS_TABLE, this::getUserIdAndNameFromResultSet);
        this.batchSize = sqlDaoHelperFactory.getBatchSize();
    }

    public int createUser(DbUser...users) throws SQLException {
        // 16 is the number of columns, and values per row, in this insert. It must match both the
        // column list and the stream below. Usernames are stored lowercased and trimmed, which is
        // the form every lookup here passes in.
        return usersDaoHelper.paginationCreate(
                "access_users (user_id, username, firstname, lastname, password, email, realm, status, last_login_time, last_login_ip, allowed_ips, created, modified, failed_attempts, status_last_modified, password_last_modified) ",
                16,
                user -> Stream.of(
                        user.getId(),
                        UsersUtil.lowerTrimUsername(user.getUsername()),
                        user.getFirstName(),
                        user.getLastName(),
                        user.getPassword(),
                        user.getEmail(),
                        user.getRealm(),
                        user.getStatus(),
                        user.getLastLoginTime(),
                        user.getLastLoginIp(),
                        user.getAllowedIps(),
                        user.getCreated(),
                        user.getModified(),
                        user.getFailedLoginAttempts(),
                        user.getStatusLastModified(),
                        user.getPasswordLastModified()
                ),
                users
        );
    }

    public int updateUser(DbUser user) throws SQLException {
        return updateUser(user, null);
    }

    public int updateUser(DbUser user, Long dbModifiedForOptimisticLock) throws SQLException {
        String updateUserSql = UPDATE_USER_SQL;
        Object[] params = new Object[] {
                user.getFirstName(),
                user.getLastName(),
                user.getPassword(),
                user.getEmail(),
                user.getRealm(),
                user.getStatus(),
                user.getLastLoginTime(),
                user.getLastLoginIp(),
                user.getAllowedIps(),
                user.getModified(),
                user.getFailedLoginAttempts(),
                user.getStatusLastModified(),
                user.getPasswordLastModified(),
                user.getId()
        };

        // Optimistic lock: the row is updated only if its modified value still equals the one read
        // earlier. A return of 0 means another writer changed the row, or it no longer exists. The
        // extra placeholder comes last in the SQL, so its value must be the last parameter.
        if (dbModifiedForOptimisticLock != null) {
            updateUserSql += " AND modified = ?";
            params = appendParamToObject(dbModifiedForOptimisticLock, params);
        }

        return jdbcHelper.executeUpdate(updateUserSql, params);
    }

    public int updateUserLastLogin(String username, long lastLoginTime, String lastLoginIp) throws SQLException {
        // The "last_login_time < ?" guard only lets the login time move forward. An equal or older
        // timestamp updates nothing and returns 0.
        return jdbcHelper.executeUpdate("UPDATE access_users SET last_login_time = ?, last_login_ip = ? WHERE username = ? and last_login_time < ?",
                lastLoginTime, lastLoginIp, lowerTrimUsername(username), lastLoginTime);
    }

    public int updateUserLastModified(String username, long lastModified) throws SQLException {
        return jdbcHelper.executeUpdate("UPDATE access_users SET modified = ? WHERE username = ?",
                lastModified, lowerTrimUsername(username));
    }

    /**
     * Runs one update per username and returns the total number of rows changed. Unknown names add
     * 0.
     */
    public int updateUsersLastModified(Collection<String> users, long lastModified) throws SQLException {
        int changes = 0;
        for (String user : users) {
            changes += updateUserLastModified(user, lastModified);
        }
        return changes;
    }

    public int updateRealms(String oldRealm, String newRealm) throws SQLException {
        return jdbcHelper.executeUpdate("UPDATE access_users SET realm = ? WHERE realm = ?", newRealm, oldRealm);
    }

    public int updateUserPasswordEncoding(String username, String password) throws SQLException {
        return jdbcHelper.executeUpdate("UPDATE access_users SET password = ? WHERE username = ?",
                password, lowerTrimUsername(username));
    }

    @Transactional
    public long getLastLoginTime() throws SQLException {
        // MAX over an empty table yields SQL NULL, which JDBC getLong returns as 0, so an empty
        // table gives 0.
        long res = 0;
        try (ResultSet resultSet = jdbcHelper.executeSelect("SELECT MAX(last_login_time) FROM access_users")) {
            if (resultSet.next()) {
                res = resultSet.getLong(1);
            }
        }
        return res;
    }

    @Nonnull
    public Optional<DbUser> findUserByUsername(@Nonnull String username) throws SQLException {
        return usersDaoHelper.findFirstByProperty(USERNAME_COLUMN, lowerTrimUsername(username));
    }

    public List<DbUser> getAllUsers() throws SQLException {
        return usersDaoHelper.getAll();
    }

    public Map<String, Long> getAllUsersNameToIdMapping() throws SQLException {
        // Collectors.toMap throws IllegalStateException on a duplicate key, so this relies on each
        // username appearing only once in the table.
        return usersDaoHelper.findAllByQuery(SELECT_ALL_USER_ID_TO_USERNAME,
                        resultSet -> Map.entry(resultSet.getString(USERNAME_COLUMN), resultSet.getLong(USER_ID_COLUMN))).stream()
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    public Map<Long, String> getAllUsersIdToNameMapping() throws SQLException {
        // Collectors.toMap throws IllegalStateException on a duplicate key, so this relies on each
        // user_id appearing only once in the table.
        return usersDaoHelper.findAllByQuery(SELECT_ALL_USER_ID_TO_USERNAME,
                        resultSet -> Map.entry(resultSet.getLong(USER_ID_COLUMN), resultSet.getString(USERNAME_COLUMN))).stream()
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    public List<DbUser> findUsersByUsernames(Collection<String> usernames) throws SQLException {
        // Returning early on null or empty input avoids building a query with an empty value list.
        if(usernames == null ||usernames.isEmpty()){
            return Collections.emptyList();
        }
        return usersDaoHelper.findByFieldWithPagination("*", USERS_TABLE + " WHERE " + USERNAME_COLUMN, UsersUtil.lowerTrimUsernames(usernames));
    }

    public long deleteAllUsers() throws SQLException {
        return usersDaoHelper.deleteAll();
    }

    public int deleteUserById(long userId) throws SQLException {
        return usersDaoHelper.deleteByProperty(USER_ID_COLUMN, userId);
    }

    @Nonnull
    public OptionalLong findUserIdByUsername(@Nonnull String username) throws SQLException {
        return usersDaoHelper.findFirstValueByProperty(rs -> rs.getLong(USER_ID_COLUMN), USERNAME_COLUMN, lowerTrimUsername(username))
                .map(OptionalLong::of).orElse(OptionalLong.empty());
    }

    @Nonnull
    public Optional<String> findUsernameById(long userId) throws SQLException {
        return usersDaoHelper.findFirstValueByProperty(resultSet -> resultSet.getString(USERNAME_COLUMN), USER_ID_COLUMN, userId);
    }

    public long increaseAndGetUserLoginAttempts(String username) throws SQLException {
        // The increment is done by the database, not by reading and writing back, so concurrent
        // calls each add one. The value is then read in a separate statement and may include other
        // increments. Returns -1 when no user has this name.
        jdbcHelper.executeUpdate("UPDATE access_users SET failed_attempts = failed_attempts + 1 WHERE username = ?", lowerTrimUsername(username));
        try (ResultSet rs = jdbcHelper.executeSelect("SELECT failed_attempts FROM access_users WHERE username = ?", lowerTrimUsername(username))) {
            if (!rs.next()) {
                return -1;
            }
            return rs.getLong("failed_attempts");
        }
    }

    public int setUserStatus(String username, String status, long statusLastModifiedTime) throws SQLException {
        // The same timestamp is written as both modified and status_last_modified.
        return jdbcHelper.executeUpdate("UPDATE access_users SET modified = ?, status = ?, status_last_modified = ? WHERE username = ?",
                statusLastModifiedTime, nullIfEmpty(status), statusLastModifiedTime, lowerTrimUsername(username));
    }

    public int setUserLoginAttempts(String username, long value) throws SQLException {
        return jdbcHelper.executeUpdate("UPDATE access_users SET failed_attempts = ? WHERE username = ?", zeroIfNullOrNegative(value),
                lowerTrimUsername(username));
    }

    public int setUserStatusAndLoginAttempts(String username, String status, long statusLastModified, long failedLoginAttempts) throws SQLException {
        return jdbcHelper.executeUpdate("UPDATE access_users SET status = ?, status_last_modified = ?, failed_attempts = ? WHERE username = ?",
                nullIfEmpty(status), statusLastModified, failedLoginAttempts, lowerTrimUsername(username));
    }

    public int setUserLogin(String username, String status, long statusLastModifiedTime, long loginAttempts, String remoteAddress) throws SQLException {
        // The same timestamp is written as both status_last_modified and last_login_time. The
        // "last_login_time < ?" guard skips the whole update, status included, when a newer or
        // equal login is already stored.
        return jdbcHelper.executeUpdate("UPDATE access_users SET status = ?, status_last_modified = ?, failed_attempts = ?, last_login_time = ?, last_login_ip = ? WHERE username = ? and last_login_time < ?",
                nullIfEmpty(status), statusLastModifiedTime, zeroIfNullOrNegative(loginAttempts), statusLastModifiedTime, remoteAddress, lowerTrimUsername(username), statusLastModifiedTime);
    }

    /**
     * With no status, id or password-expiry terms, this returns every user.
     */
    public List<DbUser> findUsers(UserFilter filter, List<Long> userIds) throws SQLException {
        List<Object> params = Lists.newArrayList();
        List<String> whereTerms = Lists.newArrayList();

        handleStatusQuery(filter, whereTerms, params);
        handleUserIds(userIds, whereTerms, params);
        handlePasswordExpirationQuery(filter, whereTerms, params);

        StringBuilder query = new StringBuilder("SELECT * FROM " + USERS_TABLE);
        if (!CollectionUtils.isEmpty(whereTerms)) {
            query.append(" WHERE ").append(StringUtils.join(whereTerms, AND));
        }
        return usersDaoHelper.findAllByQuery(query.toString(), params.toArray());
    }

    public List<Pair<Long, String>> findUsersNamesByIds(Set<Long> userIds) throws SQLException {
        // Looks up only user_id and username for the given ids, paging the id list through the
        // helper.
        return usersIdAndNameDaoHelper.findByFieldWithPagination(USER_ID_COLUMN+","+USERNAME_COLUMN, USERS_TABLE + " WHERE " + USER_ID_COLUMN, userIds);
    }

    /**
     * This method retrieves users from the database with optional filtering and sorting options.
     * It handles the retrieval of the end result based on the provided parameters.
     * It takes a userIds list, which may be null, if present, it will be partitioned into batches of the configured batch size,
     * and fetching data progressively in each batch.
     */
    public List<DbUser> findUsers(UserSort sortByColumn, boolean descendingOrder, FindAllUsersFilter filter, String cursor, Long limit, List<Long> userIds) throws SQLException {
        List<DbUser> users = Lists.newArrayList();
        if (userIds == null) {
            return findUsersBatch(sortByColumn, descendingOrder, filter, cursor, limit, null);
        }

        // Each batch is queried on its own and the results are appended in batch order. With 2500
        // ids and a batch size of 1000, three queries run with 1000, 1000 and 500 ids. Each batch
        // is sorted by itself, so the combined list is ordered only within each batch. An empty
        // list gives no batches and an empty result. Guava's partition requires a batch size above
        // zero.
        List<List<Long>> userIdsLists = Lists.partition(userIds, batchSize.get());
        for (List<Long> list : userIdsLists) {
            users.addAll(findUsersBatch(sortByColumn, descendingOrder, filter, cursor, limit, list));
        }
        return users;
    }

    /**
     * Retrieves users from the database based on password last modified timestamps.
     * Returns users whose password_last_modified timestamp falls within the specified range.
     *
     * @param from the start timestamp for password last modified range (inclusive)
     * @param to the end timestamp for password last modified range (inclusive)
     * @return a list of users whose passwords were last modified within the specified time range
     */
    public List<DbUser> findUsersByPasswordLastModified(long from, long to) throws SQLException {
        return usersDaoHelper.findAllByQuery(
            "SELECT * FROM access_users WHERE password_last_modified >= ? AND password_last_modified <= ?", 
            new Object[] {List.of(from, to)}
        );
    }

    /**
     * Builds one keyset-paged query. Filter terms come first, then the id restriction, then the
     * cursor term, and params are added in that same order to match the placeholders.
     */
    private List<DbUser> findUsersBatch(UserSort sortByColumn, boolean descendingOrder, FindAllUsersFilter filter, String cursor, Long limit, List<Long> userIds) throws SQLException {
        List<Object> params = Lists.newArrayList();
        List<String> whereTerms = Lists.newArrayList();

        // Any sort other than LAST_LOGIN_MILLIS, including null, sorts by username.
        String sort = UserSort.LAST_LOGIN_MILLIS.equals(sortByColumn) ? USER_LAST_LOGIN_COLUMN : USERNAME_COLUMN;

        buildWhereClause(filter, whereTerms, params);
        handleUserIds(userIds, whereTerms, params);
        handleSortingAccordingToUserIds(sort, descendingOrder, cursor, userIds, whereTerms, params);

        String orderByClause = getOrderByClause(descendingOrder, sort);

        QueryWriter queryWriter = new QueryWriter(jdbcHelper.getDbType())
                .select("*")
                .from(USERS_TABLE)
                .where(StringUtils.join(whereTerms, AND))
                .orderBy(orderByClause);

        // The limit applies only when no id list is given. With ids, each batch returns every
        // matching row.
        if (userIds == null && limit != null) {
            queryWriter.limit(limit);
        }

        return executeSearchUsers(queryWriter.build(), params);
    }

    private String getOrderByClause(boolean descendingOrder, String sort) {
        String order = descendingOrder ? "DESC" : "";

        // For last-login sorting, username is added as a second key so users with equal login
        // times come back in a fixed order. Example: "last_login_time DESC, username DESC".
        if (sort.equals(USER_LAST_LOGIN_COLUMN)) {
            return USER_LAST_LOGIN_COLUMN +" "+ order + ", " + USERNAME_COLUMN + " " + order;
        }
        return sort + " " + order;
    }

    /**
     * Same terms as findUsers(UserFilter, List), but the result is always capped at limit rows.
     */
    public List<DbUser> findUsersWithLimit(UserFilter filter, List<Long> userIds, long limit) throws SQLException {
        List<Object> params = Lists.newArrayList();
        List<String> whereTerms = Lists.newArrayList();
        handleStatusQuery(filter, whereTerms, params);
        handleUserIds(userIds, whereTerms, params);
        handlePasswordExpirationQuery(filter, whereTerms, params);

        QueryWriter queryWriter = new QueryWriter(jdbcHelper.getDbType())
                .select("*")
                .from(USERS_TABLE);

        if (!CollectionUtils.isEmpty(whereTerms)) {
            queryWriter.where(StringUtils.join(whereTerms, AND));
        }

        queryWriter.limit(limit);
        return executeSearchUsers(queryWriter.build(), params);
    }

    public int unlockAllUsers(long timeNowMillis) throws SQLException {
        // Only LOCKED users change. Each one becomes ENABLED with its failed attempts reset to 0.
        String query = "UPDATE access_users SET modified = ?, status = ?, failed_attempts = 0 WHERE status = ?";
        return usersDaoHelper.executeUpdate(query, new Object[]{timeNowMillis, UserStatus.ENABLED.getName(), UserStatus.LOCKED.getName()});
    }

    public int unlockUser(String username, long timeNowMillis) throws SQLException {
        // Changes the row only if the user is currently LOCKED. Otherwise it returns 0.
        String query = "UPDATE access_users SET modified = ?, status = ?, failed_attempts = 0 WHERE username = ? AND status = ?";
        return usersDaoHelper.executeUpdate(query, new Object[]{timeNowMillis, UserStatus.ENABLED.getName(), lowerTrimUsername(username), UserStatus.LOCKED.getName()});
    }

    public int unlockUsers(Set<String> users, long timeNowMillis) throws SQLException {
        String query = "UPDATE access_users SET modified = ?, status = ?, failed_attempts = 0 WHERE username IN (%s) AND status = ?";
        // One placeholder per username. The usernames sit between the status values in params,
        // matching their position in the SQL.
        String usersIn = users.stream().map(u -> "?").collect(Collectors.joining(","));
        List<Object> params = Lists.newArrayList();
        params.add(timeNowMillis);
        params.add(UserStatus.ENABLED.getName());
        params.addAll(UsersUtil.lowerTrimUsernames(users));
        params.add(UserStatus.LOCKED.getName());
        return usersDaoHelper.executeUpdate(String.format(query, usersIn), new Object[]{params});
    }

    public boolean isUserExistsAndEnabled(String username) throws SQLException {
        Optional<Long> userId = usersDaoHelper.findFirstValueByQuery(resultSet -> resultSet.getLong(USER_ID_COLUMN),
                "SELECT " + USER_ID_COLUMN + " FROM " + USERS_TABLE + " WHERE " + USERNAME_COLUMN + " = ? AND status = ?",
                new Object[]{lowerTrimUsername(username), UserStatus.ENABLED.getName()});
        return userId.isPresent();
    }

    /**
     * Retrieves a list of users belonging to a specific group.
     *
     * @param groupId The ID of the group to find users for.
     * @return A list of {@link DbUser} objects.
     * @throws SQLException If a database access error occurs.
     */
    public List<DbUser> findUsersByGroup(long groupId) throws SQLException {
        return usersDaoHelper.findAllByQuery(
                "SELECT u.* FROM " + USERS_TABLE + " u " +
                        "JOIN access_users_groups g ON u.user_id = g.user_id " +
                        "WHERE g.group_id = ?",
                new Object[]{groupId});
    }

    /**
     * Searches for users based on a pattern, filter, and sorting criteria.
     *
     * @param filter       Pattern matched against the username.
     * @param cursor       Username cursor for pagination.
     * @param limit        Maximum number of users to return in a single page.
     * @param descendingOrder Whether to sort in descending order.
     * @param sortType     The type of sorting to apply (USERNAME or LAST_LOGIN_TIME).
     * @return A list of {@link DbUser} objects matching the search criteria.
     * @throws SQLException If a database access error occurs.
     */
    public List<DbUser> searchUsersByPattern(String filter, String cursor, long limit, boolean descendingOrder, UsersSortType sortType) throws SQLException {
        List<Object> params = new ArrayList<>();
        // Any sort type other than LAST_LOGIN_TIME, including null, sorts by username.
        String orderByColumn = UsersSortType.LAST_LOGIN_TIME.equals(sortType) ? USER_LAST_LOGIN_COLUMN : USERNAME_COLUMN;
        String direction = descendingOrder ? " DESC" : "";

        QueryWriter queryWriter = new QueryWriter(jdbcHelper.getDbType())
                .select("*")
                .from(USERS_TABLE)
                .where(buildWhereClause(filter, cursor, descendingOrder, params))
                .limit(limit)
                .orderBy(orderByColumn + direction);

        return executeSearchUsers(queryWriter.build(), params);
    }

    /**
     * Retrieves a list of users with pagination support.
     * <p>
     * This method fetches a page of users from the database, excluding system users ('super', 'anonymous', 'admin').
     * The results are sorted by the specified type and can be returned in ascending or descending order.
     *
     * @param offset       The 1-based position of the first record to return.
     * @param limit        The maximum number of users to return.
     * @param descending   If true, results are sorted in descending order; otherwise, ascending order.
     * @param sort         The sorting criteria (USERNAME or LAST_LOGIN_TIME).
     * @return A list of DbUser objects matching the pagination criteria.
     * @throws SQLException If a database access error occurs.
     */
    public List<DbUser> getUsersWithPagination(long offset, long limit, boolean descending, UsersSortType sort) throws SQLException{
        List<Object> params = new ArrayList<>();
        String orderByColumn = UsersSortType.LAST_LOGIN_TIME.equals(sort) ? USER_LAST_LOGIN_COLUMN : USERNAME_COLUMN;
        String direction = descending ? " DESC" : "";

        QueryWriter queryWriter = new QueryWriter(jdbcHelper.getDbType())
            .select("*")
            .from(USERS_TABLE)
            .where("username NOT IN ('super', 'anonymous', 'admin')")
            .limit(limit)
            .offset(offset - 1)
            .orderBy(orderByColumn + direction);

        return executeSearchUsers(queryWriter.build(), params);
    }

    public int countUsers() throws SQLException {
        List<Object> params = new ArrayList<>();

        QueryWriter queryWriter = new QueryWriter(jdbcHelper.getDbType())
                .select("count(*)")
                .from(USERS_TABLE)
                .where("username NOT IN ('super', 'anonymous', 'admin')");

        return executeCountUsers(queryWriter.build(), params);
    }

    /**
     * Builds the WHERE text for searchUsersByPattern and adds its values to params in placeholder
     * order. The 'super' user is always excluded.
     */
    private String buildWhereClause(String filter, String cursor, boolean descendingOrder, List<Object> params) {
        String where = USERNAME_COLUMN + " != 'super'";

        if (cursor != null && !cursor.isEmpty()) {
            // The cursor is compared against username, in the same direction as the sort.
            String comparison = descendingOrder ? " <" : "> ";
            where += AND + "username" + comparison + " ?";
            params.add(cursor);
        }

        // "*" or a blank filter means no name filter. Otherwise it becomes a lowercased substring
        // match, e.g. "Ad" gives "%ad%".
        if (filter != null && !filter.equals("*") && !filter.isBlank()) {
            where += AND + "username LIKE ? ";
            params.add("%" + filter.toLowerCase() + "%");
        }

        return where;
    }

    private void buildWhereClause(FindAllUsersFilter filter, List<String> whereTerms, List<Object> params) {
        // The 'super' user is always excluded from these listings.
        whereTerms.add(USERNAME_COLUMN + " != 'super'");

        if (filter.getRealm() != null) {
            whereTerms.add("realm = ?");
            params.add(filter.getRealm().getName());
        }

        if (filter.getStatus() != null) {
            whereTerms.add("status = ?");
            params.add(filter.getStatus().getName());
        }

        // The same pattern value is added once for each LIKE placeholder. The OR is wrapped in
        // parentheses so it is evaluated before the terms joined with AND, e.g. "(username LIKE ?
        // OR email LIKE ?)".
        if (isNotBlank(filter.getNameOrEmailPattern())) {
            String nameWhere = "(" + USERNAME_COLUMN +" LIKE ?";
            params.add("%" + lowerTrimUsername(filter.getNameOrEmailPattern()) + "%");

            if (filter.isMatchNameOrEmail()) {
                nameWhere += OR + EMAIL_COLUMN +" LIKE ?";
                params.add("%" + lowerTrimUsername(filter.getNameOrEmailPattern()) + "%");
            }
            nameWhere += ")";
            whereTerms.add(nameWhere);
        }
    }

    private void handleSortingAccordingToUserIds(String sortColumn, boolean isDescendingOrder, String cursor, List<Long> userIds, List<String> whereTerms, List<Object> params) {
        // The cursor is used only when there is no id list and the cursor is non-empty. Batched id
        // lookups are never paged by cursor.
        if (userIds != null || isEmpty(cursor)) {
            return;
        }

        // The cursor is the last sort value of the previous page. The comparison is strict, so
        // that row is not returned again. When sorting by last login time, the cursor must parse
        // as a long, or Long.parseLong throws NumberFormatException.
        String order = isDescendingOrder ? " < " : " > ";
        if (sortColumn.equalsIgnoreCase(USER_LAST_LOGIN_COLUMN)) {
            whereTerms.add(USER_LAST_LOGIN_COLUMN + order + " ?");
            params.add(Long.parseLong(cursor));
        } else {
            whereTerms.add(USERNAME_COLUMN + order + " ?");
            params.add(lowerTrimUsername(cursor));
        }
    }

    private List<DbUser> executeSearchUsers(String sql, List<Object> params) throws SQLException {
        List<DbUser> users = new ArrayList<>();
        try (ResultSet resultSet = jdbcHelper.executeSelect(sql, params.toArray())) {
            while (resultSet.next()) {
                users.add(getUserFromResultSet(resultSet));
            }
        }
        return users;
    }

    private int executeCountUsers(String sql, List<Object> params) throws SQLException {
        int result = 0;
        try (ResultSet resultSet = jdbcHelper.executeSelect(sql, params)) {
            // A count query returns a single row, so this keeps that row's value. If no row comes
            // back, it returns 0.
            while (resultSet.next()) {
                result = resultSet.getInt(1);
            }
        }
        return result;
    }

    private void handlePasswordExpirationQuery(UserFilter filter, List<String> whereTerms, List<Object> params) {
        // Only runs when both halves of the pair are set. The left value is the notice period and
        // the right value is the expiry period. It matches users whose password expires within the
        // notice period. For example, with now = 1000, expiry = 300 and notice = 50, it selects
        // password_last_modified from 700 to 750 inclusive.
        if (filter.getNotifyAndConfigExpiredMillis() != null &&
                filter.getNotifyAndConfigExpiredMillis().getLeft() != null &&
                filter.getNotifyAndConfigExpiredMillis().getRight() != null) {
            long millisToNotifyPriorToExpiration = filter.getNotifyAndConfigExpiredMillis().getLeft();
            long millisToExpirePassword = filter.getNotifyAndConfigExpiredMillis().getRight();
            long now = epochMillis();
            long from = now - millisToExpirePassword;
            long to = now - millisToExpirePassword + millisToNotifyPriorToExpiration;
            whereTerms.add("password_last_modified >= ? AND password_last_modified <= ?");
            params.addAll(Lists.newArrayList(from, to));
        }
    }

    /**
     * A null list means no restriction by id, while an empty list must match nothing. "IN ()" is
     * not valid SQL, so the always-false term 1 = 0 stands in for it. Each id gets its own
     * placeholder, e.g. three ids give "user_id in (?,?,?)".
     */
    private void handleUserIds(List<Long> userIds, List<String> whereTerms, List<Object> params) {
        if (userIds == null) {
            return;
        }

        if (CollectionUtils.isEmpty(userIds)) {
            whereTerms.add(ALWAYS_FALSE_WHERE_TERM);
            return;
        }

        whereTerms.add(USER_ID_COLUMN + " in (" + StringUtils.join(nCopies(userIds.size(), "?"), ",") + ")");
        params.addAll(userIds);
    }

    private void handleStatusQuery(UserFilter filter, List<String> whereTerms, List<Object> params) {
        String status = filter.getStatus() != null ? filter.getStatus().getName() : null;
        if (status != null) {
            whereTerms.add("status = ?");
            params.add(status);
        }
    }

    private DbUser getUserFromResultSet(ResultSet resultSet) throws SQLException {
        long userId = resultSet.getLong(USER_ID_COLUMN);
        return new DbUser(userId, resultSet.getString(USERNAME_COLUMN), resultSet.getString("firstname"), resultSet.getString("lastname"),
                resultSet.getString("email"), resultSet.getString("realm"), resultSet.getString("status"), resultSet.getLong("last_login_time"),
                resultSet.getString("last_login_ip"), resultSet.getString("password"), resultSet.getString("allowed_ips"),
                resultSet.getLong("created"), resultSet.getLong("modified"), resultSet.getLong("failed_attempts"),
                resultSet.getLong("status_last_modified"), resultSet.getLong("password_last_modified"));
    }
    private Pair<Long, String> getUserIdAndNameFromResultSet(ResultSet resultSet) throws SQLException {
        return Pair.of(resultSet.getLong(USER_ID_COLUMN), resultSet.getString(USERNAME_COLUMN));
    }

    /**
     * Expires the passwords of all users by setting their password_last_modified timestamp to 0.
     *
     * @param timeNowMillis The current timestamp in milliseconds to set as the modified time.
     * @return The number of users whose passwords were expired.
     * @throws SQLException If a database access error occurs.
     */
    public int expireAllUsersPasswords(long timeNowMillis) throws SQLException {
        // No WHERE clause, so every user's password is marked expired and their failed attempts
        // are reset.
        String query = "UPDATE access_users SET modified = ?, password_last_modified = 0, failed_attempts = 0";
        return usersDaoHelper.executeUpdate(query, new Object[]{timeNowMillis});
    }

    /**
     * Expires the password of a specific user by setting their password_last_modified timestamp to 0.
     *
     * @param username      The username of the user whose password should be expired.
     * @param timeNowMillis The current timestamp in milliseconds to set as the modified time.
     * @return The number of users whose passwords were expired (should be 1 if user exists).
     * @throws SQLException If a database access error occurs.
     */
    public int expireUserPassword(String username, long timeNowMillis) throws SQLException {
        String query = "UPDATE access_users SET password_last_modified = 0, failed_attempts = 0, modified = ? WHERE username = ?";
        return usersDaoHelper.executeUpdate(query, new Object[]{timeNowMillis, lowerTrimUsername(username)});
    }
    /**
     * Revalidates the password of a specific user by updating their password_last_modified timestamp
     * to the current time and resetting their failed login attempts counter.
     *
     * @param username      The username of the user whose password should be revalidated.
     * @param timeNowMillis The current timestamp in milliseconds to set as the password_last_modified time.
     * @return The number of users whose passwords were revalidated (should be 1 if user exists).
     * @throws SQLException If a database access error occurs.
     */
    public int revalidateUserPassword(String username, long timeNowMillis) throws SQLException {
        String query = "UPDATE access_users SET password_last_modified = ?, modified = ?, failed_attempts = 0 WHERE username = ?";
        return usersDaoHelper.executeUpdate(query, new Object[]{timeNowMillis, timeNowMillis, lowerTrimUsername(username)});
    }

    /**
     * Revalidates the passwords of all users by updating their password_last_modified timestamp
     * to the current time and resetting their failed login attempts counter.
     *
     * @param timeNowMillis The current timestamp in milliseconds to set as the password_last_modified time.
     * @return The number of users whose passwords were revalidated.
     * @throws SQLException If a database access error occurs.
     */
    public int revalidateAllUsersPasswords(long timeNowMillis) throws SQLException {
        // No WHERE clause, so every user's password timestamp is set to timeNowMillis.
        String query = "UPDATE access_users SET modified = ?, password_last_modified = ?, failed_attempts = 0";
        return usersDaoHelper.executeUpdate(query, new Object[]{timeNowMillis, timeNowMillis});
    }

    /**
     * Updates the password of a user in the database.
     *
     * @param username   The username of the user.
     * @param newPassword The new password.
     * @return The number of updated rows.
     * @throws SQLException If a database access error occurs.
     */
    public int changePassword(String username, String newPassword) throws SQLException {
        // Uses the current clock, not a caller-supplied time. The modified column is left
        // unchanged.
        long now = epochMillis();
        String query = "UPDATE access_users SET password = ?, failed_attempts = 0, password_last_modified = ? WHERE username = ?";
        return usersDaoHelper.executeUpdate(query, new Object[]{newPassword, now, lowerTrimUsername(username)});
    }

    /**
     * Retrieves all distinct user realms from the database.
     *
     * @return A set of all distinct user realm names
     * @throws SQLException If a database access error occurs
     */
    public Set<String> findDistinctUserRealms() throws SQLException {
        Set<String> realms = new HashSet<>();

        QueryWriter queryWriter = new QueryWriter(jdbcHelper.getDbType())
                .select("DISTINCT realm")
                .from(USERS_TABLE)
                .orderBy("realm");

        try (ResultSet resultSet = jdbcHelper.executeSelect(queryWriter.build())) {
            while (resultSet.next()) {
                realms.add(resultSet.getString("realm"));
            }
        }

        return realms;
    }
}
