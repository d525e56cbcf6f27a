/*
 * Supplies the login view of the user named "anonymous", loaded from the users service and mapped
 * by UserAuthenticationMapper, and keeps it in a TenantAwareLazyObject so later calls reuse the
 * loaded value. Spring events clear that value. Security changes and high-availability notices
 * that name the anonymous user clear it. Import end, recovery from stale status and
 * full-invalidation notices clear it through invalidateAll. The next getAnonymousUser call reloads
 * it. If loading fails, a built-in default is returned instead of an error.
 */
package org.jalrenor.access.server.service.auth;

import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.AffectedEntitiesType;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.model.mapping.event.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.security.authentication.AuthenticationUtils;
import org.jalrenor.access.server.security.authentication.UserAuthenticationMapper;
import org.jalrenor.access.server.service.affected.entities.AffectedEntities;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.cache.TenantAwareLazyObject;
import org.jalrenor.access.server.service.security.SecurityChanges;
import org.jalrenor.access.server.service.user.UsersService;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class AnonymousUserHolderImpl implements AnonymousUserHolder {

    /**
     * Fallback returned whenever the stored user cannot be loaded or mapped; it is in the internal
     * realm and has its password disabled.
     */
    private static final LoginUser DEFAULT_ANONYMOUS = LoginUser.builder()
            .username("anonymous")
            .realm(Realm.INTERNAL)
            .disabledPassword(true)
            .build();

    private final UsersService usersService;
    private final UserAuthenticationMapper mapper;
    private final TenantAwareLazyObject<LoginUser> anonymousUser;

    public AnonymousUserHolderImpl(UsersService usersService, UserAuthenticationMapper mapper, MultiTenantService multiTenantService) {
        this.usersService = usersService;
        this.mapper = mapper;
        // Passes the loader as a method reference, so the database is read only when a value is
        // needed, not when the bean is built.
        this.anonymousUser = new TenantAwareLazyObject<>(this::retrieveAnonymousUser, multiTenantService);
    }

    private LoginUser retrieveAnonymousUser() {
        User user = usersService.findByUsername("anonymous");
        return mapper.toLoginUser(user);
    }

    @Override
    public LoginUser getAnonymousUser() {
        // Catches every exception from loading or mapping, including a missing user, and logs it
        // only at debug level, so callers always get a non-null user and failures stay quiet at
        // normal log levels.
        try {
            return anonymousUser.get();
        } catch (Exception e) {
            log.debug("Failed to retrieve anonymous user from database", e);
            return DEFAULT_ANONYMOUS;
        }
    }

    @EventListener(value = SecurityChanges.class, condition = "#changes.internalOnly == false")
    public void invalidateUsers(SecurityChanges changes) {
        Set<String> users = AuthenticationUtils.extractUsernames(changes);
        // The null-or-empty check comes first because the extracted set may be null; only changes
        // that name "anonymous" clear the cached user.
        if (!CollectionUtils.isEmpty(users) && users.contains("anonymous")) {
            anonymousUser.invalidate();
        } else {
            log.debug("Anonymous user not affected");
        }
    }

    @EventListener({ImportEndEvent.class, RecoverFromStaleStatusEvent.class})
    public void invalidateAll() {
        log.trace("Got invalidate all event");
        anonymousUser.invalidateAll();
    }

    @SuppressWarnings("unused") // Used by the event framework
    @EventListener(value = AffectedEntities.class, condition = "#entities.type.name != 'KEEP_ALIVE'")
    public void invalidateHaEvent(AffectedEntities entities) {
        // FULL_INVALIDATION clears every cached value, exactly as an import end does; other notice
        // types clear the value only when their user name list contains "anonymous".
        if (entities.getType() == AffectedEntitiesType.FULL_INVALIDATION) {
            invalidateAll();
        } else {
            List<String> userNames = entities.getUserNames();
            if (!CollectionUtils.isEmpty(userNames) && userNames.contains("anonymous")) {
                log.debug("Invalidating anonymous user");
                anonymousUser.invalidate();
            } else {
                log.debug("Anonymous user not affected");
            }
        }
    }
}
