package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models;

import lombok.Builder;
import lombok.Value;

/**
 * An access_permission_names_mapper row: links a legacy permission name to the v2 permission name
 * and resource type.
 */
@Value
@Builder
public class DbPermissionMapper {
    String nameV2;
    String resourceType;
    String nameIdentifierV1;
}
