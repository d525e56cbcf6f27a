/*
 * Caches the names of groups whose custom data flags them with the artifactory_admin property, and
 * clears that cache whenever Spring events report group changes. The cache comes from
 * TenantAwareLoadingCache, which is handed a supplier of Guava loading caches whose timing is read
 * from configuration. Callers read through get, while the event listeners and invalidateAll drop
 * every entry so the next get reloads from group storage.
 */
package org.jalrenor.access.server.service.group;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.AffectedEntitiesType;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.model.mapping.event.PostDeleteProcessEvent;
import org.jalrenor.access.server.model.mapping.event.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.security.TenantAwareLoadingCache;
import org.jalrenor.access.server.service.affected.entities.AffectedEntities;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.GroupStorageService;
import org.jalrenor.access.server.service.security.SecurityChanges;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.jalrenor.access.user.UsersUtil;
import org.jalrenor.common.ExecutionUtils;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class GroupRolesCacheHolder {
    /**
     * Keyed by built-in user property, with each value holding the matching group names.
     */
    private final TenantAwareLoadingCache<UsersUtil.BuiltInUserProperty, Set<String>> userGroups;

    public GroupRolesCacheHolder(GroupStorageService groupStorageService, AccessInternalConfigurationService configurationService, MultiTenantService multiTenantService) {
        this.userGroups = initGroupCache(groupStorageService, configurationService, multiTenantService);
    }

    private TenantAwareLoadingCache<UsersUtil.BuiltInUserProperty, Set<String>> initGroupCache(GroupStorageService groupStorageService, AccessInternalConfigurationService configurationService, MultiTenantService multiTenantService) {
        // Configuration is read each time the supplier runs, so a cache built later uses the
        // settings current at that moment.
        Supplier<LoadingCache<UsersUtil.BuiltInUserProperty, Set<String>>> cacheBuilderSupplier = () -> {
            CacheBuilder<Object, Object> cacheBuilder = CacheBuilder.newBuilder();
            addRefreshOrExpiredAfterWrite(configurationService, multiTenantService, cacheBuilder);
            return cacheBuilder.build(new CacheLoader<>() {
                @Override
                public Set<String> load(UsersUtil.BuiltInUserProperty key) {
                    // Only artifactory_admin triggers a storage query, for groups whose custom
                    // data maps "artifactory_admin" to "true". Any other key loads an empty set,
                    // which is cached like any other value.
                    return switch (key) {
                        case artifactory_admin -> groupStorageService.findGroupNamesByCustomData(
                                Map.of(UsersUtil.BuiltInUserProperty.artifactory_admin.name(), "true"), false);
                        default -> Collections.emptySet();
                    };
                }

                @Override
                public ListenableFuture<Set<String>> reload(UsersUtil.BuiltInUserProperty key, Set<String> oldValue) {
                    // Guava's default reload calls load on the calling thread. Submitting it
                    // through ExecutionUtils lets refreshAfterWrite keep serving the old set while
                    // the new one loads.
                    return ExecutionUtils.submit(() -> load(key));
                }
            });
        };
        return new TenantAwareLoadingCache<>(multiTenantService, cacheBuilderSupplier);
    }

    private void addRefreshOrExpiredAfterWrite(AccessInternalConfigurationService configurationService, MultiTenantService multiTenantService, CacheBuilder<Object, Object> cacheBuilder) {
        AccessConfiguration conf = configurationService.getConfiguration();
        // One setting drives both modes. For example, with 60 seconds, multi-tenant entries vanish
        // after 60 s and the next get blocks on a load. Single-tenant entries stay and refresh on
        // the first read after 60 s.
        long expireAfterWriteSeconds = conf.getSecurity().getAuthentication().getGroups().getCache().getExpireAfterWriteSeconds();
        // Multi-tenant caches expire instead of refreshing in the background
        if (multiTenantService.isEnabled()) {
            cacheBuilder.expireAfterWrite(expireAfterWriteSeconds, TimeUnit.SECONDS);
        } else {
            cacheBuilder.refreshAfterWrite(expireAfterWriteSeconds, TimeUnit.SECONDS);
        }
    }

    public void invalidateAll() {
        userGroups.invalidateAll();
    }

    /**
     * Declares ExecutionException so that failures from the storage query can reach the caller.
     */
    public Set<String> get(UsersUtil.BuiltInUserProperty key) throws ExecutionException {
        return userGroups.get(key);
    }

    @EventListener(PostDeleteProcessEvent.class)
    public void invalidateGroupsAfterRemoval(PostDeleteProcessEvent postDeleteProcessEvent) {
        // Deletions of any entity type other than "groups" leave the cache untouched.
        if ("groups".equals(postDeleteProcessEvent.getEntityType())) {
            log.debug("Got delete event; refreshing user groups ...");
            userGroups.invalidateAll();
        }
    }

    /**
     * The SpEL condition drops internal-only batches before the method runs. Within a batch, a
     * single groups change is enough to clear everything.
     */
    @EventListener(value = SecurityChanges.class, condition = "#changes.internalOnly == false")
    public void invalidateGroupsOnChange(SecurityChanges changes) {
        if (changes.getSecurityChangesList().stream()
                .anyMatch(securityChange -> securityChange.getEntityType() == SecurityEntityType.groups)) {
            log.debug("Got change event; refreshing user groups ...");
            userGroups.invalidateAll();
        }
    }

    /**
     * The event payload is not inspected; finishing an import and recovering from stale status
     * both clear the whole cache.
     */
    @EventListener(value = {ImportEndEvent.class, RecoverFromStaleStatusEvent.class})
    public void invalidateGroupsAfterImport() {
        log.debug("Got import end event; refreshing user groups ...");
        userGroups.invalidateAll();
    }

    /**
     * KEEP_ALIVE events are filtered out by the condition. A full invalidation clears the cache
     * even when no group names are given.
     */
    @EventListener(value = AffectedEntities.class, condition = "#entities.type.name != 'KEEP_ALIVE'")
    public void invalidateHaEvent(AffectedEntities entities) {
        if (entities.getType() == AffectedEntitiesType.FULL_INVALIDATION) {
            log.debug("Got invalidation; refreshing user groups ...");
            userGroups.invalidateAll();
            return;
        }
        // CollectionUtils treats both null and empty as empty. Even one group name clears every
        // key, because entries are keyed by property, not by group.
        if (CollectionUtils.isEmpty(entities.getGroupNames())) {
            return;
        }
        log.debug("Got invalidation; refreshing user groups ...");
        userGroups.invalidateAll();
    }
}
