/*
 * Keeps a tenant-aware cache that maps each realm to its groups, loaded from GroupsService, and
 * clears it whenever group data may have changed. The cache is built once in the constructor, and
 * readers go through get. Spring event listeners drop it on group deletion, on non-internal group
 * security changes, after import end or stale-status recovery, and on HA invalidation messages
 * that concern groups. Entries are also refreshed in the background after the configured number of
 * seconds. Every invalidation calls invalidateAll rather than evicting a single realm.
 */
package org.jalrenor.access.server.service.group;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ListenableFuture;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.AffectedEntitiesType;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.model.mapping.event.PostDeleteProcessEvent;
import org.jalrenor.access.server.model.mapping.event.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.security.TenantAwareLoadingCache;
import org.jalrenor.access.server.service.affected.entities.AffectedEntities;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.security.SecurityChanges;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.jalrenor.common.ExecutionUtils;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class RealmGroupsCacheHolder {
    private final TenantAwareLoadingCache<Realm, Map<String, Group>> realmGroups;

    public RealmGroupsCacheHolder(GroupsService groupsService,
                                  AccessInternalConfigurationService configurationService,
                                  TenantContextService tenantContextService) {
        realmGroups = initGroupCache(groupsService, configurationService, tenantContextService);
    }

    private TenantAwareLoadingCache<Realm, Map<String, Group>> initGroupCache(GroupsService groupsService,
                                                                              AccessInternalConfigurationService configurationService,
                                                                              TenantContextService tenantContextService) {
        // The supplier builds a new Guava cache each time it is called and reads the refresh
        // interval at that moment; TenantAwareLoadingCache decides when to call it.
        Supplier<LoadingCache<Realm, Map<String, Group>>> cacheBuilderSupplier = () -> CacheBuilder.newBuilder()
                .refreshAfterWrite(configurationService.getConfiguration().getSecurity().getAuthentication().getGroups()
                                .getCache().getExpireAfterWriteSeconds(), TimeUnit.SECONDS)
                .build(new CacheLoader<Realm, Map<String, Group>>() {
                    @Override
                    public Map<String, Group> load(Realm realm) {
                        return groupsService.findGroupNameByRealmAnonymous(realm);
                    }

                    // Overriding reload makes refreshes asynchronous. ExecutionUtils runs the load
                    // while readers keep getting the old map; Guava's default reload would run
                    // load on the reading thread.
                    @Override
                    public ListenableFuture<Map<String, Group>> reload(Realm realm, Map<String, Group> oldValue) {
                        return ExecutionUtils.submit(() -> load(realm));
                    }
                });
        return new TenantAwareLoadingCache<>(tenantContextService, cacheBuilderSupplier);
    }

    public void invalidateAll() {
        realmGroups.invalidateAll();
    }

    /**
     * The realm's groups are loaded on first access; the declared ExecutionException carries
     * failures from that load.
     */
    public Map<String, Group> get(Realm realm) throws ExecutionException {
        return realmGroups.get(realm);
    }

    @EventListener(PostDeleteProcessEvent.class)
    public void invalidateGroupsAfterRemoval(PostDeleteProcessEvent event) {
        // Only deletions of the "groups" entity type matter, and putting the constant first means
        // a null entity type just fails the check.
        if ("groups".equals(event.getEntityType())) {
            log.debug("Got delete event; refreshing realm groups ...");
            realmGroups.invalidateAll();
        }
    }

    /**
     * The SpEL condition skips internal-only changes. Of the rest, only lists with at least one
     * groups-type change clear the cache.
     */
    @EventListener(value = SecurityChanges.class, condition = "#changes.internalOnly == false")
    public void invalidateGroupsOnChange(SecurityChanges changes) {
        if (changes.getSecurityChangesList().stream().anyMatch(securityChange -> securityChange.getEntityType() == SecurityEntityType.groups)) {
            log.debug("Got change event; refreshing realm groups ...");
            realmGroups.invalidateAll();
        }
    }

    /**
     * After an import or a recovery from stale status, any cached map may be out of date, so
     * everything is dropped.
     */
    @EventListener({ImportEndEvent.class, RecoverFromStaleStatusEvent.class})
    public void invalidateGroupsAfterImport() {
        log.debug("Got import end event; refreshing realm groups ...");
        realmGroups.invalidateAll();
    }


    /**
     * The condition filters out KEEP_ALIVE messages before this method runs.
     */
    @EventListener(value = AffectedEntities.class, condition = "#entities.type.name != 'KEEP_ALIVE'")
    public void invalidateHaEvent(AffectedEntities entities) {
        // A full invalidation clears the cache even when no group names are listed.
        if(entities.getType() == AffectedEntitiesType.FULL_INVALIDATION) {
            log.debug("Got invalidation; refreshing realm groups ...");
            realmGroups.invalidateAll();
            return;
        }
        // Other messages clear the cache only if they name at least one group, and a null or empty
        // list is ignored. The names are not used to narrow the eviction.
        if (CollectionUtils.isEmpty(entities.getGroupNames())) {
            return;
        }

        log.debug("Got invalidation; refreshing realm groups ...");
        realmGroups.invalidateAll();
    }
}
