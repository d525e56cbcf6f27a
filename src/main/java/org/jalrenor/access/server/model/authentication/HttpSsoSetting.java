package org.jalrenor.access.server.model.authentication;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * Login by a user name header set by a trusted proxy (HTTP SSO).
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class HttpSsoSetting {
    boolean httpSsoProxied;
    boolean autoCreateUser;
    boolean allowUserToAccessProfile;
    boolean syncLdapGroups;
}
