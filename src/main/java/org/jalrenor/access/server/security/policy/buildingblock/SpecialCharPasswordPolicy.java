package org.jalrenor.access.server.security.policy.buildingblock;

import org.jalrenor.access.common.PasswordPolicyType;
import org.springframework.stereotype.Component;

/**
 * Validates a password to contain at least n special characters (anything but an ASCII letter or digit).
 */
@Component
public class SpecialCharPasswordPolicy extends TimesRegexPasswordPolicy {
    public SpecialCharPasswordPolicy() {
        super("[^A-Za-z0-9]", 0);
    }

    @Override
    public String getType() {
        return PasswordPolicyType.SPECIAL_CHAR.getKey();
    }
}
