/*
 * Rejects a new password that equals the user's username once both are lower-cased with
 * Locale.ROOT, so "Alice" and "aLICE" count as a match. The check is on by default and is skipped
 * when it is disabled or no user is given.
 */
package org.jalrenor.access.server.security.policy.buildingblock;

import java.util.Locale;

import org.jalrenor.access.common.PasswordPolicyType;
import org.jalrenor.access.server.exception.PasswordPolicyException;
import org.jalrenor.access.server.model.User;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CannotMatchUsernamePasswordPolicy implements BuildingBlockPasswordPolicy {

    private static final Logger log = LoggerFactory.getLogger(CannotMatchUsernamePasswordPolicy.class);

    private boolean enabled = true;

    @Override
    public void validatePassword(String newPassword, User user, boolean createFlow) {
        try {
            if (!enabled || user == null) {
                return;
            }

            // Locale.ROOT keeps the lower-casing independent of the server's default locale.
            if (user.getUsername().toLowerCase(Locale.ROOT).equals(newPassword.toLowerCase(Locale.ROOT))) {
                throw new PasswordPolicyException("Password cannot match username.");
            }
        }
        catch (IllegalArgumentException e) {
            // An IllegalArgumentException raised inside the check is turned into a
            // PasswordPolicyException, so callers see one exception type.
            log.trace("Illegal argument received", e);
            throw new PasswordPolicyException( "Illegal argument received: " + e.getMessage());
        }
    }

    @Override
    public String getType() {
        return PasswordPolicyType.CANNOT_MATCH_USERNAME.getKey();
    }

    @Override
    public void setArgument(String arg) {
        try {
            // Only "false", in any letter case, disables the check; null or any other value leaves
            // it enabled.
            enabled = !"false".equalsIgnoreCase(arg);
        } catch (Exception e) {
            log.trace("Could not parse not match old password argument, using default [true]", e);
        }
    }
}
