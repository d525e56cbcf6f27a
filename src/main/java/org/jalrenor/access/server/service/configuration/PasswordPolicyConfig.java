package org.jalrenor.access.server.service.configuration;

import lombok.Builder;
import lombok.Value;

/**
 * A change of the password policy; a null value leaves that rule out.
 */
@Value
@Builder
public class PasswordPolicyConfig {
    Integer length;
    Integer uppercase;
    Integer lowercase;
    Integer digit;
    Integer specialChar;
    Integer notMatchOld;
}
