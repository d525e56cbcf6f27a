/*
 * Caches each tenant's LoginUser objects for Spring Security's user lookup. Every key is the
 * username trimmed and lower-cased, so "Bob " and "bob" share one entry on lookup, store and
 * removal. Each tenant's cache comes from a supplier passed to TenantAwareCache. The supplier
 * takes write expiry and maximum size from the internal configuration. Event listeners drop
 * entries: security changes drop the named users, import-end and stale-recovery events clear the
 * cache, and affected-entity events either clear it or drop named users.
 */
package org.jalrenor.access.server.security.authentication;

import com.google.common.cache.CacheBuilder;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.AffectedEntitiesType;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.model.mapping.event.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.service.affected.entities.AffectedEntities;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.cache.TenantAwareCache;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.security.SecurityChanges;
import org.jalrenor.access.user.UsersUtil;
import org.springframework.context.event.EventListener;
import org.springframework.security.core.userdetails.UserCache;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class LoginUserCache implements UserCache {
    private final TenantAwareCache<String, LoginUser> cache;

    public LoginUserCache(InternalConfigurationServicePool internalConfigurationServicePool, MultiTenantService multiTenantService) {
        // The configuration is read inside the supplier, so a cache uses the expiry and size in
        // force when the supplier builds it.
        cache = new TenantAwareCache<>(multiTenantService, () -> {
            AccessInternalConfigurationService accessInternalConfigurationService = internalConfigurationServicePool.getInternalConfigurationService();
            return CacheBuilder.newBuilder()
                    .expireAfterWrite(accessInternalConfigurationService.getConfiguration().getSecurity().getAuthentication().getUsers().getCache().getExpireAfterWriteSeconds(), TimeUnit.SECONDS)
                    .maximumSize(accessInternalConfigurationService.getConfiguration().getSecurity().getAuthentication().getUsers().getCache().getMaximumSize()).build();
        });
    }

    @Override
    public LoginUser getUserFromCache(String username) {
        // A null username fails with NullPointerException at trim, before the cache is queried.
        return cache.getIfPresent(username.trim().toLowerCase());
    }

    @Override
    public void putUserInCache(UserDetails user) {
        log.trace("Adding User {}", user);
        // The stored value is a new LoginUser built through toBuilder, not the caller's object.
        // The cast means every user passed here must be a LoginUser, or a ClassCastException is
        // thrown.
        cache.put(user.getUsername().trim().toLowerCase(), ((LoginUser) user).toBuilder().build());
    }

    @Override
    public void removeUserFromCache(String username) {
        // The same normalisation as put, so removal finds an entry stored under a different case
        // or with surrounding spaces.
        cache.invalidate(username.trim().toLowerCase());
    }

    /**
     * The SpEL condition keeps changes flagged as internal-only from ever reaching this method.
     */
    @EventListener(value = SecurityChanges.class, condition = "#changes.internalOnly == false")
    public void invalidateUsers(SecurityChanges changes) {
        Set<String> users = AuthenticationUtils.extractUsernames(changes);
        // A null or empty set leaves the cache untouched.
        if (CollectionUtils.isEmpty(users)) {
            return;
        }
        log.trace("Invalidating users {}", users);
        // These names are trimmed and lower-cased to match the cache keys.
        cache.invalidateAll(UsersUtil.lowerTrimUsernames(users));
    }

    @EventListener({ImportEndEvent.class, RecoverFromStaleStatusEvent.class})
    public void invalidateAll() {
        log.trace("Got invalidate all event");
        cache.invalidateAll();
    }

    /**
     * KEEP_ALIVE events are filtered out by the condition before the method runs, so heartbeats
     * never clear entries.
     */
    @EventListener(value = AffectedEntities.class, condition = "#entities.type.name != 'KEEP_ALIVE'")
    public void invalidateHaEvent(AffectedEntities entities) {
        // A full invalidation clears every entry through invalidateAll, and names carried by the
        // event are not looked at.
        if (entities.getType() == AffectedEntitiesType.FULL_INVALIDATION) {
            invalidateAll();
            return;
        }

        // Other event types with no user names have nothing to drop.
        if (CollectionUtils.isEmpty(entities.getUserNames())) {
            return;
        }
        log.debug("Invalidating users {}", entities.getUserNames());
        cache.invalidateAll(UsersUtil.lowerTrimUsernames(entities.getUserNames()));
    }
}
