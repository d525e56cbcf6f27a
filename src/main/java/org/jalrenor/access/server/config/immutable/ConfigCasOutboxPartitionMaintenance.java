/*
 * Holds the value read by the key task.cas-outbox-partition-maintenance.interval-seconds.
 */
package org.jalrenor.access.server.config.immutable;

public interface ConfigCasOutboxPartitionMaintenance {
    int getIntervalSeconds();
}
