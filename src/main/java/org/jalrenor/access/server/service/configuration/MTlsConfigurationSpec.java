package org.jalrenor.access.server.service.configuration;

import lombok.Builder;
import lombok.Value;

/**
 * Login by a client certificate forwarded in a request header.
 */
@Value
@Builder
public class MTlsConfigurationSpec {
    boolean enabled;
    String headerName;
    int cacheExpirySecs;
    String extractionRegex;
    boolean noAutoCreateUsers;
    boolean allowUserToAccessProfile;
    boolean syncLdapGroups;
}
