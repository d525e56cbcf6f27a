package org.jalrenor.access.server.config.immutable;

/**
 * Users cache bounds: an expire-after-write period in seconds and a maximum size.
 */
public interface ConfigUsersCache {
    long getExpireAfterWriteSeconds();
    long getMaximumSize();
}
