package org.jalrenor.access.server.model.integration.github;

/**
 * A GitHub app installation session secret and the central service's base URL.
 */
public record GithubInstallationSessionWithUrl(String secret, String centralBaseUrl) {
}
