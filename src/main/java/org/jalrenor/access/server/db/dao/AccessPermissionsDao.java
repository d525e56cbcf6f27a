/*
 * Stores and queries permission rows in one table. Batch inserts go through AccessDaoHelper's
 * chunked create. Lookups by name and service go through the helper's finders, which read rows
 * with getPermissionFromResultSet. The single-row update uses its own fixed SQL through the JDBC
 * helper directly.
 */
package org.jalrenor.access.server.db.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.jalrenor.access.server.db.entity.DbPermission;
import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class AccessPermissionsDao {
    private static final String PERMISSIONS_TABLE = "access_permissions";

    /**
     * Kept only for updatePermission; every other method goes through permissionsDaoHelper.
     */
    private final AccessJdbcHelper jdbcHelper;
    private final AccessDaoHelper<DbPermission> permissionsDaoHelper;

    @Autowired
    public AccessPermissionsDao(AccessJdbcHelper jdbcHelper) {
        this.jdbcHelper = jdbcHelper;
        this.permissionsDaoHelper = new AccessDaoHelper<>(jdbcHelper, PERMISSIONS_TABLE, this::getPermissionFromResultSet);
    }

    public int createPermissions(DbPermission... permissions) throws SQLException {
        // The seven values per permission follow the column order exactly, so 100 permissions in
        // one chunk bind 700 parameters.
        return permissionsDaoHelper.paginationCreate(PERMISSIONS_TABLE +
                        " (perm_id, perm_name, display_name, service_id, resource_type, created, modified)",
                7,
                permission -> Stream.of(permission.getId(),
                        permission.getName(),
                        permission.getDisplayName(),
                        permission.getServiceId(),
                        permission.getResourceType(),
                        permission.getCreated(),
                        permission.getModified()), null,
                permissions);

    }

    /**
     * perm_name and created are not in the SET list, so an update keeps the name and creation
     * time; perm_id is only matched.
     */
    private static final String UPDATE_PERMISSION_SQL = "UPDATE " + PERMISSIONS_TABLE +
            " SET display_name = ?, service_id = ?, resource_type = ?, modified = ? " +
            " WHERE perm_id = ?";

    public int updatePermission(DbPermission permission) throws SQLException {
        // Arguments follow the placeholder order: four SET values, then the id for the WHERE
        // clause.
        return jdbcHelper.executeUpdate(UPDATE_PERMISSION_SQL, permission.getDisplayName(),
                permission.getServiceId(), permission.getResourceType(), permission.getModified(), permission.getId());
    }

    @Nonnull
    public Optional<DbPermission> findPermissionByName(@Nonnull String name) throws SQLException {
        // If several rows share a name, only the first row the database returns is used.
        return permissionsDaoHelper.findFirstByProperty("perm_name", name);
    }

    @Nonnull
    public List<DbPermission> findAllPermissionsByServiceId(@Nonnull String serviceId) throws SQLException {
        return permissionsDaoHelper.findAllByProperty("service_id", serviceId);
    }

    @Nonnull
    public List<DbPermission> findAllPermissionsByServiceIdAndResourceType(@Nonnull String serviceId,
                                                                           @Nonnull String resourceType) throws SQLException {
        String query = "SELECT * FROM " + PERMISSIONS_TABLE + " WHERE service_id = ? AND resource_type = ?";
        return permissionsDaoHelper.findAllByQuery(query, serviceId, resourceType);
    }

    public List<DbPermission> getAllPermissions() throws SQLException {
        return permissionsDaoHelper.getAll();
    }

    public long deleteAllPermissions() throws SQLException {
        // The helper's int row count is widened to long.
        return permissionsDaoHelper.deleteAll();
    }

    public int deletePermissionById(long id) throws SQLException {
        return permissionsDaoHelper.deleteByProperty("perm_id", id);
    }

    public Optional<Long> findPermissionIdByName(String name) throws SQLException {
        // Runs the same SELECT * as the other finders but reads only perm_id, so no full
        // DbPermission is built.
        return permissionsDaoHelper.findFirstValueByProperty(rs -> rs.getLong("perm_id"), "perm_name", name);
    }

    private DbPermission getPermissionFromResultSet(ResultSet resultSet) throws SQLException {
        long id = resultSet.getLong("perm_id");
        String name = resultSet.getString("perm_name");
        String displayName = resultSet.getString("display_name");

        return new DbPermission(id, name, displayName,
                resultSet.getString("service_id"),
                resultSet.getString("resource_type"),
                resultSet.getLong("created"),
                resultSet.getLong("modified"));

    }
}
