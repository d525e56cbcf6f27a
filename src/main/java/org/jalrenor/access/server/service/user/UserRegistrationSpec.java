package org.jalrenor.access.server.service.user;

import java.util.Map;

import lombok.Value;

/**
 * An invited user completing its registration with the invitation token: its password (none for
 * a single sign-on user) and custom data.
 */
@Value
public class UserRegistrationSpec {
    String registrationToken;
    String password;
    boolean SSO;
    Map<String, CustomDatumSpec> customData;
}
