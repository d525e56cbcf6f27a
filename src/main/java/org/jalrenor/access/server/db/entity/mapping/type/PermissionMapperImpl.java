/*
 * Implements the permission conversions by hand. permissionToDbPermission and
 * permissionToDbPermissionCustomData each produce one of the two rows a permission is written as,
 * and both are keyed by a caller-supplied id. dbPermissionToPermission rebuilds the model from the
 * main row, the custom-data row and the action rows, any of which may be null. Custom data passes
 * through BaseMapper.byteArrayMap in both directions, and actions go through the inherited
 * actionsMapper. Every object produced goes through BaseMapper.validate.
 */
package org.jalrenor.access.server.db.entity.mapping.type;

import java.util.Set;

import org.jalrenor.access.server.db.entity.DbPermission;
import org.jalrenor.access.server.db.entity.DbPermissionAction;
import org.jalrenor.access.server.db.entity.DbPermissionCustomData;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.model.PermissionImpl;
import org.jalrenor.access.server.service.mapper.BaseMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PermissionMapperImpl extends PermissionMapper {

    @Autowired
    private BaseMapper baseMapper;


    @Override
    public DbPermission permissionToDbPermission(Permission source, long permissionId) {
        if (source == null) {
            return null;
        }

        DbPermission dbPermission = new DbPermission();

        if (source != null) {
            dbPermission.setName(source.getName());
            dbPermission.setDisplayName(source.getDisplayName());
            dbPermission.setServiceId(baseMapper.serviceIdMap(source.getServiceId()));
            dbPermission.setResourceType(source.getResourceType());
            dbPermission.setCreated(source.getCreated());
            dbPermission.setModified(source.getModified());
        }
        // The id is the argument, not anything read from source. The main row and custom-data row
        // match only if the caller passes the same id to both methods.
        dbPermission.setId(permissionId);

        baseMapper.validate(dbPermission);
        return dbPermission;
    }

    @Override
    public PermissionImpl dbPermissionToPermission(DbPermission dbPermission, DbPermissionCustomData dbPermissionCustomData, Set<DbPermissionAction> actions) {
        // Null is returned only when all three inputs are null. If any one is present, the result
        // is a PermissionImpl whose other fields stay unset.
        if (dbPermission == null && dbPermissionCustomData == null && actions == null) {
            return null;
        }

        PermissionImpl permissionImpl = new PermissionImpl();

        if (dbPermission != null) {
            permissionImpl.setName(dbPermission.getName());
            permissionImpl.setDisplayName(dbPermission.getDisplayName());
            permissionImpl.setResourceType(dbPermission.getResourceType());
            permissionImpl.setServiceId(baseMapper.serviceIdMap(dbPermission.getServiceId()));
            permissionImpl.setCreated(dbPermission.getCreated());
            permissionImpl.setModified(dbPermission.getModified());
        }
        // A missing custom-data row leaves the model's custom data unset rather than empty.
        if (dbPermissionCustomData != null) {
            permissionImpl.setCustomData(baseMapper.byteArrayMap(dbPermissionCustomData.getCustomData()));
        }
        // Uses the inherited helper, so actions go through the injected PermissionActionsMapper.
        if (actions != null) {
            permissionImpl.setActions(dbPermissionActionsToActions(actions));
        }

        baseMapper.validate(permissionImpl);
        return permissionImpl;
    }

    @Override
    public DbPermissionCustomData permissionToDbPermissionCustomData(Permission source, long permissionId) {
        if (source == null) {
            return null;
        }

        DbPermissionCustomData dbPermissionCustomData = new DbPermissionCustomData();

        if (source != null) {
            // Custom data is stored through byteArrayMap, the same BaseMapper method that
            // dbPermissionToPermission uses to read it back.
            dbPermissionCustomData.setCustomData(baseMapper.byteArrayMap(source.getCustomData()));
        }
        // As in permissionToDbPermission, the row's id is the caller's permissionId.
        dbPermissionCustomData.setId(permissionId);

        baseMapper.validate(dbPermissionCustomData);
        return dbPermissionCustomData;
    }
}
