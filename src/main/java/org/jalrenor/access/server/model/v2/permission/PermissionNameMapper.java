package org.jalrenor.access.server.model.v2.permission;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Links a legacy permission name identifier to the v2 permission and resource type it became.
 */
@Getter
@EqualsAndHashCode
@ToString
@Builder
public final class PermissionNameMapper {
    private final String nameV2;
    private final String resourceTypeV2;
    private final String nameIdentifierV1;

    /**
     * Permission names compare ignoring case, resource types exactly.
     */
    public boolean compareNameV2AndResourceType(String name, String resourceType) {
        return StringUtils.equalsIgnoreCase(nameV2, name) && StringUtils.equals(resourceTypeV2, resourceType);
    }
}
