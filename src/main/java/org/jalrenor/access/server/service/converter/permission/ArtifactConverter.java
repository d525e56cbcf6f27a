/*
 * Converts "artifact" permissions tied to the legacy REPO resource type. Legacy custom data is
 * read through the repository-resource variant, which turns each repository key into a target and
 * strips a trailing "-cache" from it.
 */
package org.jalrenor.access.server.service.converter.permission;

import java.util.Collection;
import java.util.Set;

import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.model.Permission;
import org.springframework.stereotype.Component;

@Component
public class ArtifactConverter extends LegacyPermissionConverterByType {

    @Override
    protected ResourceType getLegacyResourceType() {
        return ResourceType.REPO;
    }

    @Override
    protected String getConverterType() {
        return "artifact";
    }

    @Override
    public Set<PermissionWithTarget> fromLegacyCustomData(Collection<Permission> permissions) {
        return CustomDataWithRepoKeysConverter.fromLegacyCustomDataForRepoResource(permissions);
    }
}
