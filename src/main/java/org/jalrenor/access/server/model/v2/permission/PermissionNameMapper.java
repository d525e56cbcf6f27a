package org.jalrenor.access.server.model.v2.permission;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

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
}
