package org.jalrenor.access.server.testsupport.auth;

import static org.jalrenor.access.server.testsupport.AccessTestServer.bean;

import org.jalrenor.access.server.service.configuration.ConfigurationService;
import org.jalrenor.access.server.service.configuration.UserLockPolicyConfigSpec;

/**
 * Sets the user lock policy (lock after failed logins, password expiry) through the program's configuration for
 * one test, and puts the other values back when closed. Needs a logged-in admin.
 */
public final class LockPolicy implements AutoCloseable {

    private final UserLockPolicyConfigSpec previous;

    private LockPolicy(UserLockPolicyConfigSpec previous) {
        this.previous = previous;
    }

    public static LockPolicy set(int attempts, int passwordExpiryDays) {
        UserLockPolicyConfigSpec previous = bean(ConfigurationService.class).getUserLockPolicy();
        bean(ConfigurationService.class).setUserLockPolicy(copy(previous, attempts, passwordExpiryDays));
        return new LockPolicy(previous);
    }

    @Override
    public void close() {
        bean(ConfigurationService.class).setUserLockPolicy(copy(previous, previous.getAttempts(), previous.getPasswordExpiryDays()));
    }

    private static UserLockPolicyConfigSpec copy(UserLockPolicyConfigSpec spec, int attempts, int passwordExpiryDays) {
        // The seconds to unlock must be positive once set; 0 (unset) means no automatic unlock, as does a long time.
        return UserLockPolicyConfigSpec.builder().attempts(attempts).passwordExpiryDays(passwordExpiryDays)
                .secondsToUnlock(spec.getSecondsToUnlock() > 0 ? spec.getSecondsToUnlock() : 3600)
                .adminPasswordExpirable(spec.getAdminPasswordExpirable()).maxLoginDelayMillis(spec.getMaxLoginDelayMillis())
                .baseLoginDelayMillis(spec.getBaseLoginDelayMillis()).maxLoginDelayIncorrectAttempts(spec.getMaxLoginDelayIncorrectAttempts())
                .clientLoginSuspensionEnabled(spec.isClientLoginSuspensionEnabled()).build();
    }
}
