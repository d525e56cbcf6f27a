/*
 * Hand-written mapper implementation that fills a LegacyPermission builder from the three inputs.
 * It returns null only when all three inputs are null.
 */
package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.mappers;

import java.util.Collection;

import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyDbPermission;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyDbPermissionAction;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyDbPermissionCustomData;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyPermission;
import org.springframework.stereotype.Component;

@Component
public class LegacyPermissionMigrationMapperImpl extends LegacyPermissionMigrationMapper {

    @Override
    public LegacyPermission dbPermissionToPermission(
            LegacyDbPermission permission,
            LegacyDbPermissionCustomData customData,
            Collection<LegacyDbPermissionAction> actions) {
        // If any one input is present a permission is built, and fields from absent inputs stay
        // unset.
        if (permission == null && customData == null && actions == null) {
            return null;
        }

        LegacyPermission.Builder legacyPermission = LegacyPermission.builder();

        // Name, display name, resource type, service ID and timestamps come only from the
        // permission row.
        if (permission != null) {
            legacyPermission.name(permission.getName());
            legacyPermission.displayName(permission.getDisplayName());
            legacyPermission.resourceType(permission.getResourceType());
            legacyPermission.serviceId(permission.getServiceId());
            legacyPermission.created(permission.getCreated());
            legacyPermission.modified(permission.getModified());
        }
        // Actions and custom data are set even when the permission row is null; null actions give
        // an empty set through the actions mapper.
        legacyPermission.actions(dbPermissionActionsToActions(actions));
        legacyPermission.customData(dbPermissionCustomDataToCustomData(customData));

        return legacyPermission.build();
    }
}
