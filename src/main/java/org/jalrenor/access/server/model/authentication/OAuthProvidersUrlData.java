package org.jalrenor.access.server.model.authentication;

import lombok.Builder;
import lombok.Value;

/**
 * The login entry of an enabled OAuth provider.
 */
@Value
@Builder
public class OAuthProvidersUrlData {
    String name;
    String type;
    String url;
}
