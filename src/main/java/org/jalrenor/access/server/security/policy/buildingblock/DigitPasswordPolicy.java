/*
 * Requires at least the configured number of ASCII digits 0-9, using the repeated-pattern check of
 * TimesRegexPasswordPolicy.
 */
package org.jalrenor.access.server.security.policy.buildingblock;

import org.jalrenor.access.common.PasswordPolicyType;
import org.springframework.stereotype.Component;

@Component
public class DigitPasswordPolicy extends TimesRegexPasswordPolicy {
    public DigitPasswordPolicy() {
        // A count of zero lets every password pass.
        this(0);
    }

    public DigitPasswordPolicy(int times) {
        super("[0-9]", times);
    }

    @Override
    public String getType() {
        return PasswordPolicyType.DIGIT.getKey();
    }
}
