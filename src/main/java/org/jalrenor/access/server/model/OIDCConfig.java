package org.jalrenor.access.server.model;

import lombok.Builder;

/**
 * An OIDC provider whose tokens may be exchanged for access tokens.
 */
@Builder(toBuilder = true)
public record OIDCConfig(
        String name,
        String description,
        String issuerUrl,
        String providerType,
        String azureAppId,
        String tokenIssuer,
        String audience,
        boolean useDefaultProxy,
        boolean strictConfiguration) {
}
