/*
 * Stores and looks up links between a legacy permission id and a V2 permission name in
 * access_permissions_v2_ref. Every method hands its work to one SqlDaoHelper, built in the
 * constructor with the table name, the configured batch size and a row mapper. Inserts, lookups
 * and deletes therefore all go through the same helper. Each row read back is turned into a
 * DbPermissionV2Reference by getPermissionV2FromResultSet.
 */
package org.jalrenor.access.server.db.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.jalrenor.access.server.db.entity.DbPermissionV2Reference;
import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.SqlDaoHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class AccessPermissionsV2RefDao {
    private static final String PERMISSIONS_V2_REF_TABLE = "access_permissions_v2_ref";
    private static final String PERM_V2_NAME_COLUMN = "v2_name";
    private static final String PERM_LEGACY_ID_COLUMN = "v1_id";
    /**
     * Only the table name and column list are built here. The column order, v1_id then v2_name,
     * must match the order in which createPermissionV2Refs streams each reference's values.
     */
    private static final String INSERT_PERMISSION_V2_REF_SQL = PERMISSIONS_V2_REF_TABLE +
            " (" +
            PERM_LEGACY_ID_COLUMN + "," +
            PERM_V2_NAME_COLUMN +
            ')';

    private final SqlDaoHelper<DbPermissionV2Reference> permissionV2RefSqlDaoHelper;

    @Autowired
    public AccessPermissionsV2RefDao(AccessJdbcHelper jdbcHelper,
                                     DbProperties dbProperties,
                                     AccessInternalConfigurationService accessConfig) {
        this.permissionV2RefSqlDaoHelper = new SqlDaoHelper<>(
                jdbcHelper.getJdbcHelper(),
                dbProperties.getDbType(),
                PERMISSIONS_V2_REF_TABLE,
                (resultSet) -> getPermissionV2FromResultSet(resultSet),
                accessConfig.getConfiguration().getDb().getBatchSize());
    }

    public int createPermissionV2Refs(DbPermissionV2Reference... permV2Refs) throws SQLException {
        Function<DbPermissionV2Reference, Stream<Object>> valuesProvider = (permission) -> Stream.of(
                permission.getV1Id(),
                permission.getV2Name()
        );
        // The 2 is the number of values per row. It equals the two columns named in
        // INSERT_PERMISSION_V2_REF_SQL and the two items the provider streams, so all three must
        // change together.
        return permissionV2RefSqlDaoHelper.paginationCreate(INSERT_PERMISSION_V2_REF_SQL, 2, valuesProvider, permV2Refs);
    }

    @Nonnull
    public List<DbPermissionV2Reference> findAllPermissionsIdsByPermName(@Nonnull String v2PermName) throws SQLException {
        // One V2 name can be linked to several legacy ids, so this returns a list. The lookup by
        // legacy id uses findFirstByProperty and yields at most one row.
        return permissionV2RefSqlDaoHelper.findAllByProperty(PERM_V2_NAME_COLUMN, v2PermName);
    }

    public int deletePermissionsV2RefByPermName(@Nonnull String v2PermName) throws SQLException {
        return permissionV2RefSqlDaoHelper.deleteByProperty(PERM_V2_NAME_COLUMN, v2PermName);
    }

    public int deletePermissionsV2RefByLegacyId(@Nonnull Long legacyPermId) throws SQLException {
        return permissionV2RefSqlDaoHelper.deleteByProperty(PERM_LEGACY_ID_COLUMN, legacyPermId);
    }

    public Optional<DbPermissionV2Reference> findPermissionsV2RefByLegacyId(@Nonnull Long legacyPermId) throws SQLException {
        return permissionV2RefSqlDaoHelper.findFirstByProperty(PERM_LEGACY_ID_COLUMN, legacyPermId);
    }

    public long deleteAllPermissionRefs() throws SQLException {
        return permissionV2RefSqlDaoHelper.deleteAll();
    }

    private DbPermissionV2Reference getPermissionV2FromResultSet(ResultSet resultSet) throws SQLException {
        String permissionRefName = resultSet.getString(PERM_V2_NAME_COLUMN);
        // ResultSet.getLong returns 0 for SQL NULL, so a missing v1_id comes back as 0 rather than
        // null.
        long permId = resultSet.getLong(PERM_LEGACY_ID_COLUMN);

        return DbPermissionV2Reference.builder()
                .v1Id(permId)
                .v2Name(permissionRefName)
                .build();
    }
}
