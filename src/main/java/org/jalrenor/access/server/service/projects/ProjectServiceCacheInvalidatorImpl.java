/*
 * Evicts entries from the project admin Spring cache. The method bodies only log, and the
 * @CacheEvict annotations do the work, so the methods must be called through the Spring proxy.
 * invalidateAll clears every entry after an import ends or after stale-status recovery.
 * invalidateMember removes the single entry for a project, member and group flag.
 */
package org.jalrenor.access.server.service.projects;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.model.mapping.event.RecoverFromStaleStatusEvent;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ProjectServiceCacheInvalidatorImpl implements ProjectServiceCacheInvalidator {
    public static final String ACCESS_CACHES_PROJECTS_ADMIN = "access.caches.projects.admin";

    @EventListener({ImportEndEvent.class, RecoverFromStaleStatusEvent.class})
    @CacheEvict(value = ACCESS_CACHES_PROJECTS_ADMIN, allEntries = true)
    public void invalidateAll() {
        log.debug("Got invalidateAll event; clearing all entries");
    }

    @Override
    @CacheEvict(value = ACCESS_CACHES_PROJECTS_ADMIN, key = "new org.springframework.cache.interceptor.SimpleKey(#project, #member, #isGroup)")
    public void invalidateMember(String project, String member, boolean isGroup) {
        log.debug("Invalidating member `{}` (isGroup: {}) from project `{}` cache", member, isGroup, project);
    }
}
