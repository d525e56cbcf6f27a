/*
 * Rejects login for a user whose password has expired by passing a one-element batch to
 * PasswordExpiryConverter and throwing PasswordExpiredException when the result is true.
 */
package org.jalrenor.access.server.security.policy;

import jakarta.annotation.Nonnull;

import java.util.Collections;
import java.util.Map;

import org.jalrenor.access.server.exception.PasswordExpiredException;
import org.jalrenor.access.server.model.User;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PasswordExpiryLockingPolicy implements LockingPolicy {

    private PasswordExpiryConverter passwordExpiryConverter;

    @Autowired
    public PasswordExpiryLockingPolicy(PasswordExpiryConverter passwordExpiryConverter) {
        this.passwordExpiryConverter = passwordExpiryConverter;
    }

    @Override
    public void assertNotLocked(@Nonnull User user) {
        if (isLocked(user)) {
            throw new PasswordExpiredException("Credentials expired");
        }
    }

    public boolean isLocked(@Nonnull User user) {
        Map<User, Boolean> locked = passwordExpiryConverter.isLocked(Collections.singletonList(user));
        // getOrDefault yields false when the returned map has no entry for this user.
        return locked.getOrDefault(user, false);
    }
}
