/*
 * Stores one block of binary custom data per permission id, using an AccessDaoHelper bound to the
 * custom-data table. Entries are read singly or in batches of permission ids through the helper's
 * chunked select. Updates delete by permission id and then insert again, and entries with null
 * data are never written.
 */
package org.jalrenor.access.server.db.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jalrenor.access.server.db.entity.DbPermissionCustomData;
import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PermissionsCustomDataDao {
    private static final String PERMISSION_CUSTOM_DATA_TABLE = "access_permissions_custom_data";

    private final AccessDaoHelper<DbPermissionCustomData> customDataDaoHelper;

    @Autowired
    public PermissionsCustomDataDao(AccessJdbcHelper jdbcHelper) {
        this.customDataDaoHelper =
                new AccessDaoHelper<>(jdbcHelper, PERMISSION_CUSTOM_DATA_TABLE, this::getCustomDataFromResultSet);
    }

    public Optional<DbPermissionCustomData> findForPermissionId(long permId) throws SQLException {
        return customDataDaoHelper.findFirstByProperty("perm_id", permId);
    }

    public Map<Long, DbPermissionCustomData> getEntries(List<Long> permissionIds) throws SQLException {
        List<DbPermissionCustomData> list = customDataDaoHelper.findByQueryWithPagination(
                "*",
                PERMISSION_CUSTOM_DATA_TABLE + " WHERE perm_id ",
                permissionIds);
        // Keyed by perm_id through getId; Collectors.toMap throws IllegalStateException if two
        // returned rows share a perm_id.
        return list.stream().collect(Collectors.toMap(DbPermissionCustomData::getId, Function.identity()));
    }


    public int deleteByPermId(long permId) throws SQLException {
        return customDataDaoHelper.deleteByProperty("perm_id", permId);
    }

    private DbPermissionCustomData getCustomDataFromResultSet(ResultSet resultSet) throws SQLException {
        return DbPermissionCustomData.builder()
                .id(resultSet.getLong("perm_id"))
                .customData(resultSet.getBytes("data"))
                .build();
    }

    public int updateCustomData(DbPermissionCustomData permission) throws SQLException {
        // An entry with null data removes the stored row and then inserts nothing, so the method
        // returns 0 for it.
        deleteByPermId(permission.getId());
        return createCustomData(permission);
    }

    public int createCustomData(DbPermissionCustomData... permissions) throws SQLException {
        // Entries without data are dropped before the insert, and an all-null input reaches the
        // helper as an empty array, which returns 0 with no statement.
        DbPermissionCustomData[] withoutNulls = Stream.of(permissions).filter(p -> p.getCustomData() != null)
                .toArray(DbPermissionCustomData[]::new);
        return customDataDaoHelper.paginationCreate(PERMISSION_CUSTOM_DATA_TABLE +
                        " (perm_id, data) ",
                2,
                permission -> Stream.of(permission.getId(), permission.getCustomData()), null, withoutNulls);
    }

    public long deleteAll() throws SQLException {
        return customDataDaoHelper.deleteAll();
    }
}
