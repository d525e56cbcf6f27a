package org.jalrenor.access.server.config.immutable;

/**
 * Client login cache bounds: an expiry after write in seconds and a maximum size.
 */
public interface ConfigJfrogClientLoginCache {
    long getExpireAfterWriteSeconds();
    long getMaximumSize();
}
