/*
 * Turns an affectedEntities sync message into an AffectedEntities object and publishes it through
 * Spring's ApplicationEventPublisher. Local listeners for that type then handle changes that
 * originated on another cluster member as if they had happened locally.
 */
package org.jalrenor.access.server.service.communication.sync.applier;

import org.jalrenor.access.server.service.affected.entities.AffectedEntities;
import org.jalrenor.access.server.service.communication.sync.AccessSyncChangeType;
import org.jalrenor.app.server.service.communication.sync.SyncApplier;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.jalrenor.app.server.service.communication.sync.serializer.SyncDataConversionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Publish affected entities change event into Spring Event framework.
 */
@Component
public class PermissionsAffectedPublishApplier implements SyncApplier {

    private final ApplicationEventPublisher eventPublisher;

    @Autowired
    public PermissionsAffectedPublishApplier(ApplicationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    /**
     * There is no type check here, so any payload that SyncDataConversionUtils cannot convert
     * makes the conversion fail, and in that case nothing is published.
     */
    @Override
    public void applyChange(Object data) {
        // Sync payloads are converted to AffectedEntities before publishing.
        AffectedEntities affectedEntities = SyncDataConversionUtils.convertData(data, AffectedEntities.class);
        eventPublisher.publishEvent(affectedEntities);
    }

    @Override
    public SyncChangeType getType() {
        return AccessSyncChangeType.affectedEntities;
    }
}
