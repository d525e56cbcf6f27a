package org.jalrenor.access.server.service.integration.github;

import java.util.List;
import java.util.Map;

import org.jalrenor.access.server.model.integration.github.GithubRepository;

public interface GithubPullRequestService {

    /**
     * Creates a pull request (adding the OIDC workflow) in each repository and stores the result,
     * keyed by repository full name.
     */
    Map<String, GithubPRData> createPullRequests(List<GithubRepository> repositories, String baseUrl);
}
