/*
 * Converts legacy artifact permissions into a v2 resource of type "artifact". Both the sorting of
 * custom data and the building of named targets go to the shared repo-keys helper, while the base
 * class merges targets and picks actions.
 */
package org.jalrenor.access.server.service.backup.migration.v19.converter;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.Set;

import org.jalrenor.access.server.service.backup.migration.v19.model.legacy.LegacyPermission;

public class ArtifactConverter extends LegacyPermissionConverterByType {
    @Override
    @Nonnull
    protected String getSortedCustomData(String customData) {
        return CustomDataWithRepoKeysConverter.getSortedPatterns(customData);
    }

    @Override
    protected String getConverterType() {
        return "artifact";
    }

    @Override
    public Set<PermissionWithTarget> fromLegacyCustomData(Collection<LegacyPermission> permissions) {
        return CustomDataWithRepoKeysConverter.fromLegacyCustomData(permissions);
    }

}
