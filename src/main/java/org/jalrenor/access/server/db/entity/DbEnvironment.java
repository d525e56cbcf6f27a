/*
 * Holds one environment row as an immutable record; its builder with toBuilder lets callers copy a
 * row with selected components changed, while ordinal remains but is deprecated.
 */
package org.jalrenor.access.server.db.entity;

import lombok.Builder;

/**
 * DB entity for environment.
 */
@Builder(toBuilder = true)
public record DbEnvironment(
        long id,
        String environmentKey,
        String name,
        String description,
        long created,
        long modified,
        boolean predefined,
        @Deprecated(since = "Stages & Lifecycles") int ordinal,
        Long projectId,
        String category) {

    /**
     * Deprecated accessor of the ordinal component.
     */
    @Deprecated(since = "Stages & Lifecycles")
    public int ordinal() {
        // Returns the stored component unchanged, with no derivation or range check.
        return ordinal;
    }
}
