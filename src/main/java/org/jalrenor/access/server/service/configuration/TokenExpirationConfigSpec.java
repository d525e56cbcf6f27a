package org.jalrenor.access.server.service.configuration;

import lombok.Value;

/**
 * The default token expiry, in seconds.
 */
@Value
public class TokenExpirationConfigSpec {
    long defaultTokenExpiration;
}
