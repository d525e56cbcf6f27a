package org.jalrenor.access.server.model.converter;

import java.util.Collection;
import java.util.Optional;

import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.common.v2.Action;
import org.jalrenor.access.server.model.v2.permission.Permission;

/**
 * Converts between the legacy (v1) permission model and the v2 permission model.
 */
public interface LegacyPermissionConverter {

    /**
     * Merges legacy permissions that come from one v2 permission back into that permission.
     */
    Permission fromLegacy(Collection<org.jalrenor.access.server.model.Permission> legacyPermissions);

    /**
     * Splits a v2 permission into one legacy permission per resource type.
     */
    Collection<org.jalrenor.access.server.model.Permission> toLegacy(Permission permission);

    Optional<ResourceType> toLegacyResourceType(String resourceType);

    Optional<String> resourceTypeFromLegacy(ResourceType resourceType);

    String getLegacyName(String name, ResourceType resourceType);

    Action fromLegacyAction(org.jalrenor.access.common.Action action);
}
