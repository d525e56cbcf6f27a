/*
 * Converts legacy build permissions into a v2 resource in the same way as the artifact converter.
 * Custom-data sorting and target extraction go to the shared repo-keys helper, so the only
 * difference is the resource type string.
 */
package org.jalrenor.access.server.service.backup.migration.v19.converter;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;

import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.service.backup.migration.v19.model.legacy.LegacyPermission;

public class BuildConverter extends LegacyPermissionConverterByType {

    @Override
    @Nonnull
    protected String getSortedCustomData(String customData) {
        return CustomDataWithRepoKeysConverter.getSortedPatterns(customData);
    }

    @Override
    protected String getConverterType() {
        return ResourceType.BUILD.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public Set<PermissionWithTarget> fromLegacyCustomData(Collection<LegacyPermission> permissions) {
        return CustomDataWithRepoKeysConverter.fromLegacyCustomData(permissions);
    }

}
