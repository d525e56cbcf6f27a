/*
 * Enforces a minimum password length, counted in UTF-16 chars by String.length. The minimum starts
 * at zero, so any password passes until the constructor or setArgument sets it. validatePassword
 * and isValidPassword share one comparison: the first throws PasswordPolicyException naming the
 * required count, and the second returns a boolean.
 */
package org.jalrenor.access.server.security.policy.buildingblock;

import org.jalrenor.access.common.PasswordPolicyType;
import org.jalrenor.access.server.exception.PasswordPolicyException;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.auth.PasswordAuthenticationPolicy;
import org.springframework.stereotype.Component;

@Component
public class LengthPasswordPolicy implements BuildingBlockPasswordPolicy, PasswordAuthenticationPolicy {

    private int length = 0;

    public LengthPasswordPolicy() {
    }

    public LengthPasswordPolicy(int length) {
        this.length = length;
    }

    @Override
    public String getType() {
        return PasswordPolicyType.LENGTH.getKey();
    }

    @Override
    public void setArgument(String arg) {
        try {
            // A non-numeric argument such as "ten" becomes an IllegalArgumentException naming the
            // policy type. A negative number is accepted and lets every password pass.
            length = Integer.parseInt(arg);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "Password policy: Argument of " + getType() + " must be a number. Got " + arg);
        }
    }

    @Override
    public void validatePassword(String newPassword, User user, boolean createFlow) {
        if (!isValidPassword(newPassword)) {
            throw new PasswordPolicyException(
                    getType() + " requirement is invalid. At least " + length + " characters are required.");
        }
    }

    @Override
    public boolean isValidPassword(String password) {
        // For example, with length 8 the 7-char "abcdefg" fails and "abcdefgh" passes.
        return password.length() >= length;
    }

}
