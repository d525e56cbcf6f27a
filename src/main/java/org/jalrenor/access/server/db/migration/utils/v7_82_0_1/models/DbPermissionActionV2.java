package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * An access_permissions_actions_v2 row: the actions mask of one user or group on one resource type
 * of a permission.
 */
@Data
@Builder
@AllArgsConstructor
public class DbPermissionActionV2 {
    private long actionId;
    private long permId;
    private String resourceType;
    private Long userId;
    private Long groupId;
    private long actions;
}
