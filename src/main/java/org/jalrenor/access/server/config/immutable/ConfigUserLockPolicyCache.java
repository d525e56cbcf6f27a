package org.jalrenor.access.server.config.immutable;

/**
 * Lock policy cache bounds: an expire-after-write period in seconds and a maximum size.
 */
public interface ConfigUserLockPolicyCache {
    long getExpireAfterWriteSeconds();
    long getMaximumSize();
}
