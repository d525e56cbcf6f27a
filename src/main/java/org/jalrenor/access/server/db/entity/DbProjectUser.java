package org.jalrenor.access.server.db.entity;

import lombok.Builder;

/**
 * A row of access_project_users.
 */
@Builder(toBuilder = true)
public record DbProjectUser(
        long projectId,
        long userId,
        long roleId) {
}
