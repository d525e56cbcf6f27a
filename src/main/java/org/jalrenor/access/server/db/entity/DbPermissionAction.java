/*
 * Mutable permission action entry that ties an actions value on a resource type to exactly one
 * user or group under a permission; the builder's build() goes through the validating constructor.
 */
package org.jalrenor.access.server.db.entity;

import lombok.Builder;
import lombok.Data;

import org.jalrenor.common.ArgUtils;

@Data
@Builder(toBuilder = true)
public class DbPermissionAction {
    long actionId;
    long permId;
    String resourceType;
    long actions;
    Long userId;
    Long groupId;

    public DbPermissionAction(long actionId, long permId, String resourceType, long actions, Long userId, Long groupId) {
        validate(actionId, permId, resourceType, actions, userId, groupId);
        this.actionId = actionId;
        this.permId = permId;
        this.resourceType = resourceType;
        this.actions = actions;
        this.userId = userId;
        this.groupId = groupId;
    }

    private void validate(long actionId, long permId, String resourceType, long actions, Long userId, Long groupId) {
        // An unset long in the builder arrives here as 0, so a missing action ID, permission ID or
        // actions value fails these checks.
        ArgUtils.requirePositive(actionId, "Action ID must be positive");
        ArgUtils.requirePositive(permId, "Permission ID must be positive");
        ArgUtils.requirePositive(actions, "Actions is required");
        ArgUtils.requireNonBlank(resourceType, "Resource type is required");
        // For example, userId 5 with groupId null passes, while both null, both positive, or
        // userId 0 with groupId null fails.
        ArgUtils.requireExactlyOne(ArgUtils.arrayOf(userId, groupId), v -> v != null && v > 0L, "Exactly one of user ID and group ID must be provided, positive.");
    }
}
