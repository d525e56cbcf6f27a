package org.jalrenor.access.server.config.immutable;

/**
 * Token cache bounds, read whole by the key token.cache.
 */
public interface ConfigTokenCache {
    long getExpireAfterWriteSeconds();
    long getMaximumSize();
}
