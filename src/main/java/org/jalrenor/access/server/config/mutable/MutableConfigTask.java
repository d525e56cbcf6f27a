/*
 * Narrows five task sections, from heartbeat through outbox partition maintenance, to mutable
 * subtypes so each can be edited in place. No setters are added.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigTask;

public interface MutableConfigTask extends ConfigTask {
    @Override
    MutableConfigHeartbeat getHeartbeat();
    @Override
    MutableConfigStaleAdminRevoke getStaleAdminRevoke();
    @Override
    MutableConfigStaleServerCleanup getStaleServerCleanup();
    @Override
    MutableCleanConfigUnusedLicenses getCleanUnusedLicenses();
    @Override
    MutableConfigCasOutboxPartitionMaintenance getCasOutboxPartitionMaintenance();
}
