/*
 * Converts legacy pipeline integration permissions into a v2 resource. Target expansion and
 * custom-data sorting both come from the shared project-key helper, and the base class merges the
 * targets with the actions of the latest modified permission.
 */
package org.jalrenor.access.server.service.backup.migration.v19.converter;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.backup.migration.v19.model.legacy.LegacyPermission;
import org.jalrenor.access.server.service.backup.migration.v19.model.legacy.ResourceType;

@Slf4j
public class PipeIntegConverter extends LegacyPermissionConverterByType {
    @Override
    @Nonnull
    protected String getSortedCustomData(String customData) {
        return CustomDataWithProjectKeyConverter.getSortedPatterns(customData);
    }

    @Override
    protected String getConverterType() {
        // Gives "pipeline_integration", keeping the underscore; Locale.ROOT makes the lowercasing
        // independent of the default locale.
        return ResourceType.PIPELINE_INTEGRATION.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public Set<PermissionWithTarget> fromLegacyCustomData(Collection<LegacyPermission> permissions) {
        return CustomDataWithProjectKeyConverter.fromLegacyCustomData(permissions);
    }
}
