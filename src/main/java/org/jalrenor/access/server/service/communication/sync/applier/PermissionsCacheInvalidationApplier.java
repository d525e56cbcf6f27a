/*
 * Clears the local permissions cache through PermissionStorageService. This happens when a
 * permissionsCacheInvalidate sync message arrives and when a RecoverFromStaleStatusEvent is
 * published locally. Both paths invalidate the whole cache, whatever the payload.
 */
package org.jalrenor.access.server.service.communication.sync.applier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.mapping.event.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.service.communication.sync.AccessSyncChangeType;
import org.jalrenor.access.server.service.db.PermissionStorageService;
import org.jalrenor.app.server.service.communication.sync.SyncApplier;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Apply coming permissions cache invalidation into local cache.
 */
@Slf4j
@Component
public class PermissionsCacheInvalidationApplier implements SyncApplier {

    private final PermissionStorageService permissionStorageService;

    @Autowired
    public PermissionsCacheInvalidationApplier(PermissionStorageService permissionStorageService) {
        this.permissionStorageService = permissionStorageService;
    }

    /**
     * After recovery from a stale status the cache may hold entries that predate missed sync
     * messages, so all of it is dropped.
     */
    @EventListener(RecoverFromStaleStatusEvent.class)
    public void applyChangeStatusEvent(RecoverFromStaleStatusEvent event) {
        permissionStorageService.invalidateCache();
    }

    @Override
    public void applyChange(Object data) {
        log.debug("Invalidating permissions cache");
        permissionStorageService.invalidateCache();
    }

    @Override
    public SyncChangeType getType() {
        return AccessSyncChangeType.permissionsCacheInvalidate;
    }
}
