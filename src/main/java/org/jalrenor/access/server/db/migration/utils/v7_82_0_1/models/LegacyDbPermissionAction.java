package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models;

import lombok.Builder;
import lombok.Value;

/**
 * A legacy access_permission_action row: one action code of a user or a group.
 */
@Value
@Builder
public class LegacyDbPermissionAction {
    long actionId;
    long permId;
    String action;
    Long userId;
    Long groupId;
}
