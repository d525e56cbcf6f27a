package org.jalrenor.access.server.config.immutable;

/**
 * JWKS cache bounds: an expire-after-write period in seconds and a maximum size.
 */
public interface ConfigJwksCache {
    long getExpireAfterWriteSeconds();
    long getMaximumSize();
}
