package org.jalrenor.access.server.db.entity;

import lombok.Builder;

/**
 * A row of access_project_shared_resources.
 */
@Builder(toBuilder = true)
public record DbProjectSharedResource(
        Long resourceId,
        Long projectId) {
}
