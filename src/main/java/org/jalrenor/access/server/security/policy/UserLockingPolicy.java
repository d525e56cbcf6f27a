/*
 * Contract for a per-user locking policy: it is told of failed and successful logins, reports
 * whether a user is locked, and exposes its settings and disabled state.
 */
package org.jalrenor.access.server.security.policy;

import jakarta.annotation.Nonnull;

import org.jalrenor.access.server.model.User;

public interface UserLockingPolicy extends LockingPolicy {

    void invalidCredentials(@Nonnull User user);

    void loginSuccessful(@Nonnull User user);

    boolean isLocked(@Nonnull User user);

    boolean isLockingPolicyDisabled();

    int getNumberOfLockAttempts();

    int getSecondsToUnlock();
}
