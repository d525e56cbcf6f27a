package org.jalrenor.access.server.service.configuration;

import lombok.Value;

/**
 * Whether basic authentication (username and password) is enabled.
 */
@Value
public class BasicAuthenticationEnabledSpec {
    boolean basicAuthenticationEnabled;
}
