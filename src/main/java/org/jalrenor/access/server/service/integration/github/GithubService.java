/*
 * Declares the GitHub OIDC integration. It lists and searches repositories and organizations, and
 * creates OIDC integrations for chosen repositories or for all repositories of an organization. It
 * also reads and deletes those integrations and reads or updates identity mappings, per repository
 * or globally.
 */
package org.jalrenor.access.server.service.integration.github;

import java.util.Collection;
import java.util.List;

import org.jalrenor.access.server.model.integration.github.GithubInstallationSessionWithUrl;
import org.jalrenor.access.server.model.integration.github.GithubRepository;
import org.jalrenor.access.server.model.integration.github.SearchReposResults;
import org.jalrenor.access.server.service.token.OIDCTokenRequestEntityModel;

/**
 * GitHub OIDC integration: GitHub repositories (through the central integration service) that get
 * an OIDC configuration and an identity mapping on this server.
 */
public interface GithubService {

    List<GithubRepository> getRepositories();

    SearchReposResults searchRepositories(String orgName, String filter, int page, int limit);

    Collection<String> getOrganizations();

    String getOrganizationByExternalId(String externalId);

    /**
     * withPRs and async are flags passed by the caller. The result lists GithubPR values, each
     * holding a repository full name and a pull request URL.
     */
    List<GithubPR> createOIDCIntegrations(List<GithubRepository> repositories, OIDCTokenRequestEntityModel tokenSpec, boolean withPRs,
                                          boolean async, String baseUrl);

    /**
     * Uses the same flags as createOIDCIntegrations, but the repositories come from an
     * organization and a filter. The argument order differs: baseUrl comes before async here.
     */
    List<GithubPR> createOIDCIntegrationsForAllRepositories(String organization, OIDCTokenRequestEntityModel tokenSpec, boolean withPRs,
                                                            String filter, String baseUrl, boolean async);

    List<GithubOIDCConfig> getOIDCIntegrations();

    void deleteOIDCIntegration(String organization, String repository);

    /**
     * The global and per-repository mapping updates both take an OIDCTokenRequestEntityModel, the
     * same type getMapping returns.
     */
    void updateGlobalMapping(OIDCTokenRequestEntityModel tokenRequestEntityModel);

    void updateMapping(String organization, String repositoryName, OIDCTokenRequestEntityModel tokenRequestEntityModel);

    OIDCTokenRequestEntityModel getMapping(String organization, String repositoryName);

    boolean installationsExists();

    GithubInstallationSessionWithUrl getInstallationSessionDataWithBaseUrl(String url);
}
