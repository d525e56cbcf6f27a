/*
 * Sync applier for configuration changes. Any change it receives, and also every
 * RecoverFromStaleStatusEvent that Spring publishes, makes it reload the internal configuration
 * from the database, whatever the payload.
 */
package org.jalrenor.access.server.service.sync.applier;

import org.jalrenor.access.server.config.InternalConfigurationService;
import org.jalrenor.access.server.service.sync.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.service.sync.SyncApplier;
import org.jalrenor.access.server.service.sync.SyncChangeType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationChangeApplier implements SyncApplier
{
    private InternalConfigurationService internalConfigurationService;

    @Autowired
    public ConfigurationChangeApplier( InternalConfigurationService internalConfigurationService )
    {
        this.internalConfigurationService = internalConfigurationService;
    }

    /**
     * The payload is never read, so a sync change and the stale-status event passed in by the
     * listener both lead to the same full reload.
     */
    @Override
    @EventListener( RecoverFromStaleStatusEvent.class )
    public void applyChange( Object data )
    {
        internalConfigurationService.reloadFromDb();
    }

    /**
     * Tag naming the change type this applier handles.
     */
    @Override
    public SyncChangeType getType()
    {
        return SyncChangeType.configurationChange;
    }
}
