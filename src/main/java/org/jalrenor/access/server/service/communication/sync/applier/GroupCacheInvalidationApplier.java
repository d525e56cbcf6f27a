/*
 * Removes one entry from the groups cache when a groupCacheInvalidate sync message arrives. The
 * String payload is wrapped with the "groups" name in a PostDeleteProcessEvent and passed to the
 * cache's invalidateKey.
 */
package org.jalrenor.access.server.service.communication.sync.applier;

import org.jalrenor.access.server.model.mapping.cache.GroupCachingRepo;
import org.jalrenor.access.server.model.mapping.event.PostDeleteProcessEvent;
import org.jalrenor.access.server.service.communication.sync.AccessSyncChangeType;
import org.jalrenor.app.server.service.communication.sync.SyncApplier;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Apply coming cache invalidation into groups cache.
 */
@Component
public class GroupCacheInvalidationApplier implements SyncApplier {

    private final GroupCachingRepo groupsCache;

    @Autowired
    public GroupCacheInvalidationApplier(GroupCachingRepo groupsCache) {
        this.groupsCache = groupsCache;
    }

    @Override
    public void applyChange(Object data) {
        // Any payload that is not a String is rejected with IllegalArgumentException before the
        // cache is touched.
        if (!(data instanceof String)) {
            throw new IllegalArgumentException("Received data is not a String but a " + data.getClass().getCanonicalName());
        }
        // The payload string serves as the group key, and only that key is invalidated, not the
        // whole cache.
        groupsCache.invalidateKey(new PostDeleteProcessEvent("groups", (String) data));
    }

    @Override
    public SyncChangeType getType() {
        return AccessSyncChangeType.groupCacheInvalidate;
    }
}
