package org.jalrenor.access.server.config.immutable;

/**
 * Token persistency holding one long expiry threshold.
 */
public interface ConfigTokenPersistency {
    long getPersistentExpiryThreshold();
}
