package org.jalrenor.access.server.service.communication.centralintegration;

import com.jalrenor.centralintg.v1.github.repository.GithubRepositoryOuterClass;
import com.jalrenor.centralintg.v1.installation.Installation.GetInstallationsResponse;
import com.jalrenor.centralintg.v1.repository.RepositoryOuterClass.GetPullRequestResponse;
import com.jalrenor.centralintg.v1.repository.RepositoryOuterClass.Repository;
import com.jalrenor.centralintg.v1.repository.RepositoryOuterClass.SearchRepositoriesResponse;

import java.util.List;
import java.util.Map;

import org.jalrenor.access.server.model.integration.github.GithubRepository;

/**
 * Client of the central integration service (the GitHub app), SaaS only.
 */
public interface CentralIntegrationClient {

    List<Repository> getRepositories();

    GithubRepositoryOuterClass.ListAppRepositoriesResponse getRepositories(String orgName, int page, int limit);

    SearchRepositoriesResponse searchRepository(String orgName, String query, int page, int limit);

    /**
     * @return organization names by installation id
     */
    Map<String, String> getInstallationToOrganizationMapping();

    String getOrganizationByExternalId(String externalId);

    List<GetInstallationsResponse> getInstallations();

    /**
     * @param url the central base URL to call instead of the default one; blank for the default
     */
    InstallationSessionData getInstallationSessionData(String url);

    GetPullRequestResponse getPullRequest(String installationId, String organization, String repositoryName, int prId);

    /**
     * Creates the workflow pull request in each repository.
     *
     * @param baseUrl the central base URL to call instead of the default one; blank for the default
     */
    PullRequestCreationResult createPullRequests(List<GithubRepository> repositories, String baseUrl);
}
