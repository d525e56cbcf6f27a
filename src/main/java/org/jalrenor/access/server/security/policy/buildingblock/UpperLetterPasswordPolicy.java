/*
 * Counts only ASCII A-Z, so accented capital letters do not count toward the required number.
 */
package org.jalrenor.access.server.security.policy.buildingblock;

import org.jalrenor.access.common.PasswordPolicyType;
import org.springframework.stereotype.Component;

/**
 * Validates a password to contain at least n upper letters.
 */
@Component
public class UpperLetterPasswordPolicy extends TimesRegexPasswordPolicy {
    public UpperLetterPasswordPolicy() {
        // A count of zero lets every password pass until setArgument supplies a number.
        this(0);
    }

    public UpperLetterPasswordPolicy(int times) {
        super("[A-Z]", times);
    }

    @Override
    public String getType() {
        return PasswordPolicyType.UPPERCASE.getKey();
    }
}
