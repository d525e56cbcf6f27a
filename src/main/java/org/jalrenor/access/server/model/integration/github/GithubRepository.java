package org.jalrenor.access.server.model.integration.github;

import lombok.Builder;

/**
 * A GitHub repository reachable through the central integration; hasOidcIntegration tells whether
 * an OIDC integration exists for it.
 */
@Builder
public record GithubRepository(
        long id,
        String name,
        String url,
        String organization,
        String defaultBranch,
        String installationId,
        boolean hasOidcIntegration) {
}
