package org.jalrenor.access.server.db.service;

import javax.annotation.Nonnull;

/**
 * An auto-incremented long number service, with named sequences support.
 *
 */
public interface IdGeneratorService {

    long nextId();

    /**
     * Each index type is its own sequence, separate from the general one.
     */
    long nextId(@Nonnull String indexType);
}
