package org.jalrenor.access.server.model.authentication;

import lombok.Builder;

/**
 * An OAuth login provider.
 */
@Builder(toBuilder = true)
public record OAuthProviderSetting(
        String name,
        String providerType,
        boolean enabled,
        String clientSecret) {
}
