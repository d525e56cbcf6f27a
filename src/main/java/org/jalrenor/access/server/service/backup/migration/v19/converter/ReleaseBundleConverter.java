/*
 * Converts legacy release bundle permissions into a v2 resource. Like the artifact and build
 * converters, it hands custom-data sorting and target extraction to the shared repo-keys helper
 * and differs only in its resource type.
 */
package org.jalrenor.access.server.service.backup.migration.v19.converter;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;

import org.jalrenor.access.server.service.backup.migration.v19.model.legacy.LegacyPermission;
import org.jalrenor.access.server.service.backup.migration.v19.model.legacy.ResourceType;

public class ReleaseBundleConverter extends LegacyPermissionConverterByType {
    @Override
    @Nonnull
    protected String getSortedCustomData(String customData) {
        return CustomDataWithRepoKeysConverter.getSortedPatterns(customData);
    }

    @Override
    protected String getConverterType() {
        // Gives "release_bundle"; Locale.ROOT keeps the lowercasing the same under any default
        // locale.
        return ResourceType.RELEASE_BUNDLE.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public Set<PermissionWithTarget> fromLegacyCustomData(Collection<LegacyPermission> permissions) {
        return CustomDataWithRepoKeysConverter.fromLegacyCustomData(permissions);
    }

}
