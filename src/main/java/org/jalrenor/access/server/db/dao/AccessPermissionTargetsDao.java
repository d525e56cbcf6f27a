package org.jalrenor.access.server.db.dao;

import com.google.common.collect.ImmutableSet;

import jakarta.annotation.Nonnull;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.server.db.entity.DbPermissionTarget;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.SqlDaoHelper;
import org.jalrenor.storage.util.DaoUtils;
import org.springframework.stereotype.Repository;

/**
 * Handles the access for permissions targets table. one permission (permission id) may have multiple targets (target id).
 */

@Repository
public class AccessPermissionTargetsDao {
    private static final String TABLE_NAME = "access_permissions_targets_v2";
    private static final String WHERE = " WHERE ";
    private static final String TARGET_ID_COLUMN = "target_id";
    private static final String PERM_ID_COLUMN = "perm_id";
    private static final String RESOURCE_TYPE_COLUMN = "resource_type";
    private static final String TARGET_NAME_COLUMN = "target_name";
    private static final String IS_TARGET_ANT_PATTERN_COLUMN = "is_target_ant_pattern";
    private static final String INCLUDE_PATTERNS_COLUMN = "include_patterns";
    private static final String EXCLUDE_PATTERNS_COLUMN = "exclude_patterns";
    private static final String INCLUDE_ATTRIBUTES_COLUMN = "include_attributes";
    private static final String EXCLUDE_ATTRIBUTES_COLUMN = "exclude_attributes";
    /**
     * Substituted for NULL attribute columns on read. "[]" is ASCII, so the platform charset does
     * not change its bytes.
     */
    private static final byte[] EMPTY_JSON_ARRAY = "[]".getBytes();


    private static final List<String> TABLE_COLUMNS = List.of(
            TARGET_ID_COLUMN, PERM_ID_COLUMN, RESOURCE_TYPE_COLUMN, TARGET_NAME_COLUMN, IS_TARGET_ANT_PATTERN_COLUMN,
            INCLUDE_PATTERNS_COLUMN, EXCLUDE_PATTERNS_COLUMN, INCLUDE_ATTRIBUTES_COLUMN, EXCLUDE_ATTRIBUTES_COLUMN);
    private static final String ALL_COLUMNS = StringUtils.join(TABLE_COLUMNS, ", ");
    /**
     * Drops target_id, the first column, because update uses it as the key. This relies on
     * target_id staying first here and in getTargetValueList, whose first value update skips.
     */
    private static final List<String> TABLE_COLUMNS_TO_UPDATE = TABLE_COLUMNS.subList(1, TABLE_COLUMNS.size());
    /**
     * Column order here must match the value order of getTargetValueList, since values are bound
     * by position.
     */
    private static final String TABLE_WITH_ALL_COLUMNS = TABLE_NAME + " (" + String.join(",", TABLE_COLUMNS) + ")";

    public static final String DELETE_FROM = "DELETE FROM ";
    public static final String OR = " OR ";
    public static final String EQUALS_PARAM = " = ?";
    public static final String AND = " AND ";
    private final SqlDaoHelper<DbPermissionTarget> daoHelper;
    private final DbType dbType;

    public AccessPermissionTargetsDao(SqlDaoHelperFactory sqlDaoHelperFactory) {
        this.daoHelper = sqlDaoHelperFactory.createSqlDaoHelper(TABLE_NAME, this::getEntryFromResultSet);
        this.dbType = sqlDaoHelperFactory.getDbType();
    }

    private DbPermissionTarget getEntryFromResultSet(ResultSet resultSet) throws SQLException {
        return DbPermissionTarget.builder()
                .targetId(resultSet.getLong(TARGET_ID_COLUMN))
                .permId(resultSet.getLong(PERM_ID_COLUMN))
                .resourceType(resultSet.getString(RESOURCE_TYPE_COLUMN))
                .targetName(resultSet.getString(TARGET_NAME_COLUMN))
                .isTargetAntPattern(resultSet.getBoolean(IS_TARGET_ANT_PATTERN_COLUMN))
                .includePatterns(resultSet.getBytes(INCLUDE_PATTERNS_COLUMN))
                .excludePatterns(resultSet.getBytes(EXCLUDE_PATTERNS_COLUMN))
                .includeAttributes(Objects.requireNonNullElse(resultSet.getBytes(INCLUDE_ATTRIBUTES_COLUMN), EMPTY_JSON_ARRAY))
                .excludeAttributes(Objects.requireNonNullElse(resultSet.getBytes(EXCLUDE_ATTRIBUTES_COLUMN), EMPTY_JSON_ARRAY))
                .build();
    }

    /**
     * Store multiple permission targets in DB
     *
     * @param targets : the targets which should be saved in DB.
     * @return int
     * @throws SQLException throws if the query throws an error
     */
    public int createTargets(Collection<DbPermissionTarget> targets) throws SQLException {
        // Each target supplies TABLE_COLUMNS.size(), that is nine, values per row, in the order
        // produced by getTargetValueList.
        return daoHelper.paginationCreate(TABLE_WITH_ALL_COLUMNS, TABLE_COLUMNS.size(), AccessPermissionTargetsDao::getTargetValueList,
                targets.toArray(DbPermissionTarget[]::new));
    }

    /**
     * deletes all permission targets in DB
     *
     * @return int
     * @throws SQLException throws if the query throws an error
     */
    public int deleteAll() throws SQLException {
        return daoHelper.deleteAll();
    }

    /**
     * deletes the permission targets according to provided permId
     *
     * @param permId : the permission id  pointing to the perm target which should be deleted
     * @return int
     * @throws SQLException throws if the query throws an error
     */
    public int deleteByPermId(long permId) throws SQLException {
        return daoHelper.deleteByProperty(PERM_ID_COLUMN, permId);
    }

    /**
     * deletes the permission targets according to list of provided permIds
     *
     * @param permIds : the permission id  pointing to the perm target which should be deleted
     * @return int
     * @throws SQLException throws if the query throws an error
     */
    public int deleteByPermIds(List<Long> permIds) throws SQLException {
        return daoHelper.paginationDelete(PERM_ID_COLUMN, List.of(), Function.identity(), permIds.toArray());
    }

    /**
     * deletes the permission targets according to provided perm id and resource type
     *
     * @param permId        : the permission id  pointing to the perm target which should be deleted
     * @param resourceType: the type of resource on the perm target
     * @return int
     * @throws SQLException throws if the query throws an error
     */
    public int deleteByPermIdAndResourceType(long permId, String resourceType) throws SQLException {
        return daoHelper.deleteByProperties(List.of(Pair.of(PERM_ID_COLUMN, permId), Pair.of(RESOURCE_TYPE_COLUMN, resourceType)));
    }

    /**
     * deletes the permission targets according to the perm id, resource type and target as a list
     *
     * @param permId      : the permission id  pointing to the perm target which should be deleted
     * @param resourceType: the type of resource on the perm target
     * @param targetNames : target name to be mentioned in the query
     * @return int
     * @throws SQLException throws if the query throws an error
     */
    public int deleteByPermIdResourceTypeAndNames(long permId, String resourceType, @Nonnull Collection<String> targetNames) throws SQLException {

        // permId and resourceType fill the two placeholders that precede the target name condition
        // in the paginated delete below.
        UnaryOperator<Object[]> paramsDecorator = PermissionDaoUtil.buildDecoratorForTwoArgs(permId, resourceType);

        // Oracle stores an empty string as NULL, so an equality or IN match on a blank name never
        // finds those rows. When any name is blank, Oracle goes through a separate path that
        // matches them with IS NULL. Whitespace-only names count as blank there and are not
        // matched by their value.
        if (dbType.equals(DbType.ORACLE) && targetNames.stream().anyMatch(StringUtils::isBlank)) {
            return deleteTargetsWithNullForOracle(permId, resourceType, targetNames);
        }
        return daoHelper.paginationDelete(TABLE_NAME + WHERE +
                        PERM_ID_COLUMN + EQUALS_PARAM + AND +
                        RESOURCE_TYPE_COLUMN + EQUALS_PARAM + AND +
                        TARGET_NAME_COLUMN + " " /*Empty arg will be here in paginationDelete method*/,
                1, Stream::of, paramsDecorator, targetNames.toArray());
    }

    /**
     * delete the permission targets according to resource type and resource name.
     *
     * @param resourceType: the type of resource on the perm target
     * @param resourceName: the name of the resource on the perm target
     * @return int
     * @throws SQLException throws if the query throws an error
     */
    public int deleteByResourceTypeAndName(String resourceType, @Nonnull String resourceName) throws SQLException {
        return daoHelper.deleteByProperties(List.of(Pair.of(RESOURCE_TYPE_COLUMN, resourceType),
                Pair.of(TARGET_NAME_COLUMN, resourceName)));
    }

    private int deleteTargetsWithNullForOracle(long permId, String resourceType, @Nonnull Collection<String> targetNames) throws SQLException {
        String sql = DELETE_FROM + TABLE_NAME + WHERE + PERM_ID_COLUMN + EQUALS_PARAM + AND + RESOURCE_TYPE_COLUMN + EQUALS_PARAM + AND;
        // The whole target name condition is wrapped in parentheses to keep the OR inside it.
        // Without them the OR would escape the perm_id and resource_type filters and delete
        // null-named rows of other permissions. For example, names "", "a", "b" give "(target_name
        // IS NULL OR target_name IN (?,?))" with params permId, resourceType, "a", "b". If all
        // names are blank the result is just "(target_name IS NULL)".
        String sqlInClause = "(" + TARGET_NAME_COLUMN + " IS NULL";
        List<Object> params = new ArrayList<>();
        params.add(permId);
        params.add(resourceType);
        List<String> nonBlankTargets = targetNames.stream().filter(StringUtils::isNotBlank).toList();
        if (!nonBlankTargets.isEmpty()) {
            String values = String.join(",", nonBlankTargets.stream().map(t -> "?").toList());
            sqlInClause += OR + TARGET_NAME_COLUMN + " IN (" + values + ")";
            params.addAll(nonBlankTargets);
        }
        sqlInClause += ")";
        // This path runs one statement with every non-blank name in a single IN list, unlike the
        // paginated delete used otherwise.
        return daoHelper.executeUpdate(sql + sqlInClause, params.toArray());
    }

    // Queries
    public List<DbPermissionTarget> getAll() throws SQLException {
        return daoHelper.getAll();
    }

    /**
     * retrieve all the permission targets according to list of perm ids.
     *
     * @param permIds : the list of perm ids.
     * @return Map of perm id to its {@link DbPermissionTarget}s
     * @throws SQLException throws if the query throws an error
     */
    public Map<Long, List<DbPermissionTarget>> getAllByPermissionIds(Collection<Long> permIds) throws SQLException {
        // ImmutableSet.copyOf drops duplicate ids and throws on a null element.
        List<DbPermissionTarget> dbPermissionTargetList = daoHelper.findByFieldWithPagination("*",
                TABLE_NAME + WHERE + PERM_ID_COLUMN,
                ImmutableSet.copyOf(permIds));

        // Perm ids that have no targets are absent from the map rather than mapped to an empty
        // list.
        return dbPermissionTargetList.stream().collect(Collectors.groupingBy(DbPermissionTarget::getPermId, Collectors.toList()));
    }

    /**
     * retrieve the list of permission targets according to list of perm id and resource type.
     *
     * @param permIds       : the list of perm ids.
     * @param resourceType: resource type of the target.
     * @return Map of all available {@link DbPermissionTarget}
     * @throws SQLException throws if the query throws an error
     */
    public Map<Long, List<DbPermissionTarget>> getAllByPermissionIdsAndResourceType(Collection<Long> permIds, @Nonnull String resourceType) throws SQLException {
        List<DbPermissionTarget> dbPermissionTargets = daoHelper.findByMultiColumnAndInClauseWithPagination(ALL_COLUMNS,
                TABLE_NAME,
                List.of(RESOURCE_TYPE_COLUMN),
                List.of(resourceType), PERM_ID_COLUMN, permIds);
        return dbPermissionTargets.stream().collect(Collectors.groupingBy(DbPermissionTarget::getPermId, Collectors.toList()));
    }

    /**
     * retrieve all permission targets according to perm id and resource type.
     *
     * @param permId        : permission id
     * @param resourceType: the type of resource. Ex: repo.
     * @return List of all {@link DbPermissionTarget}
     * @throws SQLException throws if the query throws an error
     */
    public List<DbPermissionTarget> getAllByPermissionIdAndResourceType(long permId, String resourceType) throws SQLException {
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + PERM_ID_COLUMN + " = ? AND " + RESOURCE_TYPE_COLUMN + " = ?";
        return daoHelper.findAllByQuery(query, permId, resourceType);
    }

    public List<DbPermissionTarget> getPermissionTargetsByResourceType(String resourceType) throws SQLException {
        return daoHelper.findAllByProperty(RESOURCE_TYPE_COLUMN, resourceType);
    }

    public List<DbPermissionTarget> getAllByResourceTypeAndName(String resourceType, String name) throws SQLException {
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + RESOURCE_TYPE_COLUMN + " = ? AND " +
                TARGET_NAME_COLUMN + " = ?";
        return daoHelper.findAllByQuery(query, resourceType, name);
    }

    /**
     * many-one mapping. multiple permission can contain one target.
     * retrieves all the permissions from the permission targets table according to provided resource type and name
     *
     * @param resourceType- value which should be fed for resourceType column. Ex: repo, build ,release bundle etc
     * @param name          : the actual name of the resource type.
     * @return a set of {@link Long} denoting set of unique perm ids. Multiple targets can contain one perm id.
     * @throws SQLException throws if the query throws an error
     */
    public Set<Long> getAllPermissionsIdByResourceTypeAndName(String resourceType, String name) throws SQLException {
        String query = "SELECT " + PERM_ID_COLUMN + " FROM " + TABLE_NAME + " WHERE " + RESOURCE_TYPE_COLUMN + " = ? AND " +
                TARGET_NAME_COLUMN + " = ?";
        // A set, since one perm id can appear on several targets with the same type and name.
        Set<Long> ids = new HashSet<>();
        try (ResultSet resultSet = daoHelper.executeSelect(query, resourceType, name)) {
            while (resultSet.next()) {
                ids.add(resultSet.getLong(PERM_ID_COLUMN));
            }
        }
        return ids;
    }

    /**
     * retrieves all permission targets of the resource type whose target name is one of the given names
     *
     * @param resourceType: value should be fed for the resourceType column
     * @param targetNames   : uniquely identifies the exact resource specified
     * @return {@link List < DbPermissionTarget >}
     * @throws SQLException throws if the query throws an error
     */
    public List<DbPermissionTarget> getAllByResourceTypeAndTargetNames(String resourceType, Set<String> targetNames) throws SQLException {
        return daoHelper.findByMultiColumnAndInClauseWithPagination(ALL_COLUMNS, TABLE_NAME,
                List.of(RESOURCE_TYPE_COLUMN), List.of(resourceType),
                TARGET_NAME_COLUMN, targetNames);
    }

    /**
     * retrieves all the permissions where is_target_ant_pattern is true or 1.
     *
     * @return list of permissions which have the pattern
     * @throws SQLException throws if the query throws an error
     */
    public List<DbPermissionTarget> getAllWithPatternName() throws SQLException {
        // The flag is stored as a byte, so the query value goes through the same conversion used
        // when writing it.
        return daoHelper.findAllByProperty(IS_TARGET_ANT_PATTERN_COLUMN, DaoUtils.booleanAsByte(true));
    }

    public int update(DbPermissionTarget model) throws SQLException {
        // target_id is the only key. skip(1) removes the target id from the values so the
        // remaining eight line up with TABLE_COLUMNS_TO_UPDATE.
        return daoHelper.updateByProperties(List.of(TARGET_ID_COLUMN), Stream.of(model.getTargetId()),
                TABLE_COLUMNS_TO_UPDATE, getTargetValueList(model).skip(1));
    }

    /**
     * Nine values in TABLE_COLUMNS order. The boolean is written as a byte through the same
     * conversion getAllWithPatternName queries with.
     */
    private static Stream<Object> getTargetValueList(DbPermissionTarget target) {
        return Stream.of(target.getTargetId(),
                target.getPermId(),
                target.getResourceType(),
                target.getTargetName(),
                DaoUtils.booleanAsByte(target.isTargetAntPattern()),
                target.getIncludePatterns(),
                target.getExcludePatterns(),
                target.getIncludeAttributes(),
                target.getExcludeAttributes());
    }
}
