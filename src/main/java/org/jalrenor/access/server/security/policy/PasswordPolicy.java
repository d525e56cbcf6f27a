/*
 * Checks a password for a user, and the two-argument form passes createFlow as false.
 */
package org.jalrenor.access.server.security.policy;

import org.jalrenor.access.server.model.User;

public interface PasswordPolicy {
    void validatePassword(String password, User user, boolean createFlow);

    default void validatePassword(String password, User user) {
        validatePassword(password, user, false);
    }
}
