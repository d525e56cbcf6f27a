/*
 * Counts failed logins per user in UserStorageService and switches the user's status to LOCKED
 * once the count reaches the configured attempt limit. A lock is lifted lazily: when
 * assertNotLocked finds it older than the configured unlock seconds, it sets the user to ENABLED
 * and resets the counter. Otherwise it throws UserLockedException giving the remaining wait. The
 * attempt limit and unlock delay are read per tenant from a lazily built config that is
 * invalidated whenever the user-lock-policy setting changes, and each status change is published
 * as a user change event.
 */
package org.jalrenor.access.server.security.policy;

import jakarta.annotation.Nonnull;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.config.immutable.ConfigUserLockPolicy;
import org.jalrenor.access.server.exception.UserLockedException;
import org.jalrenor.access.server.model.DiffFunctionsImpl;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.cache.TenantAwareLazyObject;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.db.UserStorageService;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.jalrenor.access.server.service.user.ChangeNotificationUtils;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.config.diff.DiffFunctions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * Policy to lock users after N failed login attempts,
 * unlocking them after M seconds, or until password is reset.
 */
@Service
@Slf4j
public class CountdownUserLockingPolicy implements UserLockingPolicy {
    private final UserStorageService userStorageService;
    private final ApplicationEventPublisher eventPublisher;
    private final DiffFunctions diffFunctions = new DiffFunctionsImpl();
    /**
     * Holds the attempt limit and unlock seconds per tenant, rebuilt from configuration on the
     * next get after an invalidation.
     */
    private final TenantAwareLazyObject<UserLockPolicyConfig> userLockPolicyConfig;

    @Autowired
    public CountdownUserLockingPolicy(UserStorageService userStorageService,
                                      InternalConfigurationServicePool internalConfigurationServicePool,
                                      ApplicationEventPublisher eventPublisher,
                                      MultiTenantService multiTenantService) {
        this.userStorageService = userStorageService;
        this.eventPublisher = eventPublisher;
        // Apply user lock policy on user configuration change
        this.userLockPolicyConfig = new TenantAwareLazyObject<>(
                () -> getUserLockPolicyConfig(internalConfigurationServicePool.getInternalConfigurationService().getConfiguration()),
                multiTenantService);
        // Without this listener each tenant would keep the limits it first read, whatever later
        // configuration changes.
        internalConfigurationServicePool.register(AccessConfigurationKey.securityUserLockPolicy, __ -> userLockPolicyConfig.invalidate());
    }

    @Override
    public void assertNotLocked(@Nonnull User user) {
        // Only LOCKED users are examined; users in any other status return without change.
        if (user.getStatus() == UserStatus.LOCKED) {
            // An expired lock is cleared here as a side effect, so a caller checking whether a
            // user may log in also performs the unlock and the counter reset.
            if (isLockedExpired(user)) {
                setUserStatus(user, UserStatus.ENABLED);
                // reset failed login attempts
                userStorageService.setLoginAttempts(user.getUsername().toLowerCase(), 0);
                return;
            }
            String message = getTooManyAttemptsMessage(user);
            throw new UserLockedException(message);
        }
    }

    @Nonnull
    private String getTooManyAttemptsMessage(@Nonnull User user) {
        int secondsToUnlock = getSecondsToUnlock();
        if (secondsToUnlock > 0) {
            // Example: with 300 unlock seconds and the status changed 120500 ms ago, toSeconds
            // truncates to 120 and the message says 180 seconds. The value is never negative here
            // because the lock has not yet expired.
            long seconds = secondsToUnlock - TimeUnit.MILLISECONDS.toSeconds(ClockUtils.epochMillis() - user.getStatusLastModified());
            return "Too many attempts, try again in " + seconds + " second" + (seconds == 1 ? "" : "s");
        }
        // Zero or negative unlock seconds mean the lock never expires with time, so no countdown
        // can be given.
        return "Too many attempts, try again later";
    }

    private void setUserStatus(@Nonnull User user, UserStatus status) {
        // The user returned by storage is compared with the passed-in one, so the notification
        // carries the status difference.
        User updatedUser = userStorageService.setUserStatus(user, status);
        ChangeNotificationUtils.notifyOnUserChange(eventPublisher, diffFunctions, user, updatedUser, SecurityChangeType.update);
    }

    @Override
    public void invalidCredentials(@Nonnull User user) {
        // A zero attempt limit or a DISABLED user returns early, so the counter is never raised
        // for them.
        if (isLockingPolicyDisabled() || user.getStatus() == UserStatus.DISABLED) {
            // non-zero number of lockAttempts -> policy enabled
            return; // fail locking is disabled
        }
        // Called first so that an expired lock is lifted and the counter reset to 0 before
        // incrementing, while a still-active lock throws and the failure adds no attempt.
        assertNotLocked(user);
        log.info("Increasing number of failed login attempts of user: '{}'", user.getUsername());
        long loginAttempts = userStorageService.increaseLoginAttempts(user.getUsername().toLowerCase());
        // Example: with a limit of 3, the third failure raises the count to 3 and locks the user.
        // Later failures throw from assertNotLocked instead of counting.
        if (loginAttempts >= getNumberOfLockAttempts()) {
            setUserStatus(user, UserStatus.LOCKED);
        }
    }

    @Override
    public boolean isLockingPolicyDisabled() {
        // A limit of zero turns locking off entirely, both for counting failures and in isLocked.
        return getNumberOfLockAttempts() == 0;
    }

    @Override
    public int getNumberOfLockAttempts() {
        return userLockPolicyConfig.get().getNumberOfLockAttempts();
    }

    @Override
    public int getSecondsToUnlock() {
        return userLockPolicyConfig.get().getSecondsToUnlock();
    }

    @Override
    public void loginSuccessful(@Nonnull User user) {
        // The check reads the count on the passed User object, so storage is written only when
        // that object shows earlier failures.
        if (user.getFailedLoginAttempts() != 0) {
            userStorageService.setLoginAttempts(user.getUsername(), 0);
        }
    }

    @Override
    public boolean isLocked(@Nonnull User user) {
        // Unlike assertNotLocked, this has no side effects: an expired lock reads as unlocked but
        // the stored status stays LOCKED, and a disabled policy reports false even for a LOCKED
        // user.
        boolean isLocked = !isLockingPolicyDisabled() && user.getStatus() == UserStatus.LOCKED && !isLockedExpired(user);
        if (isLocked) {
            log.debug("User '{}' is locked", user.getUsername());
        }
        return isLocked;
    }

    private boolean isLockedExpired(User user) {
        int secondsToUnlock = getSecondsToUnlock();
        log.debug("Seconds to unlock: {}; Time now: {}; last modified: {}", secondsToUnlock, ClockUtils.epochMillis(), user.getStatusLastModified());
        // The comparison is strictly greater: with 60 seconds, the lock counts as expired only
        // once more than 60000 ms have passed since the status last changed.
        return secondsToUnlock > 0 && (ClockUtils.epochMillis() - user.getStatusLastModified() > TimeUnit.SECONDS.toMillis(secondsToUnlock));
    }

    private UserLockPolicyConfig getUserLockPolicyConfig(AccessConfiguration accessConfiguration) {
        ConfigUserLockPolicy userLockPolicy = accessConfiguration.getSecurity().getUserLockPolicy();
        return UserLockPolicyConfig.builder()
                .numberOfLockAttempts(userLockPolicy.getAttempts())
                .secondsToUnlock(userLockPolicy.getSecondsToUnlock())
                .build();
    }
}
