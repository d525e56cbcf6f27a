/*
 * Converts build permissions under the converter type "build", taken from the BUILD enum name.
 * Legacy custom data expands to one target per repository key, and the keys are used exactly as
 * stored.
 */
package org.jalrenor.access.server.service.converter.permission;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;

import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.model.Permission;
import org.springframework.stereotype.Component;

@Component
public class BuildConverter extends LegacyPermissionConverterByType {

    @Override
    protected String getConverterType() {
        // Locale.ROOT keeps the lower-casing the same under every default locale.
        return ResourceType.BUILD.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public Set<PermissionWithTarget> fromLegacyCustomData(Collection<Permission> permission) {
        return CustomDataWithRepoKeysConverter.fromLegacyCustomData(permission);
    }
}
