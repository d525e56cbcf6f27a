/*
 * Partition-maintenance settings typed as mutable; the interface declares no members of its own.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigCasOutboxPartitionMaintenance;

public interface MutableConfigCasOutboxPartitionMaintenance extends ConfigCasOutboxPartitionMaintenance {
}
