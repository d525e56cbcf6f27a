package org.jalrenor.access.server.model.authentication;

import lombok.Builder;
import lombok.Value;

/**
 * The login entry of an enabled SAML provider.
 */
@Value
@Builder
public class SamlAuthenticationUrlData {
    String name;
    String url;
    boolean autoRedirect;
}
