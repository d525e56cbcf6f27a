package org.jalrenor.access.server.db.entity;

import lombok.Builder;
import lombok.Value;

/**
 * A named database lock and the owner currently holding it.
 */
@Value
@Builder
public class DbLock {
    /**
     * The lock name.
     */
    String lockName;
    /**
     * The lock owner.
     */
    String owner;
    /**
     * The last modification time of the lock.
     */
    long modified;
}
