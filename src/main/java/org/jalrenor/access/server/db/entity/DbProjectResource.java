package org.jalrenor.access.server.db.entity;

import lombok.Builder;

/**
 * A row of access_project_resources.
 */
@Builder(toBuilder = true)
public record DbProjectResource(
        long id,
        String type,
        String name,
        long projectId,
        boolean autoShare,
        boolean readOnlyShare,
        Long created,
        Long modified) {
}
