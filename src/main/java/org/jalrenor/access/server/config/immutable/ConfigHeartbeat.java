package org.jalrenor.access.server.config.immutable;

/**
 * Heartbeat task timing; the key task.heartbeat.interval-seconds ends at getIntervalSeconds.
 */
public interface ConfigHeartbeat {
    int getIntervalSeconds();
    int getConsiderStaleSeconds();
}
