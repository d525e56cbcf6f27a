package org.jalrenor.access.common;

/**
 * Kind of a platform configuration update event.
 */
public enum PlatformConfigUpdateType {
    UPDATE,
    FULL_INVALIDATION,
    KEEP_ALIVE;

    public String getName() {
        return name();
    }
}
