/*
 * Brings the local configuration in line with the database when another cluster member reports a
 * configuration change, or when a RecoverFromStaleStatusEvent is published locally. Both paths run
 * applyChange, which reloads the configuration from the database, writes it to a file, and then
 * marks trusted keys for reload. The change payload itself is never read.
 */
package org.jalrenor.access.server.service.communication.sync.applier;

import java.io.IOException;

import org.jalrenor.access.server.model.mapping.event.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.service.CertificateService;
import org.jalrenor.access.server.service.communication.sync.AccessSyncChangeType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.app.server.service.communication.sync.SyncApplier;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Apply coming configuration changes (from other Access cluster members) into internal config representation and persist it to disk.
 */
@Component
public class ConfigurationChangeApplier implements SyncApplier {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationChangeApplier.class);
    private final AccessInternalConfigurationService internalConfigurationService;
    private final CertificateService certificateService;

    @Autowired
    public ConfigurationChangeApplier(AccessInternalConfigurationService internalConfigurationService,
            CertificateService certificateService) {
        this.internalConfigurationService = internalConfigurationService;
        this.certificateService = certificateService;
    }

    /**
     * The recovery event is passed as the data argument only to reuse applyChange, which ignores
     * its argument.
     */
    @EventListener(RecoverFromStaleStatusEvent.class)
    public void applyChangeStatusEvent(RecoverFromStaleStatusEvent event) {
        applyChange(event);
    }

    @Override
    public void applyChange(Object data) {
        // The reload comes first so that the file written next holds the database state rather
        // than the previous in-memory state.
        internalConfigurationService.reloadFromDb();
        try {
            internalConfigurationService.saveCurrentConfigurationToFile();
        } catch (IOException e) {
            log.warn("Could not save configuration received from HA to a file", e);
        }
        // Notify next run of key store reload to read from DB
        certificateService.setReloadTrustedKeysOnNextRun();
    }

    @Override
    public SyncChangeType getType() {
        return AccessSyncChangeType.configurationChange;
    }
}
