package org.jalrenor.access.server.db.dao;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.access.server.db.entity.DbGroup;
import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.access.server.service.group.GroupsFilterSpec;
import org.jalrenor.storage.SqlDaoHelper;
import org.jalrenor.storage.util.querybuilder.QueryWriter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

import static java.util.Map.entry;
import static org.jalrenor.storage.util.DaoUtils.booleanAsByte;

/**
 * SQL DAO for the Groups object.
 */
@Repository
public class AccessGroupsDao {
    public static final String GROUP_NAME_COLUMN = "group_name";
    public static final String LOWERCASE_NAME_COLUMN = "lowercase_name";
    public static final String GROUP_ID_COLUMN = "group_id";
    private static final String GROUPS_TABLE = "access_groups";
    private static final String EXTERNAL_ID_COLUMN = "external_id";
    private static final String AND = " AND ";
    private static final String DESC = "DESC";
    private static final String ASC = "ASC";
    private static final String UPDATE_GROUP_SQL =
            "UPDATE " + GROUPS_TABLE + " "
                    + "SET description = ?, auto_join = ?, realm = ?, realm_attributes = ?, modified = ?,external_id = ? "
                    + " WHERE " + GROUP_ID_COLUMN + " = ?";
    private static final String SET_GROUP_MODIFIED_SQL =
            "UPDATE " + GROUPS_TABLE + " SET modified = ? WHERE " + GROUP_NAME_COLUMN + " = ?";
    private static final String SELECT_ALL_LOWERCASE_NAMES_TO_ID =
            "SELECT " + GROUP_ID_COLUMN + ", " + LOWERCASE_NAME_COLUMN + " FROM " + GROUPS_TABLE;
    private static final String SELECT_ALL_GROUP_NAMES_TO_ID =
            "SELECT " + GROUP_ID_COLUMN + ", " + GROUP_NAME_COLUMN + " FROM " + GROUPS_TABLE;
    private final AccessJdbcHelper jdbcHelper;
    private final SqlDaoHelper<DbGroup> groupsDaoHelper;

    @Autowired
    public AccessGroupsDao(SqlDaoHelperFactory sqlDaoHelperFactory) {
        this.jdbcHelper = sqlDaoHelperFactory.getAccessJdbcHelper();
        this.groupsDaoHelper = sqlDaoHelperFactory.createSqlDaoHelper(GROUPS_TABLE, this::getGroupFromResultSet);
    }

    /**
     * Create the given groups in DB.
     *
     * @param groups Array of Groups to add. Created fields should be equal
     * @return New rows count
     * @throws SQLException On DB access error
     */
    public int createGroup(DbGroup... groups) throws SQLException {
        // Values in the stream must follow the column list order exactly. lowercase_name is
        // derived from the name here, so case-insensitive lookups by name match what was stored.
        return groupsDaoHelper.paginationCreate(
                GROUPS_TABLE + " (" + GROUP_ID_COLUMN + ", group_name, description, auto_join, realm, realm_attributes, " +
                        "created, modified, " + LOWERCASE_NAME_COLUMN + ", " + EXTERNAL_ID_COLUMN + ")", 10, group ->
                        Stream.of(group.getId(), group.getName(), group.getDescription(),
                                booleanAsByte(group.isAutoJoin()), group.getRealm(), group.getRealmAttributes(),
                                group.getCreated(), group.getModified(), group.getName().toLowerCase(),
                                group.getExternalId()),
                groups);
    }

    /**
     * Update the given group's description, auto_join, realm, realm_attributes, modified and external_id columns.
     *
     * @param group A group object with matching id that contains the desired field values
     * @return Number of updated rows, should be 0 or 1
     * @throws SQLException On DB access error
     */
    public int updateGroup(DbGroup group) throws SQLException {
        // Arguments are bound in placeholder order, with the id last for the WHERE clause. The
        // name, lowercase_name and created columns are never touched, so they keep their inserted
        // values.
        return jdbcHelper.executeUpdate(UPDATE_GROUP_SQL, group.getDescription(),
                booleanAsByte(group.isAutoJoin()), group.getRealm(), group.getRealmAttributes(), group.getModified(), group.getExternalId(), group.getId());
    }

    /**
     * Set the modified field of the given group.
     *
     * @param groupName        Name of group to set as modified
     * @param groupModifiedMillis Modification time in millis
     * @return Number of updated rows, should be 0 or 1
     * @throws SQLException On DB access error
     */
    public int setModified(String groupName, long groupModifiedMillis) throws SQLException {
        return jdbcHelper.executeUpdate(SET_GROUP_MODIFIED_SQL, groupModifiedMillis, groupName);
    }

    /**
     * Runs one update per group name and returns the total number of rows changed.
     */
    public int setModified(Collection<String> groupNames, long groupModifiedMillis) throws SQLException {
        int changes = 0;
        for (String groupName : groupNames) {
            changes += setModified(groupName, groupModifiedMillis);
        }
        return changes;
    }

    /**
     * Find a group object by the given group name.
     *
     * @param groupName Group name to find
     * @return Group object if found, empty optional otherwise
     * @throws SQLException On DB access error
     */
    @Nonnull
    public Optional<DbGroup> findGroupByName(@Nonnull String groupName) throws SQLException {
        return groupsDaoHelper.findFirstByProperty(GROUP_NAME_COLUMN, groupName);
    }

    /**
     * Find a list of group object by the given group name. Return empty list if no such group exists.
     *
     * @param groupName Group name to find, case-insensitive
     * @return Group object if found, empty list otherwise
     * @throws SQLException On DB access error
     */
    @Nonnull
    public List<DbGroup> findGroupsByNameIgnoreCase(@Nonnull String groupName) throws SQLException {
        return groupsDaoHelper.findAllByProperty(LOWERCASE_NAME_COLUMN, groupName.toLowerCase());
    }

    /**
     * Get all groups in access server.
     *
     * @return List of groups. Empty if no groups exists
     * @throws SQLException On DB access error
     */
    @Nonnull
    public List<DbGroup> getAllGroups() throws SQLException {
        return groupsDaoHelper.getAll();
    }

    /**
     * Get all group names from db, to group id
     *
     * @return group name to id mapping
     * @throws SQLException On DB access error
     */
    public Map<String, Long> getAllNameToIdMapping() throws SQLException {
        // Collectors.toMap throws IllegalStateException on a repeated key, so this relies on group
        // names being unique across rows.
        return groupsDaoHelper.findAllByQuery(
                        SELECT_ALL_GROUP_NAMES_TO_ID,
                        rs -> entry(rs.getString(GROUP_NAME_COLUMN), rs.getLong(GROUP_ID_COLUMN)),
                        new Object[0]
                )
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Get all group ids from db, to group names
     *
     * @return group id to name mapping
     * @throws SQLException On DB access error
     */
    public Map<Long, String> getAllIdToNameMapping() throws SQLException {
        // Same duplicate-key rule as the name mapping, here keyed by group_id.
        return groupsDaoHelper.findAllByQuery(
                        SELECT_ALL_GROUP_NAMES_TO_ID,
                        rs -> entry(rs.getLong(GROUP_ID_COLUMN), rs.getString(GROUP_NAME_COLUMN)),
                        new Object[0]
                )
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Delete all groups from the db.
     *
     * @return Number of removed rows
     * @throws SQLException On DB access error
     */
    public long deleteAllGroups() throws SQLException {
        return groupsDaoHelper.deleteAll();
    }

    /**
     * Returns the number of rows removed, so 0 when no group has this id.
     */
    public int deleteGroupById(@Nonnull Long groupId) throws SQLException {
        return groupsDaoHelper.deleteByProperty(GROUP_ID_COLUMN, groupId);
    }

    @Nonnull
    public OptionalLong findGroupIdByName(@Nonnull String name) throws SQLException {
        // Unwraps the boxed result into an OptionalLong; an empty result means no row has that
        // exact group name.
        return groupsDaoHelper
                .findFirstValueByProperty(rs -> rs.getLong(GROUP_ID_COLUMN), GROUP_NAME_COLUMN, name)
                .map(OptionalLong::of)
                .orElseGet(OptionalLong::empty);
    }

    /**
     * The id of a group whose lowercased name is the given name lowercased, e.g. "Admins" finds
     * group "admins"; with several such groups, any one of them.
     */
    @Nonnull
    public OptionalLong findGroupIdByLowercaseName(@Nonnull String name) throws SQLException {
        return groupsDaoHelper
                .findFirstValueByProperty(rs -> rs.getLong(GROUP_ID_COLUMN), LOWERCASE_NAME_COLUMN, name.toLowerCase())
                .map(OptionalLong::of)
                .orElseGet(OptionalLong::empty);
    }

    /**
     * Maps each found lowercased name to its group id.
     */
    @Nonnull
    public Map<String, Long> findGroupIdsByLowercasedNames(@Nonnull List<String> names) throws SQLException {
        if (names.isEmpty()) {
            return Collections.emptyMap();
        }
        return groupsDaoHelper.findValuesByProperties(rs -> rs.getString(LOWERCASE_NAME_COLUMN),
                rs -> rs.getLong(GROUP_ID_COLUMN), LOWERCASE_NAME_COLUMN,
                names.stream().map(String::toLowerCase).distinct().toList());
    }

    public Map<String, Long> getAllLowercasedNameToIdMapping() throws SQLException {
        return groupsDaoHelper.findAllByQuery(SELECT_ALL_LOWERCASE_NAMES_TO_ID,
                        rs -> entry(rs.getString(LOWERCASE_NAME_COLUMN), rs.getLong(GROUP_ID_COLUMN)), new Object[0])
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (first, second) -> first));
    }

    public Map<Long, String> getAllIdToLowercaseNameMapping() throws SQLException {
        return groupsDaoHelper.findAllByQuery(SELECT_ALL_LOWERCASE_NAMES_TO_ID,
                        rs -> entry(rs.getLong(GROUP_ID_COLUMN), rs.getString(LOWERCASE_NAME_COLUMN)), new Object[0])
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    @Nonnull
    public Map<String, Long> findGroupIdsByNames(@Nonnull List<String> names) throws SQLException {
        // An empty list returns early instead of going to the helper with no values to match.
        if (names.isEmpty()) {
            return Collections.emptyMap();
        }
        return groupsDaoHelper.findValuesByProperties(rs -> rs.getString(GROUP_NAME_COLUMN),
                rs -> rs.getLong(GROUP_ID_COLUMN), GROUP_NAME_COLUMN, names);
    }

    @Nonnull
    public Map<Long, String> findGroupNamesByIds(@Nonnull List<Long> ids) throws SQLException {
        if (ids.isEmpty()) {
            return Collections.emptyMap();
        }
        return groupsDaoHelper.findValuesByProperties(rs -> rs.getLong(GROUP_ID_COLUMN),
                rs -> rs.getString(GROUP_NAME_COLUMN), GROUP_ID_COLUMN, ids);
    }

    @Nonnull
    public Optional<String> findGroupNameById(long id) throws SQLException {
        return groupsDaoHelper.findFirstValueByProperty(resultSet -> resultSet.getString(GROUP_NAME_COLUMN),
                GROUP_ID_COLUMN, id);
    }

    /**
     * Parsing DB ResultSet to new Group object.
     *
     * @param resultSet DB query result set line
     * @return Result Group object
     * @throws SQLException On DB access error
     */
    private DbGroup getGroupFromResultSet(ResultSet resultSet) throws SQLException {
        // getLong returns 0 for a NULL column, and getBoolean reads the stored auto_join byte as
        // true when it is non-zero.
        long id = resultSet.getLong(GROUP_ID_COLUMN);
        String name = resultSet.getString(GROUP_NAME_COLUMN);
        return DbGroup.builder()
                .id(id)
                .name(name)
                .description(resultSet.getString("description"))
                .autoJoin(resultSet.getBoolean("auto_join"))
                .realm(resultSet.getString("realm"))
                .realmAttributes(resultSet.getString("realm_attributes"))
                .created(resultSet.getLong("created"))
                .modified(resultSet.getLong("modified"))
                .externalId(resultSet.getString(EXTERNAL_ID_COLUMN))
                .build();
    }

    @Nonnull
    public List<DbGroup> findGroupsByNames(@Nonnull Collection<String> groupNames) throws SQLException {
        if (groupNames.isEmpty()) {
            return Collections.emptyList();
        }
        // ImmutableSet.copyOf drops repeated names, so each name is looked up once.
        return groupsDaoHelper.<String>findByFieldWithPagination(
                "*", GROUPS_TABLE + " WHERE " + GROUP_NAME_COLUMN,
                ImmutableSet.copyOf(groupNames));
    }

    /**
     * Find a list of group object by the given group name pattern.
     * Return empty list if no matching group exists.
     *
     * @param groupNamePattern    Group name pattern to find, case-insensitive
     * @param descendingOrder sort order of the group name to apply
     * @param cursor          cursor used for pagination
     * @param limit           limit the number of items to return
     * @throws SQLException On DB access error
     */
    public List<DbGroup> findGroupsByNamePattern(String groupNamePattern, boolean descendingOrder, String cursor, long limit) throws SQLException {
        StringBuilder where = new StringBuilder();

        List<Object> params = Lists.newArrayList();
        // A blank pattern or a lone "*" means no name filter. Otherwise the match is a
        // case-insensitive substring, e.g. "Dev" becomes "%dev%" against lowercase_name.
        if (StringUtils.isNotBlank(groupNamePattern) && !groupNamePattern.equals("*")) {
            where.append(LOWERCASE_NAME_COLUMN).append(" LIKE ?");
            params.add("%" + groupNamePattern.toLowerCase() + "%");
        }
        // The cursor is the last group name already returned. Rows strictly after it in the
        // requested direction are selected, so "<" goes with descending order and ">" with
        // ascending.
        if (StringUtils.isNotBlank(cursor)) {
            // The cursor condition may be the first or the second one, so AND is added only when a
            // name condition is already present.
            addAndToQueryIfNeeded(where);
            where.append(GROUP_NAME_COLUMN).append(descendingOrder ? " < " : " > ").append("?");
            params.add(cursor);
        }

        QueryWriter queryWriter = new QueryWriter(jdbcHelper.getDbType())
                .from(GROUPS_TABLE);

        // With no conditions the query selects every group; only the ordering and limit apply.
        if (where.length() > 0) {
            queryWriter.where(where.toString());
        }

        String sortDirection = (descendingOrder) ? " " + DESC : "";
        // Ordering must use the same column as the cursor comparison, or pages would skip or
        // repeat rows.
        queryWriter.orderBy(GROUP_NAME_COLUMN + sortDirection);

        // A limit of zero or less returns all matching rows.
        if (limit > 0) {
            queryWriter.limit(limit);
        }

        // Params were added in the same order as their placeholders, so they can be bound
        // positionally.
        return groupsDaoHelper.findAllByQuery(queryWriter.build(), params.toArray());
    }

    /**
     * Find group names by external ID.
     * Return empty map if no group names found
     *
     * @param groupExternalIds List of external IDs to find by
     * @throws SQLException On DB access error
     */
    public Map<String, String> findGroupNameByExternalIds(List<String> groupExternalIds) throws SQLException {
        if (groupExternalIds.isEmpty()) {
            return Collections.emptyMap();
        }

        return groupsDaoHelper.findValuesByProperties(rs -> rs.getString(GROUP_NAME_COLUMN),
                rs -> rs.getString(EXTERNAL_ID_COLUMN), EXTERNAL_ID_COLUMN, groupExternalIds);
    }

    /**
     * Find groups by realmId.
     * Return empty list if no groups found
     *
     * @param realmId id of realm to find by
     * @throws SQLException On DB access error
     */
    public List<DbGroup> findGroupsByRealm(String realmId) throws SQLException {
        return groupsDaoHelper.findAllByProperty("realm", realmId);
    }


    /**
     * Get all groups that has property auto_join set to true;
     * Return empty list if no groups found
     *
     * @throws SQLException On DB access error
     */
    public List<DbGroup> findAllAutoJoinGroups() throws SQLException {
        // auto_join is stored as a byte through booleanAsByte, so true is matched as 1.
        return groupsDaoHelper.findAllByProperty("auto_join", 1);
    }

    public List<DbGroup> findGroupsByFilter(GroupsFilterSpec groupsFilterSpec, boolean descendingOrder, String cursor, long limit) throws SQLException {
        List<Object> params = Lists.newArrayList();
        // getQueryByFilter fills params as it builds the WHERE clause; they must be bound in that
        // same order.
        QueryWriter queryWriter = getQueryByFilter(groupsFilterSpec, descendingOrder, cursor, limit, params);
        return groupsDaoHelper.findAllByQuery(queryWriter.build(), params.toArray());
    }

    public List<DbGroup> getGroupsWithPagination(boolean descendingOrder, long offset, long limit) throws SQLException {
        List<Object> params = Lists.newArrayList();
        QueryWriter queryWriter = getQueryByFilter(descendingOrder, offset, limit, params);
        return groupsDaoHelper.findAllByQuery(queryWriter.build(), new Object[]{params});
    }

    public int getCountOfAllGroups() throws SQLException {
        List<Object> params = new ArrayList<>();
        QueryWriter queryWriter = new QueryWriter(jdbcHelper.getDbType())
                .select("count(*)")
                .from(GROUPS_TABLE);

        return executeCountGroups(queryWriter.build(), params);
    }

    private int executeCountGroups(String query, List<Object> queryParams) throws SQLException {
        // count(*) yields a single row. If no row comes back, the result stays 0.
        int result = 0;
        try (ResultSet resultSet = jdbcHelper.executeSelect(query, queryParams)) {
            while (resultSet.next()) {
                result = resultSet.getInt(1);
            }
        }
        return result;
    }

    /**
     * Filter conditions are added first and the id condition last. Their params are appended in
     * that same order, which keeps placeholders and values aligned.
     */
    private QueryWriter getQueryByFilter(GroupsFilterSpec groupsFilterSpec, boolean descendingOrder, String cursor, long limit, List<Object> params) {
        List<String> where = new ArrayList<>();
        buildWhereClauseFromFilter(groupsFilterSpec, descendingOrder, cursor, where, params);
        handleGroupIds(groupsFilterSpec.getIds(), where, params);

        String sortDirection = (descendingOrder) ? DESC : ASC;
        QueryWriter queryWriter = new QueryWriter(jdbcHelper.getDbType())
                .from(GROUPS_TABLE)
                .orderBy(GROUP_NAME_COLUMN + " " + sortDirection);

        // Conditions are joined with AND, so every given filter must match.
        if (!where.isEmpty()) {
            queryWriter.where(StringUtils.join(where, AND));
        }

        if (limit > 0) {
            queryWriter.limit(limit);
        }

        return queryWriter;
    }

    private QueryWriter getQueryByFilter(boolean descendingOrder, long offset, long limit, List<Object> params) {
        String sortDirection = (descendingOrder) ? DESC : ASC;
        return new QueryWriter(jdbcHelper.getDbType())
                .from(GROUPS_TABLE)
                .offset(offset-1)
                .orderBy(GROUP_NAME_COLUMN + " " + sortDirection)
                .limit(limit);
    }

    private void buildWhereClauseFromFilter(GroupsFilterSpec groupsFilterSpec, boolean descendingOrder, String cursor, List<String> where, List<Object> params) {

        // Same name rule as findGroupsByNamePattern: a blank name or "*" skips the filter, and any
        // other name is a lowercase substring match.
        if (StringUtils.isNotBlank(groupsFilterSpec.getName()) && !groupsFilterSpec.getName().equals("*")) {
            where.add(LOWERCASE_NAME_COLUMN + " LIKE ?");
            params.add("%" + groupsFilterSpec.getName().toLowerCase() + "%");
        }
        if (StringUtils.isNotBlank(cursor)) {
            where.add(String.format("%s%s?", GROUP_NAME_COLUMN, descendingOrder ? " < " : " > "));
            params.add(cursor);
        }
        // A null autoJoin leaves the column unfiltered. Otherwise the boolean is bound as 1 or 0
        // to match the stored byte.
        if (groupsFilterSpec.getAutoJoin() != null) {
            where.add("auto_join = ?");
            params.add(Boolean.TRUE.equals(groupsFilterSpec.getAutoJoin()) ? 1 : 0);
        }
        // No parameter is added here because the realm literal is inlined. true selects realms
        // other than 'internal' and false selects 'internal'. Under SQL comparison rules, a NULL
        // realm matches neither.
        if (groupsFilterSpec.getExternal() != null) {
            where.add(String.format("realm %s 'internal'", Boolean.TRUE.equals(groupsFilterSpec.getExternal()) ? "!=" : "="));
        }
    }

    private void addAndToQueryIfNeeded(StringBuilder where) {
        if (where.length() > 0) {
            where.append(AND);
        }
    }

    private void handleGroupIds(List<Long> ids, List<String> where, List<Object> params) {

        // A null or empty id list adds no condition, which avoids an empty "in ()" clause.
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        where.add(String.format(" group_id in (%s)", org.apache.commons.lang3.StringUtils.join(Collections.nCopies(ids.size(), "?"), ",")));
        params.addAll(ids);
    }

}
