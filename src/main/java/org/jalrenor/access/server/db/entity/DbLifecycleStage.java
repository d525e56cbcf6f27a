package org.jalrenor.access.server.db.entity;

import lombok.Builder;

/**
 * A row of access_lifecycle_stages.
 */
@Builder(toBuilder = true)
public record DbLifecycleStage(
        long id,
        long lifecycleId,
        long stageId,
        int ordinal,
        long created,
        long modified) {
}
