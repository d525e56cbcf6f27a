package org.jalrenor.access.server.db.dao;

import com.google.common.collect.ImmutableSet;

import jakarta.annotation.Nonnull;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.jalrenor.access.server.db.entity.DbPermissionNameMapper;
import org.jalrenor.storage.SqlDaoHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * DAO for access_permission_names_mapper. Each row links a v2 permission name and v2 resource type
 * to a v1 name identifier.
 */
@Repository
public class AccessPermissionsMapperDao {

    private static final String PERMISSIONS_MAPPER_TABLE = "access_permission_names_mapper";
    private static final String PERM_NAME_V2_COLUMN = "name_v2";
    private static final String PERM_NAME_IDENTIFIER_V1_COLUMN = "name_identifier_v1";
    private static final String PERM_RESOURCE_TYPE_V2_COLUMN = "resource_type_v2";

    /**
     * Select list for the paginated finders. The row mapper reads by column name, so order here is
     * free.
     */
    private static final String ALL_COLUMNS = PERM_NAME_V2_COLUMN + ", " + PERM_RESOURCE_TYPE_V2_COLUMN + ", " +
            PERM_NAME_IDENTIFIER_V1_COLUMN;

    /**
     * The column order here must match valuesProvider in createPermissionMapper: name_v2,
     * resource_type_v2, name_identifier_v1.
     */
    private static final String INSERT_PERMISSION_MAPPER_SQL = PERMISSIONS_MAPPER_TABLE + " (" +
            PERM_NAME_V2_COLUMN + ", " +
            PERM_RESOURCE_TYPE_V2_COLUMN + ", " +
            PERM_NAME_IDENTIFIER_V1_COLUMN + ")";

    /**
     * Derived from the column list so the per-row parameter count stays at 3. Adding a column to
     * the insert means adding it here and to valuesProvider as well.
     */
    private static final int NUMBER_OF_COLUMNS = List.of(PERM_NAME_V2_COLUMN,
            PERM_RESOURCE_TYPE_V2_COLUMN, PERM_NAME_IDENTIFIER_V1_COLUMN).size();

    /**
     * The surrounding spaces are needed because the clause is joined directly between the table
     * name and a column name.
     */
    private static final String WHERE = " WHERE ";

    private final SqlDaoHelper<DbPermissionNameMapper> sqlDaoHelper;

    /**
     * Constructor for AccessPermissionsMapperDao with a specified SqlDaoHelperFactory.
     *
     * @param sqlDaoHelperFactory an instance of @{@link SqlDaoHelperFactory}
     */
    @Autowired
    public AccessPermissionsMapperDao(SqlDaoHelperFactory sqlDaoHelperFactory) {
        this.sqlDaoHelper = sqlDaoHelperFactory.createSqlDaoHelper(PERMISSIONS_MAPPER_TABLE,
                this::getPermissionMapperResultSet);
    }

    /**
     * Maps a ResultSet row to a DbPermissionNameMapper object.
     *
     * @param resultSet The ResultSet to map.
     * @return A DbPermissionNameMapper object.
     * @throws SQLException if an SQL error occurs.
     */
    private DbPermissionNameMapper getPermissionMapperResultSet(ResultSet resultSet) throws SQLException {
        String nameV2 = resultSet.getString(PERM_NAME_V2_COLUMN);
        String resourceType = resultSet.getString(PERM_RESOURCE_TYPE_V2_COLUMN);
        String nameIdentifierV1 = resultSet.getString(PERM_NAME_IDENTIFIER_V1_COLUMN);
        return DbPermissionNameMapper.builder()
                .nameV2(nameV2)
                .resourceTypeV2(resourceType)
                .nameIdentifierV1(nameIdentifierV1)
                .build();
    }

    /**
     * Creates new permission mappers in the database.
     *
     * @param permissionMappers Variable arguments of DbPermissionNameMapper objects to be persisted.
     * @return The number of rows inserted.
     * @throws SQLException if an SQL error occurs.
     */
    public int createPermissionMapper(DbPermissionNameMapper... permissionMappers) throws SQLException {
        // Must yield exactly NUMBER_OF_COLUMNS values, in the column order of
        // INSERT_PERMISSION_MAPPER_SQL.
        Function<DbPermissionNameMapper, Stream<Object>>
                valuesProvider = mapper -> Stream.of(
                mapper.getNameV2(),
                mapper.getResourceTypeV2(),
                mapper.getNameIdentifierV1());
        return sqlDaoHelper.paginationCreate(INSERT_PERMISSION_MAPPER_SQL, NUMBER_OF_COLUMNS, valuesProvider,
                permissionMappers);
    }

    /**
     * Finds a permission mapper by nameV2 and resourceTypeV2.
     *
     * @param nameV2       The nameV2 of the permission.
     * @param resourceType The resourceTypeV2 of the permission.
     * @return An Optional containing the DbPermissionNameMapper if found, otherwise empty.
     * @throws SQLException if an SQL error occurs.
     */
    @Nonnull
    public Optional<DbPermissionNameMapper> findByNameV2AndResourceType(@Nonnull String nameV2,
                                                                        @Nonnull String resourceType)
            throws SQLException {
        // The column names and the values pair up by position: name_v2 with nameV2 and
        // resource_type_v2 with resourceType.
        return sqlDaoHelper.findFirstByProperties(List.of(PERM_NAME_V2_COLUMN, PERM_RESOURCE_TYPE_V2_COLUMN),
                nameV2, resourceType);
    }

    /**
     * Finds permission mappers by nameV2 and a collection of resourceTypeV2.
     *
     * @param nameV2        The nameV2 of the permission.
     * @param resourceTypes A collection of resourceTypeV2.
     * @return A list of DbPermissionNameMapper objects.
     * @throws SQLException if an SQL error occurs.
     */
    @Nonnull
    public List<DbPermissionNameMapper> findByNameV2AndResourceTypes(@Nonnull String nameV2,
                                                                     @Nonnull Collection<String> resourceTypes)
            throws SQLException {
        // name_v2 is matched by equality on every page, while resourceTypes fill the paged IN
        // clause on resource_type_v2.
        return sqlDaoHelper.findByMultiColumnAndInClauseWithPagination(ALL_COLUMNS,
                PERMISSIONS_MAPPER_TABLE,
                List.of(PERM_NAME_V2_COLUMN),
                List.of(nameV2),
                PERM_RESOURCE_TYPE_V2_COLUMN,
                resourceTypes);
    }

    /**
     * Finds permission mappers by a collection of nameV2 values.
     *
     * @param namesV2 A collection of nameV2 values.
     * @return A list of DbPermissionNameMapper objects.
     * @throws SQLException if an SQL error occurs.
     */
    @Nonnull
    public List<DbPermissionNameMapper> findByNamesV2(@Nonnull Collection<String> namesV2) throws SQLException {
        // An empty input returns an immutable empty list without querying.
        if (namesV2.isEmpty()) {
            return List.of();
        }
        // ImmutableSet.copyOf removes duplicate names before paging, and a null element throws
        // NullPointerException.
        return sqlDaoHelper.findByFieldWithPagination(ALL_COLUMNS,
                PERMISSIONS_MAPPER_TABLE + WHERE + PERM_NAME_V2_COLUMN,
                ImmutableSet.copyOf(namesV2));
    }

    /**
     * Finds a permission mapper by nameIdentifierV1.
     *
     * @param nameIdentifierV1 The nameIdentifierV1.
     * @return An Optional containing the DbPermissionNameMapper if found, otherwise empty.
     * @throws SQLException if an SQL error occurs.
     */
    @Nonnull
    public Optional<DbPermissionNameMapper> findByNameIdentifierV1(@Nonnull String nameIdentifierV1) throws SQLException {
        return sqlDaoHelper.findFirstByProperty(PERM_NAME_IDENTIFIER_V1_COLUMN, nameIdentifierV1);
    }

    /**
     * Finds permission mappers by a collection of nameIdentifierV1 values.
     *
     * @param identifiers A collection of nameIdentifierV1 values.
     * @return A list of DbPermissionNameMapper objects.
     * @throws SQLException if an SQL error occurs.
     */
    @Nonnull
    public List<DbPermissionNameMapper> findByNameIdentifiersV1(@Nonnull Collection<String> identifiers)
            throws SQLException {
        // Duplicate identifiers are removed before paging, and a null identifier throws.
        return sqlDaoHelper.findByFieldWithPagination(ALL_COLUMNS,
                PERMISSIONS_MAPPER_TABLE + WHERE + PERM_NAME_IDENTIFIER_V1_COLUMN,
                ImmutableSet.copyOf(identifiers));
    }

    /**
     * Deletes permission mappers by nameV2 and a collection of resourceTypeV2.
     *
     * @param nameV2        The nameV2 of the permission.
     * @param resourceTypes A collection of resourceTypeV2.
     * @return The number of rows deleted.
     * @throws SQLException if an SQL error occurs.
     */
    public int deletePermissionMappersByNameV2AndResourceTypes(@Nonnull String nameV2,
                                                               @Nonnull Collection<String> resourceTypes)
            throws SQLException {
        // The prefix holds one placeholder, for name_v2. For every page, the decorator fills it
        // with nameV2 ahead of that page's resource types. The trailing space lets the helper
        // append the condition on resource_type_v2, as in "... WHERE name_v2 = ? AND
        // resource_type_v2 ".
        UnaryOperator<Object[]> paramsDecorator = PermissionDaoUtil.buildDecorator(nameV2);
        return sqlDaoHelper.paginationDelete(PERMISSIONS_MAPPER_TABLE + WHERE +
                        PERM_NAME_V2_COLUMN + " = ? AND " +
                        PERM_RESOURCE_TYPE_V2_COLUMN + " ", 1, Stream::of, paramsDecorator,
                resourceTypes.toArray());
    }

    /**
     * Deletes a permission mapper by nameIdentifierV1.
     *
     * @param nameIdentifierV1 The nameIdentifierV1.
     * @return The number of rows deleted.
     * @throws SQLException if an SQL error occurs.
     */
    public int deletePermissionMapperByIdentifierV1(@Nonnull String nameIdentifierV1) throws SQLException {
        return sqlDaoHelper.deleteByProperty(PERM_NAME_IDENTIFIER_V1_COLUMN, nameIdentifierV1);
    }

    /**
     * Deletes permission mappers by a list of nameIdentifierV1 values.
     *
     * @param nameIdentifiersV1 A list of nameIdentifierV1 values.
     * @return The number of rows deleted.
     * @throws SQLException if an SQL error occurs.
     */
    public int deletePermissionMapperByIdentifierV1(@Nonnull List<String> nameIdentifiersV1) throws SQLException {
        // An empty list returns 0 without reaching the helper.
        if (nameIdentifiersV1.isEmpty()) {
            return 0;
        }
        // This overload is chosen for a List argument, while a single String goes to the
        // by-property delete above. There are no fixed parameters, and the identifiers are bound
        // unchanged, one per placeholder.
        return sqlDaoHelper.paginationDelete(PERM_NAME_IDENTIFIER_V1_COLUMN, List.of(), Function.identity(),
                nameIdentifiersV1.toArray());
    }

    /**
     * Deletes permission mappers by a collection of nameV2 values.
     *
     * @param v2Names A collection of nameV2 values.
     * @return The number of rows deleted.
     * @throws SQLException if an SQL error occurs.
     */
    public int deletePermissionMappersByNamesV2(@Nonnull Collection<String> v2Names) throws SQLException {
        return sqlDaoHelper.paginationDelete(PERM_NAME_V2_COLUMN, List.of(), Function.identity(), v2Names.toArray());
    }

    /**
     * Deletes all permission mappers from the database.
     *
     * @return The number of rows deleted.
     * @throws SQLException if an SQL error occurs.
     */
    public long deleteAll() throws SQLException {
        return sqlDaoHelper.deleteAll();
    }

    /**
     * Finds all permission mappers in the database.
     *
     * @return A list of all DbPermissionNameMapper objects.
     * @throws SQLException if an SQL error occurs.
     */
    @Nonnull
    public List<DbPermissionNameMapper> findAll() throws SQLException {
        return sqlDaoHelper.getAll();
    }
}
