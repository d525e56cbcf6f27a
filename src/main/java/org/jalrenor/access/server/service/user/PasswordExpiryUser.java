package org.jalrenor.access.server.service.user;

import lombok.Builder;
import lombok.Value;

/**
 * A user whose password expires soon, with the time the password was set.
 */
@Value
@Builder
public class PasswordExpiryUser {
    String username;
    String email;
    long passwordCreated;
}
