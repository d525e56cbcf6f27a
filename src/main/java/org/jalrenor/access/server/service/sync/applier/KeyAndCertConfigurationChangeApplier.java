/*
 * Sync applier for key and certificate changes. Both incoming changes and
 * RecoverFromStaleStatusEvent notifications lead to one call that asks the shared data service for
 * the configuration data under access.keys.
 */
package org.jalrenor.access.server.service.sync.applier;

import org.jalrenor.access.server.config.SharedDataService;
import org.jalrenor.access.server.service.sync.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.service.sync.SyncApplier;
import org.jalrenor.access.server.service.sync.SyncChangeType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class KeyAndCertConfigurationChangeApplier implements SyncApplier {
    private SharedDataService sharedDataService;

    @Autowired
    public KeyAndCertConfigurationChangeApplier(SharedDataService sharedDataService) {
        this.sharedDataService = sharedDataService;
    }

    /**
     * The payload is ignored and the value returned by getConfigurationData is not kept here, so
     * any effect of the lookup happens inside the shared data service.
     */
    @Override
    @EventListener(RecoverFromStaleStatusEvent.class)
    public void applyChange(Object data) {
        sharedDataService.getConfigurationData("access.keys");
    }

    /**
     * Tag naming the change type this applier handles.
     */
    @Override
    public SyncChangeType getType() {
        return SyncChangeType.keyAndCertChange;
    }
}
