package org.jalrenor.access.server.service.integration.github;

/**
 * A created pull request: the repository full name and the pull request URL.
 */
public record GithubPR(String repository, String url) {
}
