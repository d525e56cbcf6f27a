/*
 * Refetches the access.keys shared configuration from two triggers that share one method. getType
 * ties the applier to the keyAndCertChange sync type. Spring's event listener also calls
 * applyChange on every RecoverFromStaleStatusEvent.
 */
package org.jalrenor.access.server.service.communication.sync.applier;

import org.jalrenor.access.server.config.SharedDataService;
import org.jalrenor.access.server.model.mapping.event.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.service.communication.sync.AccessSyncChangeType;
import org.jalrenor.app.server.service.communication.sync.SyncApplier;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Reloads the shared keys configuration on key and certificate sync changes and on stale status recovery.
 */
@Component
public class KeyAndCertConfigurationChangeApplier implements SyncApplier {
    private final SharedDataService sharedDataService;

    @Autowired
    public KeyAndCertConfigurationChangeApplier(SharedDataService sharedDataService) {
        this.sharedDataService = sharedDataService;

    }

    @EventListener(RecoverFromStaleStatusEvent.class)
    @Override
    public void applyChange(Object data) {
        // The payload, whether sync data or the event, is never read, and the fetched value is
        // dropped; only the lookup call itself happens here.
        sharedDataService.getConfigurationData("access.keys");
    }

    @Override
    public SyncChangeType getType() {
        return AccessSyncChangeType.keyAndCertChange;
    }
}
