package org.jalrenor.access.server.db.entity;

import lombok.Builder;

/**
 * A row of access_project_groups.
 */
@Builder(toBuilder = true)
public record DbProjectGroup(
        long projectId,
        long groupId,
        long roleId) {
}
