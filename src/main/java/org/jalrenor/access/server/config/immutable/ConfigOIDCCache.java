package org.jalrenor.access.server.config.immutable;

/**
 * OIDC cache bounds: an expire-after-write period in seconds and a maximum size.
 */
public interface ConfigOIDCCache {
    long getExpireAfterWriteSeconds();
    long getMaximumSize();
}
