package org.jalrenor.access.server.config.immutable;

/**
 * Group cache section with one expire-after-write period in seconds.
 */
public interface ConfigGroupCache {
    long getExpireAfterWriteSeconds();
}
