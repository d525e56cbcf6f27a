/*
 * Persists and queries legacy permissions in access_permissions. Simple lookups, inserts and
 * deletes delegate to a SqlDaoHelper set up in the constructor with getPermissionFromResultSet as
 * its row mapper. updatePermission and the first step of searchPermissionNamesByPattern run SQL
 * directly through jdbcHelper. Multi-key lookups flatten tuples of service id, resource type key
 * and display name into parameter lists whose order follows a column list. Resource types are
 * stored by their key string, so ResourceType arguments are converted with getKey before they
 * reach SQL.
 */
package org.jalrenor.access.server.db.dao;

import com.google.common.collect.ImmutableSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.db.entity.LegacyDbPermission;
import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.SqlDaoHelper;
import org.jalrenor.storage.util.querybuilder.QueryWriter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class LegacyAccessPermissionsDao {
    private static final String PERMISSIONS_TABLE = "access_permissions";
    private static final String PERM_ID_COLUMN = "perm_id";
    private static final String PERM_NAME_COLUMN = "perm_name";
    private static final String DISPLAY_NAME_COLUMN = "display_name";
    private static final String LOWER_DISPLAY_NAME_COLUMN = "lower_display_name";
    private static final String SERVICE_ID_COLUMN = "service_id";
    private static final String RESOURCE_TYPE_COLUMN = "resource_type";

    // Mirrors the columns of LegacyDbPermission
    private static final String ALL_COLUMNS = PERM_ID_COLUMN + ", " + PERM_NAME_COLUMN + ", " + DISPLAY_NAME_COLUMN +
            ", " + SERVICE_ID_COLUMN + ", " + RESOURCE_TYPE_COLUMN + ", created, modified, " + LOWER_DISPLAY_NAME_COLUMN;

    private static final String WHERE = " WHERE ";

    /**
     * Both fixed selects bind their values by position, so callers pass arguments in the order the
     * ? marks appear. Here that is service id then resource type key; in the query below it is
     * resource type then display name.
     */
    private static final String SELECT_BY_SERVICE_ID_AND_RESOURCE_TYPE = "SELECT " + ALL_COLUMNS + " FROM " + PERMISSIONS_TABLE +
            WHERE + SERVICE_ID_COLUMN + " = ? AND " + RESOURCE_TYPE_COLUMN + " = ?";

    private static final String SELECT_BY_RESOURCE_TYPE_AND_DISPLAY_NAME = "SELECT " + ALL_COLUMNS + " FROM " + PERMISSIONS_TABLE +
            WHERE + RESOURCE_TYPE_COLUMN + " = ? AND " + DISPLAY_NAME_COLUMN + " = ?";

    /**
     * Placeholders bind display name, service id, resource type and modified, then perm_id in the
     * WHERE. This is the same order in which updatePermission passes its arguments.
     */
    private static final String UPDATE_PERMISSION_SQL =
            "UPDATE " + PERMISSIONS_TABLE + " SET " +
                    DISPLAY_NAME_COLUMN + " = ?, " +
                    SERVICE_ID_COLUMN + " = ?, " +
                    RESOURCE_TYPE_COLUMN + " = ?, " +
                    "modified = ? " +
                    WHERE +
                    PERM_ID_COLUMN + " = ?";

    private final AccessJdbcHelper jdbcHelper;
    private final SqlDaoHelper<LegacyDbPermission> permissionsDaoHelper;
    /**
     * Built once in the constructor from the database type and used only by
     * searchPermissionNamesByPattern.
     */
    private final QueryWriter queryWriter;

    @Autowired
    public LegacyAccessPermissionsDao(AccessJdbcHelper accessJdbcHelper,
                                      DbProperties dbProperties,
                                      AccessInternalConfigurationService accessConfig) {
        this.jdbcHelper = accessJdbcHelper;
        this.permissionsDaoHelper = new SqlDaoHelper<>(
                accessJdbcHelper.getJdbcHelper(),
                dbProperties.getDbType(),
                PERMISSIONS_TABLE,
                (resultSet) -> getPermissionFromResultSet(resultSet),
                accessConfig.getConfiguration().getDb().getBatchSize());
        this.queryWriter = new QueryWriter(jdbcHelper.getDbType());
    }

    public int createPermissions(LegacyDbPermission... permissions) throws SQLException {
        // The eight values are streamed in the same order as the eight columns in the insert
        // string below, and the 8 passed to paginationCreate is that count. Adding a column means
        // changing all three.
        Function<LegacyDbPermission, Stream<Object>> valuesProvider = (permission) -> Stream.of(
                permission.getId(),
                permission.getName(),
                permission.getDisplayName(),
                permission.getServiceId(),
                permission.getResourceType(),
                permission.getCreated(),
                permission.getModified(),
                permission.getLowerDisplayName()
        );
        return permissionsDaoHelper.paginationCreate(PERMISSIONS_TABLE +
                " (" + PERM_ID_COLUMN + ", " +
                PERM_NAME_COLUMN + ", " +
                DISPLAY_NAME_COLUMN + ", " +
                SERVICE_ID_COLUMN + ", " +
                RESOURCE_TYPE_COLUMN + ", " +
                "created" + ", " +
                "modified" + ", " +
                LOWER_DISPLAY_NAME_COLUMN + ')', 8, valuesProvider, permissions);
    }

    /**
     * Update the permission's display_name, service_id, resource_type, modified time.
     * Other fields can't be updated
     */
    public int updatePermission(LegacyDbPermission permission) throws SQLException {
        return jdbcHelper.executeUpdate(UPDATE_PERMISSION_SQL,
                permission.getDisplayName(),
                permission.getServiceId(),
                permission.getResourceType(),
                permission.getModified(),
                permission.getId());
    }

    @Nonnull
    public Optional<LegacyDbPermission> findPermissionByName(@Nonnull String name) throws SQLException {
        return permissionsDaoHelper.findFirstByProperty(PERM_NAME_COLUMN, name);
    }

    /**
     * The values are matched against perm_name. Duplicates collapse in the ImmutableSet.
     */
    public List<LegacyDbPermission> findPermissionsByNames(Collection<String> names) throws SQLException {
        // The condition string ends at perm_name, so the deduplicated name set is matched against
        // that column. A null element in names makes ImmutableSet.copyOf throw.
        return permissionsDaoHelper.findByFieldWithPagination(ALL_COLUMNS, PERMISSIONS_TABLE +
                        WHERE + PERM_NAME_COLUMN,
                ImmutableSet.copyOf(names)
        );
    }

    public List<LegacyDbPermission> findPermissionsByLegacyDisplayName(String displayName) throws SQLException {
        return permissionsDaoHelper.findAllByProperty(DISPLAY_NAME_COLUMN, displayName);
    }

    public List<LegacyDbPermission> findPermissionsByIds(Collection<Long> ids) throws SQLException {
        return permissionsDaoHelper.findByFieldWithPagination(ALL_COLUMNS,
                PERMISSIONS_TABLE +
                        WHERE + PERM_ID_COLUMN,
                ImmutableSet.copyOf(ids)
        );
    }

    public List<LegacyDbPermission> findPermissionsByResourceTypeAndIds(String resourceType, Collection<Long> ids) throws SQLException {
        // Combines an equality on resource_type with a match of perm_id against ids. The
        // single-element lists pair each fixed column with its value by position.
        return permissionsDaoHelper.findByMultiColumnAndInClauseWithPagination(ALL_COLUMNS,
                PERMISSIONS_TABLE, List.of(RESOURCE_TYPE_COLUMN), List.of(resourceType), PERM_ID_COLUMN, ids);
    }

    @Nonnull
    public List<LegacyDbPermission> findAllPermissionsByServiceId(@Nonnull String serviceId) throws SQLException {
        return permissionsDaoHelper.findAllByProperty(SERVICE_ID_COLUMN, serviceId);
    }

    @Nonnull
    public List<LegacyDbPermission> findAllPermissionsByResourceType(@Nonnull ResourceType resourceType) throws SQLException {
        // The enum is stored by its key, so the lookup compares resource_type with
        // resourceType.getKey().
        return permissionsDaoHelper.findAllByProperty(RESOURCE_TYPE_COLUMN, resourceType.getKey());
    }

    @Nonnull
    public List<LegacyDbPermission> findAllPermissionsByServiceIdAndResourceType(@Nonnull String serviceId,
                                                                                 @Nonnull ResourceType resourceType) throws SQLException {
        return permissionsDaoHelper.findAllByQuery(SELECT_BY_SERVICE_ID_AND_RESOURCE_TYPE, serviceId, resourceType.getKey());
    }

    @Nonnull
    public List<LegacyDbPermission> findAllPermissionsByServiceIdsResourceTypesAndDisplayNames(List<Triple<String, ResourceType, String>> idResTypeAndDisplayNames) throws SQLException {
        // distinct removes repeated triples before flattening, and each triple contributes three
        // values in column order. For example, (s1, T, "A"), (s1, T, "A"), (s2, T, "B") flatten to
        // s1, key of T, A, s2, key of T, B. The list length thus stays a multiple of the three
        // columns.
        List<String> flatParams = idResTypeAndDisplayNames.stream()
                .distinct().flatMap((triple) -> Stream.of(triple.getLeft(), triple.getMiddle().getKey(), triple.getRight()))
                .toList();
        List<String> columns = List.of(SERVICE_ID_COLUMN, RESOURCE_TYPE_COLUMN, DISPLAY_NAME_COLUMN);

        return permissionsDaoHelper.findByMultiColumnQueryWithPagination(ALL_COLUMNS,
                PERMISSIONS_TABLE + WHERE, columns, flatParams);
    }

    @Nonnull
    public List<LegacyDbPermission> findAllPermissionsByResourceTypesAndDisplayNames(List<Pair<ResourceType, String>> resTypesAndDisplayNames) throws SQLException {
        // Same flattening with two columns: pairs (T, "A") and (U, "B") become key of T, A, key of
        // U, B.
        List<String> flatParams = resTypesAndDisplayNames.stream()
                .distinct().flatMap((pair) -> Stream.of(pair.getLeft().getKey(), pair.getRight()))
                .toList();
        List<String> columns = List.of(RESOURCE_TYPE_COLUMN, DISPLAY_NAME_COLUMN);

        return permissionsDaoHelper.findByMultiColumnQueryWithPagination(ALL_COLUMNS,
                PERMISSIONS_TABLE + WHERE, columns, flatParams);
    }

    @Nonnull
    public Optional<LegacyDbPermission> findPermissionByResourceTypeAndLegacyDisplayName(
            @Nonnull ResourceType resourceType, @Nonnull String displayName) throws SQLException {
        // Delegates to the String overload with the enum key, so both overloads run the same
        // query.
        return findPermissionByResourceTypeAndLegacyDisplayName(resourceType.getKey(), displayName);
    }

    @Nonnull
    public Optional<LegacyDbPermission> findPermissionByResourceTypeAndLegacyDisplayName(
            @Nonnull String resourceType, @Nonnull String displayName) throws SQLException {
        // Several rows can share a resource type and display name. findAny returns one of them,
        // and no match gives an empty Optional.
        return permissionsDaoHelper.findAllByQuery(SELECT_BY_RESOURCE_TYPE_AND_DISPLAY_NAME, resourceType, displayName)
                .stream()
                .findAny();
    }

    public List<LegacyDbPermission> getAllPermissions() throws SQLException {
        return permissionsDaoHelper.getAll();
    }

    public long deleteAllPermissions() throws SQLException {
        return permissionsDaoHelper.deleteAll();
    }

    public int deletePermissionById(long id) throws SQLException {
        return permissionsDaoHelper.deleteByProperty(PERM_ID_COLUMN, id);
    }

    private LegacyDbPermission getPermissionFromResultSet(ResultSet resultSet) throws SQLException {
        // getLong turns SQL NULL into 0, and the same holds for created and modified below.
        long id = resultSet.getLong(PERM_ID_COLUMN);
        String name = resultSet.getString(PERM_NAME_COLUMN);
        String displayName = resultSet.getString(DISPLAY_NAME_COLUMN);

        return LegacyDbPermission.builder()
                .id(id)
                .name(name)
                .displayName(displayName)
                .serviceId(resultSet.getString(SERVICE_ID_COLUMN))
                .resourceType(resultSet.getString(RESOURCE_TYPE_COLUMN))
                .created(resultSet.getLong("created"))
                .modified(resultSet.getLong("modified"))
                .lowerDisplayName(resultSet.getString(LOWER_DISPLAY_NAME_COLUMN))
                .build();
    }

    /**
     * Runs in two steps. First it fetches one page of distinct display names matching the pattern,
     * then every permission with those names, grouped by display name. cursor is the last display
     * name of the previous page, and an empty cursor means the first page.
     */
    public Map<String, Set<LegacyDbPermission>> searchPermissionNamesByPattern(String pattern, String cursor, long limit, boolean desc) throws SQLException {
        List<String> displayNames = new ArrayList<>();
        // Service-type permissions are excluded, and the pattern is matched against
        // lower_display_name. The cursor is compared with display_name, the column the page is
        // ordered by. With desc the comparison is <, otherwise >, so the page resumes strictly
        // past the previous page's last name: ascending with cursor "Beta" returns only names
        // greater than "Beta". cursor must not be null, since isEmpty is called on it.
        String where = RESOURCE_TYPE_COLUMN + " != '" + ResourceType.SERVICE.getKey() + "' AND " + LOWER_DISPLAY_NAME_COLUMN + " LIKE ? ";
        where += cursor.isEmpty() ? "" : ("AND " + DISPLAY_NAME_COLUMN + " " + (desc ? "<" : ">") + " ?");
        // A limit of 0 or less becomes Long.MAX_VALUE, so all matching names come back in one
        // page.
        String query = queryWriter.select(DISPLAY_NAME_COLUMN).distinct().from(PERMISSIONS_TABLE)
                .limit(limit > 0 ? limit : Long.MAX_VALUE).where(where).orderBy(desc ? (DISPLAY_NAME_COLUMN + " DESC") : DISPLAY_NAME_COLUMN).build();
        // Parameter order matches the placeholders: pattern first, then cursor. Example: pattern
        // "Dev" binds "%dev%".
        Object[] params = cursor.isEmpty() ? new String[]{"%" + pattern.toLowerCase() + "%"} :
                new String[]{"%" + pattern.toLowerCase() + "%", cursor};
        try (ResultSet resultSet = jdbcHelper.executeSelect(query, params)) {
            while (resultSet.next()) {
                displayNames.add(resultSet.getString(DISPLAY_NAME_COLUMN));
            }
        }
        // The second step matches the collected names exactly against display_name. groupingBy
        // builds a HashMap, so the map's key order does not follow the page order, and callers
        // that need sorted names must sort them.
        return permissionsDaoHelper.findByFieldWithPagination(ALL_COLUMNS, PERMISSIONS_TABLE +
                        WHERE + DISPLAY_NAME_COLUMN,
                ImmutableSet.copyOf(displayNames)
        ).stream().collect(Collectors.groupingBy(LegacyDbPermission::getDisplayName, Collectors.toSet()));
    }
}
