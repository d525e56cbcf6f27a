package org.jalrenor.access.server.config.immutable;

/**
 * Database section: startup-check and read-only readiness flags, and a batch size.
 */
public interface ConfigDb {
    boolean getStartupCheckEnabled();
    boolean getFailReadinessIfReadOnly();
    int getBatchSize();
}
