package org.jalrenor.access.server.service.integration.github;

import lombok.Builder;

/**
 * A pull request in a GitHub repository; id 0 means none was created.
 */
@Builder(toBuilder = true)
public record GithubPRData(int id, String url, String state, String errorMessage) {
}
