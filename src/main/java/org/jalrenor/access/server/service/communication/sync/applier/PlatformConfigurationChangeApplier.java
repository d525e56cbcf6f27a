/*
 * Passes a platformConfiguration sync message to PlatformConfigService as a configuration-update
 * notice for one key. The payload must be a String naming that key, and anything else is rejected
 * with IllegalArgumentException.
 */
package org.jalrenor.access.server.service.communication.sync.applier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.communication.sync.AccessSyncChangeType;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigService;
import org.jalrenor.app.server.service.communication.sync.SyncApplier;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.springframework.stereotype.Component;

/**
 * Apply coming platform config change into local new Platform config.
 */
@Slf4j
@Component
public class PlatformConfigurationChangeApplier implements SyncApplier {
    private final PlatformConfigService platformConfigService;

    public PlatformConfigurationChangeApplier(PlatformConfigService platformConfigService) {
        this.platformConfigService = platformConfigService;
    }

    @Override
    public void applyChange(Object data) {
        // Logging happens before the type check, so a payload that is then rejected still shows up
        // in the debug log.
        log.debug("Applying change for key {}", data);
        if (!(data instanceof String)) {
            throw new IllegalArgumentException("Received data is not a String but a " + data.getClass().getCanonicalName());
        }
        // Only the key is forwarded. Loading the new value for that key is left to
        // notifyConfigurationUpdate.
        platformConfigService.notifyConfigurationUpdate((String) data);
    }

    @Override
    public SyncChangeType getType() {
        return AccessSyncChangeType.platformConfiguration;
    }
}
