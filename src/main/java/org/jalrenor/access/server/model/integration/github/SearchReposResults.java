package org.jalrenor.access.server.model.integration.github;

import java.util.List;

/**
 * A page of repository search results with the total count, the number of existing OIDC
 * integrations and the configured pull-request threshold.
 */
public record SearchReposResults(
        List<GithubRepository> repositories,
        SearchReposPaginationInfo pagination,
        int totalCount,
        int integrationsCount,
        int prThreshold) {
}
