/*
 * Converts a permission between its API model and its database row. permissionToDbPermission
 * copies the shared fields, sets the caller-supplied id and derives lowerName and permissionType
 * through toPermissionNameToLower and toPermissionType. dbPermissionToPermission copies the fields
 * back and builds the resources map through dbTargetsAndActionsToResources, using the row's id
 * together with the action and target mappers, their rows and the id-to-name maps of involved
 * users and groups.
 */
package org.jalrenor.access.server.service.db.mappers;

import java.util.List;
import java.util.Map;

import org.jalrenor.access.server.db.entity.DbPermissionAction;
import org.jalrenor.access.server.db.entity.DbPermissionTarget;
import org.jalrenor.access.server.db.entity.DbPermissionV2;
import org.jalrenor.access.server.model.v2.permission.Permission;
import org.springframework.stereotype.Component;

/**
 * Maps Permissions to db entity and vice versa
 */
@Component
public class PermissionMapperImpl implements PermissionMapper {

    /**
     * A null permission gives null. Otherwise the result always carries the given id and not any
     * id on the model, so the caller chooses the row identity, for example a newly generated one
     * or an existing one.
     */
    @Override
    public DbPermissionV2 permissionToDbPermission(Permission permission, long id) {
        if (permission == null) {
            return null;
        }

        DbPermissionV2.DbPermissionV2Builder dbPermissionV2 = DbPermissionV2.builder();

        if (permission != null) {
            dbPermissionV2.name(permission.getName());
            dbPermissionV2.created(permission.getCreated());
            dbPermissionV2.modified(permission.getModified());
            dbPermissionV2.createdBy(permission.getCreatedBy());
            dbPermissionV2.modifiedBy(permission.getModifiedBy());
            dbPermissionV2.realm(permission.getRealm());
            dbPermissionV2.description(permission.getDescription());
        }

        // lowerName and permissionType are not copied from the model; both are computed from the
        // whole permission by the helper methods.
        dbPermissionV2.id(id);
        dbPermissionV2.lowerName(toPermissionNameToLower(permission));
        dbPermissionV2.permissionType(toPermissionType(permission));

        return dbPermissionV2.build();
    }

    /**
     * Returns null only when every argument is null. The permission type is copied from the row
     * here, unlike the write direction, which recomputes it.
     */
    @Override
    public Permission dbPermissionToPermission(DbPermissionV2 permission, PermissionActionMapper actionsMapper,
            PermissionTargetMapper targetsMapper, List<DbPermissionAction> actions, List<DbPermissionTarget> targets,
            Map<Long, String> involvedUsersMap, Map<Long, String> involvedGroupsMap) {
        if (permission == null && actionsMapper == null && targetsMapper == null && actions == null && targets == null
                && involvedUsersMap == null && involvedGroupsMap == null) {
            return null;
        }

        Permission.PermissionBuilder permissionBuilder = Permission.builder();

        if (permission != null) {
            permissionBuilder.name(permission.getName());
            permissionBuilder.created(permission.getCreated());
            permissionBuilder.modified(permission.getModified());
            permissionBuilder.createdBy(permission.getCreatedBy());
            permissionBuilder.modifiedBy(permission.getModifiedBy());
            permissionBuilder.description(permission.getDescription());
            permissionBuilder.realm(permission.getRealm());
            permissionBuilder.permissionType(permission.getPermissionType());
        }

        // Resources are rebuilt from the row's id and the separate action and target rows, so the
        // permission row alone is not enough to produce a complete model.
        permissionBuilder.resources(dbTargetsAndActionsToResources(permission.getId(), actionsMapper, targetsMapper,
                actions, targets, involvedUsersMap, involvedGroupsMap));

        return permissionBuilder.build();
    }
}
