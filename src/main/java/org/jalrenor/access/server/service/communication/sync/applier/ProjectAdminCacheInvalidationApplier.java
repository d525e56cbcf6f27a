/*
 * Applies a synced project-admin cache invalidation change. The raw payload is converted to
 * ProjectAdminCacheInvalidationData, and each listed member is then evicted through the cache
 * invalidator. All members share the payload's project and group flag. getType reports
 * projectAdminCacheInvalidate as the change type this applier handles.
 */
package org.jalrenor.access.server.service.communication.sync.applier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.communication.sync.AccessSyncChangeType;
import org.jalrenor.access.server.service.projects.ProjectAdminCacheInvalidationData;
import org.jalrenor.access.server.service.projects.ProjectServiceCacheInvalidator;
import org.jalrenor.app.server.service.communication.sync.SyncApplier;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.jalrenor.app.server.service.communication.sync.serializer.SyncDataConversionUtils;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ProjectAdminCacheInvalidationApplier implements SyncApplier {

    private final ProjectServiceCacheInvalidator cacheInvalidator;

    public ProjectAdminCacheInvalidationApplier(ProjectServiceCacheInvalidator cacheInvalidator) {
        this.cacheInvalidator = cacheInvalidator;
    }

    @Override
    public void applyChange(Object data) {
        log.debug("About to invalidate project admins: {}", data);
        // The payload must have the shape of ProjectAdminCacheInvalidationData for this conversion
        // to produce usable fields.
        ProjectAdminCacheInvalidationData invalidationData = SyncDataConversionUtils.convertData(data, ProjectAdminCacheInvalidationData.class);
        invalidateProjectAdmin(invalidationData);
    }

    private void invalidateProjectAdmin(ProjectAdminCacheInvalidationData invalidationData) {
        // One eviction per member name, so an empty set evicts nothing.
        invalidationData.getMemberNames()
                .forEach(member -> cacheInvalidator.invalidateMember(invalidationData.getProject(), member, invalidationData.isGroup()));
    }

    @Override
    public SyncChangeType getType() {
        return AccessSyncChangeType.projectAdminCacheInvalidate;
    }
}
