/*
 * Reads and writes rows of the access_permissions_v2 table and maps each row to a DbPermissionV2
 * through getV2PermissionFromResultSet. Two SqlDaoHelper instances share that table: one maps
 * whole rows, the other reads only the name column for findAllNames. Writes bind values by
 * position, so each parameter list must follow the column order of its SQL constant. Both update
 * methods can add a check on the previously read modified time, so a row changed in between is not
 * overwritten. The name listing and the pattern search page through results with a name cursor and
 * order by name.
 */
package org.jalrenor.access.server.db.dao;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.db.entity.DbPermissionV2;
import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.storage.SqlDaoHelper;
import org.jalrenor.storage.util.querybuilder.QueryWriter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Repository
@Slf4j
public class AccessPermissionsV2Dao {
    private static final String PERMISSIONS_V2_TABLE = "access_permissions_v2";

    private static final String PERM_ID_COLUMN = "perm_id";
    private static final String PERM_NAME_COLUMN = "name";
    private static final String CREATED_COLUMN = "created";
    private static final String MODIFIED_COLUMN = "modified";
    private static final String CREATED_BY_COLUMN = "created_by";
    private static final String MODIFIED_BY_COLUMN = "modified_by";
    /**
     * The pattern search lowercases its input and matches it against this column, so the stored
     * value is expected to be the lowercased name.
     */
    private static final String LOWER_NAME_COLUMN = "lower_name";
    private static final String DESCRIPTION_COLUMN = "description";
    private static final String REALM_COLUMN = "realm";
    private static final String PERMISSION_TYPE_COLUMN = "permission_type";

    /**
     * This column order is the contract for inserts. createPermissions must supply its values in
     * exactly this order, and it passes 10 as the column count.
     */
    private static final String ALL_COLUMNS =
            PERM_ID_COLUMN + ", " +
            PERM_NAME_COLUMN + ", " +
            CREATED_COLUMN + ", " +
            MODIFIED_COLUMN + ", " +
            CREATED_BY_COLUMN + ", " +
            MODIFIED_BY_COLUMN + ", " +
            LOWER_NAME_COLUMN + ", " +
            REALM_COLUMN + ", " +
            DESCRIPTION_COLUMN + ", " +
            PERMISSION_TYPE_COLUMN;
    /**
     * Appended after a column name to give "column = ?", which is how all three UPDATE constants
     * build their placeholders.
     */
    private static final String ASSIGN = " = ?";
    private static final String WHERE = " WHERE ";
    private static final String AND = " AND ";
    private static final String ASC = "ASC";
    private static final String DESC = "DESC";
    private final SqlDaoHelper<DbPermissionV2> sqlDaoHelper;
    private final SqlDaoHelper<String> stringSqlDaoHelper;
    private final AccessJdbcHelper accessJdbcHelper;

    @Autowired
    public AccessPermissionsV2Dao(SqlDaoHelperFactory sqlDaoHelperFactory) {
        this.accessJdbcHelper = sqlDaoHelperFactory.getAccessJdbcHelper();
        this.sqlDaoHelper = sqlDaoHelperFactory.createSqlDaoHelper(PERMISSIONS_V2_TABLE, this::getV2PermissionFromResultSet);
        // Maps each row to its name only; findAllNames selects just that column, so this mapper
        // reads nothing else.
        this.stringSqlDaoHelper = sqlDaoHelperFactory.createSqlDaoHelper(PERMISSIONS_V2_TABLE, resultSet -> resultSet.getString(PERM_NAME_COLUMN));
    }

    /**
     * Sets nine columns but not permission_type, so a full update never changes the type; ten
     * placeholders in all, the last being the id in the WHERE clause.
     */
    private static final String UPDATE_QUERY = "UPDATE " + PERMISSIONS_V2_TABLE + " SET " +
            PERM_ID_COLUMN + ASSIGN + ", " +
            PERM_NAME_COLUMN + ASSIGN + ", " +
            CREATED_COLUMN + ASSIGN + ", " +
            MODIFIED_COLUMN + ASSIGN + ", " +
            CREATED_BY_COLUMN + ASSIGN + ", " +
            MODIFIED_BY_COLUMN + ASSIGN + ", " +
            LOWER_NAME_COLUMN + ASSIGN + ", " +
            REALM_COLUMN + ASSIGN + ", " +
            DESCRIPTION_COLUMN + ASSIGN +
            " WHERE " +
            PERM_ID_COLUMN + ASSIGN;

    /**
     * Touches only modified, modified_by, realm and description; name, lower_name, creation fields
     * and type stay as they are.
     */
    private static final String UPDATE_FIELDS_QUERY = "UPDATE " + PERMISSIONS_V2_TABLE + " SET " +
            MODIFIED_COLUMN + ASSIGN + ", " +
            MODIFIED_BY_COLUMN + ASSIGN + ", " +
            REALM_COLUMN + ASSIGN + ", " +
            DESCRIPTION_COLUMN + ASSIGN +
            WHERE +
            PERM_ID_COLUMN + ASSIGN;

    /**
     * setModified must pass its values in the order time, modifiedBy, permId to match these three
     * placeholders.
     */
    private static final String SET_PERMISSION_MODIFIED_SQL =
            "UPDATE " + PERMISSIONS_V2_TABLE + " SET " +
            MODIFIED_COLUMN + ASSIGN + ", " +
            MODIFIED_BY_COLUMN + ASSIGN +
            WHERE + PERM_ID_COLUMN + ASSIGN;

    public int createPermissions(Collection<DbPermissionV2> permissions) throws SQLException {
        // Emits ten values per permission in the same order as ALL_COLUMNS, including
        // permission_type, which the update statements leave out.
        Function<DbPermissionV2, Stream<Object>> provider = (DbPermissionV2 permission) -> Stream.of(permission.getId(),
                permission.getName(),
                permission.getCreated(),
                permission.getModified(),
                permission.getCreatedBy(),
                permission.getModifiedBy(),
                permission.getLowerName(),
                permission.getRealm(),
                permission.getDescription(),
                permission.getPermissionType());
        log.debug("Create permissions {}", permissions);
        // 10 must equal the number of columns in ALL_COLUMNS and the number of values the provider
        // emits.
        return sqlDaoHelper.paginationCreate(PERMISSIONS_V2_TABLE + " (" + ALL_COLUMNS + ")", 10, provider, permissions.toArray(DbPermissionV2[]::new));
    }

    public List<DbPermissionV2> getAll() throws SQLException {
        return sqlDaoHelper.getAll();
    }

    public Optional<DbPermissionV2> findPermissionById(long id) throws SQLException {
        return sqlDaoHelper.findFirstByProperty(PERM_ID_COLUMN, id);
    }

    public Optional<DbPermissionV2> findPermissionByName(String name) throws SQLException {
        return sqlDaoHelper.findFirstByProperty(PERM_NAME_COLUMN, name);
    }

    /**
     * The permission of that name only if its permission_type equals the given type.
     */
    public Optional<DbPermissionV2> findPermissionByNameAndType(String name, String permissionType) throws SQLException {
        // Both name and type must match; a permission with that name but another type gives an
        // empty result.
        return sqlDaoHelper.findFirstByQuery("SELECT * FROM " + PERMISSIONS_V2_TABLE + WHERE + PERM_NAME_COLUMN + " = ?"
                + AND + PERMISSION_TYPE_COLUMN + " = ?", name, permissionType);
    }

    public List<DbPermissionV2> findPermissionsByNames(Collection<String> names) throws SQLException {
        // Copying into an ImmutableSet drops duplicate names before the query, and Guava rejects
        // null elements with an exception.
        return sqlDaoHelper.findByFieldWithPagination(ALL_COLUMNS, PERMISSIONS_V2_TABLE + WHERE + PERM_NAME_COLUMN, ImmutableSet.copyOf(names));
    }

    /**
     * Builds the WHERE clause from up to three optional filters joined with AND; with none, every
     * row is returned ordered by name.
     */
    public List<DbPermissionV2> findPermissionsByNamePattern(String pattern, boolean descendingOrder, String cursor, long limit, Set<Long> permIds) throws SQLException {
        StringBuilder where = new StringBuilder();
        List<Object> params = Lists.newArrayList();

        // A blank pattern or "*" means no name filter; otherwise it is a case-insensitive
        // substring match, so "Read" becomes the parameter "%read%".
        if (StringUtils.isNotBlank(pattern) && !pattern.equals("*")) {

            where.append(LOWER_NAME_COLUMN).append(" LIKE ? ");
            params.add("%" + pattern.toLowerCase() + "%");
        }
        // Keyset paging on name: ascending returns names after the cursor and descending returns
        // names before it, matching the ORDER BY direction. With names a, b, c and cursor "b",
        // ascending gives only c.
        if (StringUtils.isNotBlank(cursor)) {
            if (!where.isEmpty()) {
                where.append(AND);
            }
            where.append(PERM_NAME_COLUMN)
                    .append(descendingOrder ? " < " : " > ")
                    .append(" ? ");
            params.add(cursor);
        }
        if (!CollectionUtils.isEmpty(permIds)) {
            // Ids are Long values written straight into the SQL, so {3, 7} becomes "perm_id IN
            // (3,7)"; no parameter is added, which keeps params aligned with the placeholders.
            String permIdsSeparated = permIds.stream().map(String::valueOf).collect(Collectors.joining(","));
            if (!where.isEmpty()) {
                where.append(AND);
            }
            where.append(PERM_ID_COLUMN)
                    .append(" IN (")
                    .append(permIdsSeparated)
                    .append(")");
        }
        QueryWriter queryWriter = new QueryWriter(accessJdbcHelper.getDbType());
        queryWriter.select().from(PERMISSIONS_V2_TABLE);
        if (!where.isEmpty()) {
            queryWriter.where(where.toString());
        }
        String direction = descendingOrder ? " " + DESC : " " + ASC;

        queryWriter.orderBy(PERM_NAME_COLUMN + direction);
        // A limit of zero or less means no limit.
        if (limit > 0) {
            queryWriter.limit(limit);
        }

        // Params hold the pattern first and the cursor second, the same order their placeholders
        // appear in the WHERE clause.
        return sqlDaoHelper.findAllByQuery(queryWriter.build(), params.toArray());
    }

    /**
     * Update all permission fields
     *
     * @param dbModifiedForOptimisticLock previously read modified time
     */
    public int updatePermission(@Nonnull DbPermissionV2 permission, Long dbModifiedForOptimisticLock) throws SQLException {
        log.debug("Update permission {} dbModifiedForOptimisticLock {}", permission, dbModifiedForOptimisticLock);

        String updatePermissionFieldsSql = UPDATE_QUERY;
        // The id appears twice: first as the new perm_id value, then as the WHERE key, so the row
        // keeps its own id.
        Object[] params = new Object[]{
                permission.getId(),
                permission.getName(),
                permission.getCreated(),
                permission.getModified(),
                permission.getCreatedBy(),
                permission.getModifiedBy(),
                permission.getLowerName(),
                permission.getRealm(),
                permission.getDescription(),
                permission.getId()
        };
        // With a previous modified time, the row is updated only if modified still equals it; a
        // concurrent write changes modified, so nothing is updated and the count is 0. The extra
        // placeholder is last in the SQL, so its value must be the last parameter.
        if (dbModifiedForOptimisticLock != null) {
            updatePermissionFieldsSql += " AND modified = ?";
            params = DaoUtils.appendParamToObject(dbModifiedForOptimisticLock, params);
        }
        return sqlDaoHelper.executeUpdate(updatePermissionFieldsSql, params);
    }

    public int updatePermissionFields(@Nonnull DbPermissionV2 permission, Long dbModifiedForOptimisticLock) throws SQLException {
        log.debug("Update permission fields {} dbModifiedForOptimisticLock {}", permission, dbModifiedForOptimisticLock);
        String updatePermissionFieldsSql = UPDATE_FIELDS_QUERY;
        // Five values in the order of UPDATE_FIELDS_QUERY: four SET values, then the id for the
        // WHERE clause.
        Object[] params = new Object[]{
                permission.getModified(),
                permission.getModifiedBy(),
                permission.getRealm(),
                permission.getDescription(),
                permission.getId()
        };

        if (dbModifiedForOptimisticLock != null) {
            updatePermissionFieldsSql += " AND modified = ?";
            params = DaoUtils.appendParamToObject(dbModifiedForOptimisticLock, params);
        }
        return sqlDaoHelper.executeUpdate(updatePermissionFieldsSql, params);
    }

    /**
     * Removes every permission row; the count of deleted rows is returned.
     */
    public int deleteAllPermissions() throws SQLException {
        return sqlDaoHelper.deleteAll();
    }

    public int deletePermissionById(long id) throws SQLException {
        log.debug("Delete permission by id {} ", id);
        return sqlDaoHelper.deleteByProperty(PERM_ID_COLUMN, id);
    }

    /**
     * getLong gives 0 for an SQL NULL, so a missing created or modified time reads as 0.
     */
    private DbPermissionV2 getV2PermissionFromResultSet(ResultSet resultSet) throws SQLException {
        return DbPermissionV2.builder()
                .id(resultSet.getLong(PERM_ID_COLUMN))
                .name(resultSet.getString(PERM_NAME_COLUMN))
                .created(resultSet.getLong(CREATED_COLUMN))
                .modified(resultSet.getLong(MODIFIED_COLUMN))
                .createdBy(resultSet.getString(CREATED_BY_COLUMN))
                .modifiedBy(resultSet.getString(MODIFIED_BY_COLUMN))
                .lowerName(resultSet.getString(LOWER_NAME_COLUMN))
                .realm(resultSet.getString(REALM_COLUMN))
                .description(resultSet.getString(DESCRIPTION_COLUMN))
                .permissionType(resultSet.getString(PERMISSION_TYPE_COLUMN))
                .build();
    }

    /**
     * Always ascending by name; the cursor is exclusive, and a limit of zero or less returns all
     * remaining names.
     */
    public List<String> findAllNames(int limit, String cursor) throws SQLException {
        QueryWriter query = new QueryWriter(accessJdbcHelper.getDbType());
        query.select(PERM_NAME_COLUMN).from(PERMISSIONS_V2_TABLE);

        List<Object> params = Lists.newArrayList();
        if (StringUtils.isNotBlank(cursor)) {
            query.where(PERM_NAME_COLUMN + " > ? ");
            params.add(cursor);
        }
        if (limit > 0) {
            query.limit(limit);
        }
        query.orderBy(PERM_NAME_COLUMN);

        return stringSqlDaoHelper.findAllByQuery(query.build(), params.toArray());
    }

    public int deletePermissionsByNames(Set<String> names) throws SQLException {
        log.debug("Delete permissions by names {} ", names);
        // Deletes the rows whose name is in the set, passing each name unchanged through
        // Function.identity.
        return sqlDaoHelper.paginationDelete(PERM_NAME_COLUMN, List.of(), Function.identity(), names.toArray());
    }

    public List<DbPermissionV2> findPermissionsByIds(Set<Long> ids) throws SQLException {
        // Same lookup as findPermissionsByNames but keyed by id, with duplicates removed by the
        // set copy.
        return sqlDaoHelper.findByFieldWithPagination(ALL_COLUMNS, PERMISSIONS_V2_TABLE + WHERE + PERM_ID_COLUMN, ImmutableSet.copyOf(ids));
    }

    /**
     * Refreshes only modified and modified_by, leaving every other column untouched; returns the
     * number of rows changed.
     */
    public int setModified(long permId, String modifiedBy, long modifiedTime) throws SQLException {
        log.debug("Set modified permissions permId {} modifiedBy {} modifiedTime {}", permId, modifiedBy, modifiedTime);
        return sqlDaoHelper.executeUpdate(SET_PERMISSION_MODIFIED_SQL, modifiedTime, modifiedBy, permId);
    }
}
