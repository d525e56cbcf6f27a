/*
 * Creates and refreshes GitHub pull requests through a central integration client and records
 * their state on the stored OIDC configs. Bulk creation marks successes "OPEN" and failures
 * "FAILED", merges both by key and writes them through updatePRData. The single-repository variant
 * first looks up the stored config, then delegates to the bulk path. getPullRequest needs a
 * previously stored PR id; it fetches the current PR and writes the mapped result back.
 */
package org.jalrenor.access.server.service.integration.github;

import com.jalrenor.centralintg.v1.repository.RepositoryOuterClass;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.integration.github.GithubRepository;
import org.jalrenor.access.server.service.communication.centralintegration.CentralIntegrationClient;
import org.jalrenor.access.server.service.communication.centralintegration.CentralIntegrationGrpcClient;
import org.jalrenor.access.server.service.communication.centralintegration.PullRequestCreationResult;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class GithubPullRequestServiceImpl implements GithubPullRequestService {

    private final CentralIntegrationClient centralIntegrationClient;
    private final GithubOIDCConfigRepository githubOIDCConfigRepository;
    private final GithubGrpcMapper mapper;

    public GithubPullRequestServiceImpl(@Lazy CentralIntegrationGrpcClient centralIntegrationClient, GithubOIDCConfigRepository githubOIDCConfigRepository, GithubGrpcMapper mapper) {
        this.centralIntegrationClient = centralIntegrationClient;
        this.githubOIDCConfigRepository = githubOIDCConfigRepository;
        this.mapper = mapper;
    }

    /**
     * Creates pull requests for the specified GitHub repositories and stores the resulting PR data.
     * Failed creations are included in the result with state "FAILED" and their error message.
     *
     * @param repositories List of GitHub repositories for which pull requests need to be created.
     * @param baseUrl      Base URL passed on to the central integration client.
     * @return Map of repository full names to GithubPRData of the created or failed pull requests.
     */
    @Override
    public Map<String, GithubPRData> createPullRequests(List<GithubRepository> repositories, String baseUrl) {
        PullRequestCreationResult pullRequestCreationResult = centralIntegrationClient.createPullRequests(repositories, baseUrl);

        // Each successful result is mapped and then forced to state "OPEN", whatever state the
        // mapper produced.
        Map<String, GithubPRData> pullRequests = pullRequestCreationResult.successfulPullRequests().entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> mapper.map(entry.getValue())
                                .toBuilder()
                                .state("OPEN")
                                .build()
                ));

        // Failure entries carry only the state and the client's error message; every other PR
        // field is left at the builder's defaults.
        Map<String, GithubPRData> failedPullRequests = pullRequestCreationResult.failedPullRequests().entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> GithubPRData.builder()
                                .state("FAILED")
                                .errorMessage(entry.getValue())
                                .build()
                ));

        // Where a key appears in both maps, putAll lets the failure entry overwrite the success
        // entry.
        pullRequests.putAll(failedPullRequests);

        // Failed repositories are stored too. Keys must be repository full names, because
        // updatePRData turns each key into "oidc.github.setting." plus that key.
        storePullRequests(pullRequests);

        return pullRequests;
    }

    private void storePullRequests(Map<String, GithubPRData> pullRequests) {
        githubOIDCConfigRepository.updatePRData(pullRequests);
    }

    public GithubPRData createPullRequest(String organization, String repositoryName, String baseUrl) {
        // A repository without stored OIDC config is rejected before any pull request is
        // attempted.
        GithubOIDCConfig githubOIDCConfig = githubOIDCConfigRepository.getConfig(GithubUtils.getRepoFullName(organization, repositoryName))
                .orElseThrow(() -> new NotFoundException("OIDC integration for repository '%s' not found.".formatted(GithubUtils.getRepoFullName(organization, repositoryName))));

        // Only one repository is sent, so the first value is taken. An empty result falls back to
        // a "FAILED" record with no error message.
        return createPullRequests(List.of(githubOIDCConfig.repository()), baseUrl).values().stream()
                .findFirst()
                .orElse(GithubPRData.builder().state("FAILED").build());
    }

    public GithubPRData getPullRequest(String organization, String repository) {
        String repoFullName = GithubUtils.getRepoFullName(organization, repository);
        GithubOIDCConfig config = githubOIDCConfigRepository.getConfig(repoFullName)
                .orElseThrow(() -> new NotFoundException("OIDC integration for repository '%s' not found.".formatted(repoFullName)));

        // A missing prData or an id of 0 both count as no pull request recorded.
        if (config.prData() == null || config.prData().id() == 0) {
            throw new BadRequestException("Pull request data not found for installationId: " + config.repository().installationId());
        }

        try {
            log.debug("Getting pull request for repository: {}", repoFullName);
            RepositoryOuterClass.GetPullRequestResponse prResponse = centralIntegrationClient.getPullRequest(
                    config.repository().installationId(),
                    config.repository().organization(),
                    config.repository().name(),
                    config.prData().id()
            );
            GithubPRData prData = mapper.map(prResponse);
            // The fresh data replaces the stored prData, so later reads see the latest PR state.
            storePullRequests(Map.of(repoFullName, prData));
            return prData;
        } catch (Exception e) {
            log.warn("Failed to get pull request for installationId: {}, organization: {}, repositoryName: {}, prId: {}",
                    config.repository().installationId(),
                    config.repository().organization(),
                    config.repository().name(),
                    config.prData().id(),
                    e);
            // The original exception is not attached as the cause; it appears only in the warning
            // log above.
            throw new BadRequestException("Failed to get pull request for installationId: " + config.repository().installationId());
        }
    }
}
