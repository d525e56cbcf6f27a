package org.jalrenor.access.server.config.immutable;

/**
 * Token revocation holding one long expiry threshold.
 */
public interface ConfigTokenRevocation {
    long getRevocableExpiryThreshold();
}
