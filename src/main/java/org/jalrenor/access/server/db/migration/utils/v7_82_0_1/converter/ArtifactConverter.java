/*
 * Converts legacy artifact permissions, and "repo" permissions through the alias set up in
 * LegacyPermissionConverter, by handing target extraction to CustomDataWithRepoKeysConverter, so
 * each repository key in the custom data becomes a target.
 */
package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter;

import java.util.Collection;
import java.util.Set;

import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter.models.PermissionWithTarget;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyPermission;

/**
 * Handles artifact and its alias repo type
 */
public class ArtifactConverter extends LegacyPermissionConverterByType {
    @Override
    public String getConverterType() {
        // This string is both the resource key in the converted Permission and the registry key
        // that "repo" is aliased to.
        return "artifact";
    }

    @Override
    public Set<PermissionWithTarget> fromLegacyCustomData(Collection<LegacyPermission> permissions) {
        return CustomDataWithRepoKeysConverter.fromLegacyCustomData(permissions);
    }
}
