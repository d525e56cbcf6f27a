package org.jalrenor.access.server.db.entity;

import lombok.Builder;

/**
 * A row of access_lifecycles.
 */
@Builder(toBuilder = true)
public record DbLifecycle(
        long id,
        long projectId,
        long created,
        long modified) {
}
