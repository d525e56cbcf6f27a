package org.jalrenor.access.server.db.entity;

import jakarta.annotation.Nonnull;

/**
 * Common accessors of DB entities.
 */
interface DbEntity {
    /**
     * Callers may rely on a non-null id without checking.
     */
    @Nonnull
    String getId();

    long getCreated();
}
