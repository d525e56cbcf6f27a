/*
 * Contract for checks that reject a user by throwing.
 */
package org.jalrenor.access.server.security.policy;

import jakarta.annotation.Nonnull;

import org.jalrenor.access.server.model.User;

public interface LockingPolicy {
    void assertNotLocked(@Nonnull User user);
}
