/*
 * Rejects a new password that matches the user's current password, checked through
 * TypeCodedHashEncoder.matches rather than by comparing strings. The check runs only when it is
 * enabled, a user is given and createFlow is false, because a user being created has no previous
 * password to compare against. setArgument turns it off only when given "false" in any letter
 * case.
 */
package org.jalrenor.access.server.security.policy.buildingblock;

import org.jalrenor.access.common.PasswordPolicyType;
import org.jalrenor.access.server.exception.PasswordPolicyException;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.security.encoder.TypeCodedHashEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NotMatchOldPasswordPolicy implements BuildingBlockPasswordPolicy {

    private static final Logger log = LoggerFactory.getLogger(NotMatchOldPasswordPolicy.class);

    private boolean enabled = true;
    private final TypeCodedHashEncoder typeCodedHashEncoder;

    @Autowired
    public NotMatchOldPasswordPolicy(TypeCodedHashEncoder typeCodedHashEncoder) {
        this.typeCodedHashEncoder = typeCodedHashEncoder;
    }

    @Override
    public void validatePassword(String newPassword, User user, boolean createFlow) {
        try {
            if (!enabled || user == null || createFlow) {
                return;
            }

            // user.getPassword() is passed as the encoded value that the plain newPassword is
            // checked against.
            if (typeCodedHashEncoder.matches(newPassword, user.getPassword())) {
                throw new PasswordPolicyException("Password cannot match old password.");
            }
        }
        catch (IllegalArgumentException e) {
            // An IllegalArgumentException raised inside the try becomes a PasswordPolicyException,
            // so callers handle a single exception type.
            log.trace("Illegal argument received", e);
            throw new PasswordPolicyException( "Illegal argument received: " + e.getMessage());
        }
    }

    @Override
    public String getType() {
        return PasswordPolicyType.NOT_MATCH_OLD.getKey();
    }

    @Override
    public void setArgument(String arg) {
        try {
            // null or any value other than "false", ignoring case, keeps the check enabled.
            enabled = !"false".equalsIgnoreCase(arg);
        }
        catch (Exception e) {
            log.trace("Could not parse not match old password argument, using default [true]", e);
        }
    }
}
