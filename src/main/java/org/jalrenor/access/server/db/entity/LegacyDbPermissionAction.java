package org.jalrenor.access.server.db.entity;

import lombok.Builder;
import lombok.Value;

/**
 * A row of the legacy access_permission_action table: one action granted to a user or a group.
 */
@Value
@Builder(toBuilder = true)
public class LegacyDbPermissionAction {
    long actionId;
    long permId;
    String action;
    Long userId;
    Long groupId;

    public static LegacyDbPermissionActionBuilder newPermissionAction(long actionId, long permId, String action) {
        return builder().actionId(actionId).permId(permId).action(action);
    }
}
