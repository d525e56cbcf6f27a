package org.jalrenor.access.server.service.integration.github;

import lombok.Builder;

import org.jalrenor.access.server.model.OIDCConfig;
import org.jalrenor.access.server.model.integration.github.GithubRepository;

/**
 * The OIDC configuration of one GitHub repository, with the state of its workflow pull request.
 */
@Builder(toBuilder = true)
public record GithubOIDCConfig(OIDCConfig oidcConfig, GithubRepository repository, GithubPRData prData) {
}
