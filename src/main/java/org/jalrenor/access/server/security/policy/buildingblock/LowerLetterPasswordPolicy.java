/*
 * Counts only ASCII a-z, so accented lower-case letters such as "é" do not count toward the
 * required number.
 */
package org.jalrenor.access.server.security.policy.buildingblock;

import org.jalrenor.access.common.PasswordPolicyType;
import org.springframework.stereotype.Component;

/**
 * Validates a password to contain at least n lower letters.
 */
@Component
public class LowerLetterPasswordPolicy extends TimesRegexPasswordPolicy {
    public LowerLetterPasswordPolicy() {
        // A count of zero lets every password pass until setArgument supplies a number.
        this(0);
    }

    public LowerLetterPasswordPolicy(int times) {
        super("[a-z]", times);
    }

    @Override
    public String getType() {
        return PasswordPolicyType.LOWERCASE.getKey();
    }
}
