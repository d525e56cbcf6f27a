package org.jalrenor.access.server.service.backup.migration.v19.model.v2;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Maps a legacy (v1) permission name to the v2 permission name and resource type it became (as of
 * backup version 19).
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
