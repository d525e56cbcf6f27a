/*
 * Caches, per realm, a map of groups keyed by string, loaded from the groups service and held in a
 * TenantAwareLoadingCache built from a supplier of Guava caches. Entries reload asynchronously
 * once a configured number of seconds has passed since they were written. A failed lookup returns
 * an empty map instead of propagating the error. Spring events drive invalidation: group
 * deletions, imports, stale-status recovery, and full or group-bearing invalidations clear
 * everything, while group changes clear only the realms of the changed groups.
 */
package org.jalrenor.access.server.service.group;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.AffectedEntitiesType;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.model.mapping.event.PostDeleteProcessEvent;
import org.jalrenor.access.server.model.mapping.event.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.service.affected.entities.AffectedEntities;
import org.jalrenor.access.server.service.cache.TenantAwareLoadingCache;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.security.SecurityChanges;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.jalrenor.common.ExecutionUtils;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class RealmGroupsCache {

    /**
     * Only get reads this cache; every other method only invalidates it.
     */
    private final TenantAwareLoadingCache<Realm, Map<String, Group>> realmGroups;

    public RealmGroupsCache(GroupsService groupsService,
                            InternalConfigurationServicePool internalConfigurationServicePool,
                            MultiTenantService multiTenantService) {

        this.realmGroups = initGroupCache(groupsService, internalConfigurationServicePool, multiTenantService);
    }

    private TenantAwareLoadingCache<Realm, Map<String, Group>> initGroupCache(GroupsService groupsService,
                                                                              InternalConfigurationServicePool internalConfigurationServicePool,
                                                                              MultiTenantService multiTenantService) {

        // A supplier rather than a single cache, so the tenant-aware wrapper can build Guava
        // caches itself; the refresh interval is read from configuration each time the supplier
        // runs.
        Supplier<LoadingCache<Realm, Map<String, Group>>> cacheBuilderSupplier =
                () -> CacheBuilder.newBuilder()
                        .refreshAfterWrite(
                                internalConfigurationServicePool.getInternalConfigurationService().getConfiguration()
                                        .getSecurity().getAuthentication().getGroups().getCache().getExpireAfterWriteSeconds(), TimeUnit.SECONDS)
                        .build(new CacheLoader<>() {

                            @Override
                            public Map<String, Group> load(Realm realm) {
                                // The first get for a realm, or the first get after its
                                // invalidation, runs this load on the caller's thread and blocks
                                // it.
                                return groupsService.findGroupNameByRealmAnonymous(realm);
                            }

                            @Override
                            public ListenableFuture<Map<String, Group>> reload(Realm realm, Map<String, Group> oldValue) {
                                // Reload submits load through ExecutionUtils, so refreshAfterWrite
                                // keeps serving the old map to readers until the new one arrives.
                                return ExecutionUtils.submit(() -> load(realm));
                            }
                        });

        return new TenantAwareLoadingCache<>(multiTenantService, cacheBuilderSupplier);
    }

    public void invalidateAll() {
        realmGroups.invalidateAll();
    }

    /**
     * Load failures arrive as ExecutionException and are logged and turned into an empty map, so
     * callers cannot tell a realm with no groups from a failed load.
     */
    public Map<String, Group> get(Realm realm) {
        try {
            return realmGroups.get(realm);
        } catch (ExecutionException e) {
            log.warn("Failed to get realm groups for realm: {}", realm, e);
            return Collections.emptyMap();
        }
    }

    /**
     * In case a group was deleted - we invalidate the whole cache.
     *
     * @param event The post delete event.
     */
    @EventListener(PostDeleteProcessEvent.class)
    public void invalidateGroupsAfterRemoval(PostDeleteProcessEvent event) {
        // Only deletions of the `groups` entity type react here, and they clear every realm rather
        // than one.
        if ("groups".equals(event.getEntityType())) {
            log.debug("Got delete event; refreshing realm groups ...");
            realmGroups.invalidateAll();
        }
    }

    /**
     * In case we are changing groups we invalidate the cache of their realms
     *
     * @param changes The security changes
     */
    @EventListener(value = SecurityChanges.class, condition = "#changes.internalOnly == false")
    public void invalidateGroupsOnChange(SecurityChanges changes) {
        // Changes flagged internal-only never reach this method. The realms of both the old and
        // new state of each changed group are collected, so moving a group between realms
        // refreshes both. Creations and deletions contribute their one non-null side, and groups
        // without a realm are dropped.
        Set<Realm> toInvalidate = changes
                .getSecurityChangesList().stream()
                .filter(securityChange -> securityChange.getEntityType() == SecurityEntityType.groups)
                .flatMap(securityChange ->
                        Stream.of(securityChange.getOldData(), securityChange.getData())
                                .filter(Objects::nonNull)
                                .map(securityEntity -> ((Group) securityEntity).getRealm())
                )
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        log.debug("Got change event; refreshing realm groups {}", toInvalidate);
        realmGroups.invalidateAll(toInvalidate);
    }

    /**
     * In case security was imported or recovered from a stale status.
     */
    @EventListener({ImportEndEvent.class, RecoverFromStaleStatusEvent.class})
    public void invalidateGroupsAfterImport() {
        // Both event types clear every realm whatever their content.
        log.debug("Got import end event; refreshing realm groups ...");
        realmGroups.invalidateAll();
    }

    @EventListener(value = AffectedEntities.class, condition = "#entities.type.name != 'KEEP_ALIVE'")
    public void invalidateHaEvent(AffectedEntities entities) {
        // KEEP_ALIVE events are filtered out by the listener condition, and FULL_INVALIDATION
        // clears everything at once.
        if (entities.getType() == AffectedEntitiesType.FULL_INVALIDATION) {
            log.debug("Got invalidation; refreshing realm groups ...");
            realmGroups.invalidateAll();
            return;
        }

        // Other types matter only when they name groups, and even then the names are not mapped to
        // realms: every realm is cleared.
        if (CollectionUtils.isEmpty(entities.getGroupNames())) {
            return;
        }

        log.debug("Got invalidation; refreshing realm groups ...");
        realmGroups.invalidateAll();
    }
}
