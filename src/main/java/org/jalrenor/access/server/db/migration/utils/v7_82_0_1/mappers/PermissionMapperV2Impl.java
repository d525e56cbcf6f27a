/*
 * Spring bean that builds the DB permission row by copying name, created and modified from the
 * permission, setting the given permId and deriving lowerName. All other fields keep the builder's
 * defaults.
 */
package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.mappers;

import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.DbPermissionV2;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.Permission;
import org.springframework.stereotype.Component;

@Component
public class PermissionMapperV2Impl extends PermissionMapperV2 {

    @Override
    public DbPermissionV2 permissionV2ToDbPermissionV2(Permission permission, long permId) {
        // A null permission gives null rather than an empty row.
        if (permission == null) {
            return null;
        }

        DbPermissionV2.DbPermissionV2Builder dbPermissionV2 = DbPermissionV2.builder();
        if (permission != null) {
            dbPermissionV2.name(permission.getName());
            dbPermissionV2.created(permission.getCreated());
            dbPermissionV2.modified(permission.getModified());
        }
        dbPermissionV2.permId(permId);
        // For example, the name "Build-Deployers" gives "build-deployers"; a null name throws
        // NullPointerException here.
        dbPermissionV2.lowerName(permission.getName().toLowerCase());

        return dbPermissionV2.build();
    }
}
