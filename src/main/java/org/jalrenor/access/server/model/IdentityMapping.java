package org.jalrenor.access.server.model;

import java.util.Map;

import lombok.Builder;

import org.jalrenor.access.server.service.token.OIDCTokenRequestEntityModel;

/**
 * Maps OIDC token claims to the access token to issue. Mappings are tried by priority, then by
 * creation time; projectKey is null for a global mapping.
 */
@Builder(toBuilder = true)
public record IdentityMapping(
        String name,
        String projectKey,
        int priority,
        Map<String, Object> claims,
        OIDCTokenRequestEntityModel tokenSpec,
        long created) {
}
