package org.jalrenor.access.server.service.configuration;

import lombok.Value;

/**
 * The password encryption policy of the authentication settings.
 */
@Value
public class PasswordEncryptionPolicySpec {
    String passwordEncryptionPolicy;
}
