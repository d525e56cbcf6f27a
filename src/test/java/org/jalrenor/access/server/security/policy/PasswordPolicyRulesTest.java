/*
 * Checks the password policy bean against one fixed user, rule-user1. Each rejected password
 * breaks one rule, and the test looks for that rule's word in the message; a final password that
 * meets every rule must pass.
 */
package org.jalrenor.access.server.security.policy;

import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.jalrenor.access.server.testsupport.AccessTestServer.bean;

import org.jalrenor.access.server.exception.PasswordPolicyException;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserImpl;
import org.junit.jupiter.api.Test;

/**
 * The default password policy as the program configures it: at least 8 characters, an upper and a lower case
 * letter and a digit, and not the username.
 */
class PasswordPolicyRulesTest {

    private final PasswordPolicy policy = bean(PasswordPolicy.class);
    private final User user = UserImpl.builder().username("rule-user1").build();

    @Test
    void eachBlockOfTheDefaultPolicyRejectsWhatItRequires() {
        // Sh0rt has 5 characters, below the minimum of 8, although it has both cases and a digit.
        assertThatThrownBy(() -> policy.validatePassword("Sh0rt", user)).isInstanceOf(PasswordPolicyException.class).hasMessageContaining("length");
        assertThatThrownBy(() -> policy.validatePassword("no-upper-1", user)).hasMessageContaining("uppercase");
        assertThatThrownBy(() -> policy.validatePassword("NO-LOWER-1", user)).hasMessageContaining("lowercase");
        assertThatThrownBy(() -> policy.validatePassword("No-Digit-Here", user)).hasMessageContaining("digit");
        // Rule-User1 differs from the username only in letter case and is still rejected, so the
        // username comparison ignores case.
        assertThatThrownBy(() -> policy.validatePassword("Rule-User1", user)).hasMessageContaining("username");
        // Valid-Passw0rd has 14 characters, both cases and a digit, and differs from the username.
        assertThatCode(() -> policy.validatePassword("Valid-Passw0rd", user)).doesNotThrowAnyException();
    }
}
