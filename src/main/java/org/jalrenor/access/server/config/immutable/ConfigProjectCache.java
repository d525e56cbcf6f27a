package org.jalrenor.access.server.config.immutable;

/**
 * Project cache bounds: an expire-after-write period in seconds and a maximum size.
 */
public interface ConfigProjectCache {
    long getExpireAfterWriteSeconds();
    long getMaximumSize();
}
