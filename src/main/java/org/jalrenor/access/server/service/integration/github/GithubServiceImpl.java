package org.jalrenor.access.server.service.integration.github;

import com.jalrenor.centralintg.v1.github.repository.GithubRepositoryOuterClass;
import com.jalrenor.centralintg.v1.repository.RepositoryOuterClass;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.IdentityMapping;
import org.jalrenor.access.server.model.OIDCConfig;
import org.jalrenor.access.server.model.integration.github.GithubInstallationSessionWithUrl;
import org.jalrenor.access.server.model.integration.github.GithubRepository;
import org.jalrenor.access.server.model.integration.github.SearchReposPaginationInfo;
import org.jalrenor.access.server.model.integration.github.SearchReposResults;
import org.jalrenor.access.server.service.communication.centralintegration.CentralIntegrationClient;
import org.jalrenor.access.server.service.communication.centralintegration.InstallationSessionData;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.integration.IntegrationService;
import org.jalrenor.access.server.service.metrics.backoffice.AccessBackofficeMetricsService;
import org.jalrenor.access.server.service.token.OIDCTokenRequestEntityModel;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Service for managing OIDC integrations with GitHub repositories.
 * Handles two primary flows:
 * - Single repository integration: Creates OIDC config for one repository with optional PR creation
 * - Bulk integration: Imports all repositories from a GitHub organization and creates integrations for each
 * The service coordinates repository discovery, OIDC configuration management, PR creation, and metrics logging.
 */
@Slf4j
@Service
public class GithubServiceImpl implements GithubService {

    private static final String FEATURE_OIDC_INTEGRATION = "jfac_githubapp_oidc_integration";
    private static final String INTEGRATION_TYPE = "githubcloud";

    private final CentralIntegrationClient centralIntegrationGrpcClient;
    private final GithubGrpcMapper mapper;
    private final AccessBackofficeMetricsService metricsService;
    private final GithubPullRequestService pullRequestService;
    private final GithubOIDCConfigRepository oidcConfigRepository;
    private final IntegrationService integrationService;
    private final InternalConfigurationServicePool configurationServicePool;

    public GithubServiceImpl(
            @Lazy CentralIntegrationClient centralIntegrationGrpcClient,
            GithubGrpcMapper mapper,
            AccessBackofficeMetricsService metricsService,
            GithubPullRequestServiceImpl pullRequestService,
            GithubOIDCConfigRepository oidcConfigRepository,
            IntegrationService integrationService, InternalConfigurationServicePool configurationServicePool
    ) {
        this.centralIntegrationGrpcClient = centralIntegrationGrpcClient;
        this.mapper = mapper;
        this.metricsService = metricsService;
        this.pullRequestService = pullRequestService;
        this.oidcConfigRepository = oidcConfigRepository;
        this.integrationService = integrationService;
        this.configurationServicePool = configurationServicePool;
    }

    /**
     * Fetches all GitHub repositories accessible via the central integration service.
     * Filters out repositories that already have OIDC integrations configured to avoid duplicates.
     *
     * @return list of GitHub repositories available for OIDC integration setup
     */
    @Override
    public List<GithubRepository> getRepositories() {
        // Matching relies on the gRPC full name having the same "organization/name" form that
        // getRepoFullName builds for stored configs. The comparison is exact and case-sensitive.
        Set<String> existingFullNames = getExistingRepositoryFullNames();
        log.debug("Fetching repositories from central integration service, excluding existing repositories: {}",
                existingFullNames);

        List<RepositoryOuterClass.Repository> repositories = centralIntegrationGrpcClient.getRepositories()
                .stream()
                .filter(repository -> !existingFullNames.contains(repository.getFullName()))
                .toList();

        return mapper.mapResponse(repositories);
    }

    /**
     * Searches for GitHub repositories within an organization.
     * Note: OIDC integration filtering is not applied here - all searched repositories are returned.
     *
     * @param orgName the GitHub organization to search within
     * @param filter  optional search term to filter repositories by name
     * @param page    the page number to retrieve (1-based)
     * @param limit   number of results per page
     * @return a SearchReposResults object containing repositories and pagination information
     */
    @Override
    public SearchReposResults searchRepositories(String orgName, String filter, int page, int limit) {
        String query = buildSearchQuery(orgName, filter);

        RepositoryOuterClass.SearchRepositoriesResponse response = centralIntegrationGrpcClient.searchRepository(orgName, query, page, limit);
        // Unlike getRepositories, matches are flagged rather than removed, so the page keeps the
        // size and order of the remote pagination and stays consistent with totalCount.
        Set<String> existingRepoNames = getExistingRepositoryFullNames();

        List<GithubRepository> githubRepositories = response.getRepositoriesList().stream()
                .map(repo -> {
                    GithubRepository baseRepo = mapper.mapResponse(repo);
                    // The mapped repository is rebuilt only to set hasOidcIntegration. Any field
                    // added to GithubRepository must also be copied here, or search results drop
                    // it.
                    return GithubRepository.builder()
                            .id(baseRepo.id())
                            .name(baseRepo.name())
                            .url(baseRepo.url())
                            .installationId(baseRepo.installationId())
                            .organization(baseRepo.organization())
                            .defaultBranch(baseRepo.defaultBranch())
                            .hasOidcIntegration(existingRepoNames.contains(repo.getFullName()))
                            .build();
                })
                .toList();

        log.debug("Found {} repositories on page {} for organization {}",
                githubRepositories.size(), page, orgName);
        // The threshold is read from the current configuration on every call and only passed back
        // to the caller. Nothing in this service enforces it.
        int prThreshold = configurationServicePool.getInternalConfigurationService()
                .getConfiguration()
                .getSecurity()
                .getOidc()
                .getGithub()
                .getPrThreshold();
        // The integration count passed here is existingRepoNames.size(), which covers stored
        // integrations of every organization, not just orgName.
        return new SearchReposResults(
                githubRepositories,
                new SearchReposPaginationInfo(
                        response.getPagination().getNextPage(),
                        response.getPagination().getPrevPage(),
                        response.getPagination().getFirstPage(),
                        response.getPagination().getLastPage()
                ),
                response.getTotalCount(),
                existingRepoNames.size(),
                prThreshold
        );
    }

    /**
     * Builds the search query for GitHub repository search.
     * Includes fork:true to include forked repositories in search results.
     */
    private String buildSearchQuery(String orgName, String filter) {
        String baseQuery;
        // With orgName "my-org", filter "api" gives "api in:name org:my-org fork:true", and a
        // blank filter gives "org:my-org fork:true". The filter is inserted as-is, so any words it
        // contains become extra search terms.
        if (filter == null || filter.trim().isEmpty()) {
            baseQuery = "org:" + orgName;
        } else {
            baseQuery = filter + " in:name org:" + orgName;
        }
        // Include forked repositories
        return baseQuery + " fork:true";
    }

    /**
     * Retrieves the list of organizations accessible through GitHub installations.
     *
     * @return collection of organization names that have active GitHub installations
     */
    @Override
    public Collection<String> getOrganizations() {
        Map<String, String> organizations = centralIntegrationGrpcClient.getInstallationToOrganizationMapping();
        log.debug("Fetched {} organizations from central integration service", organizations.size());
        // The non-empty branch returns the map's values view, so an organization reached through
        // several installations appears more than once.
        if (organizations.isEmpty()) {
            return Collections.emptyList();
        }
        return organizations.values();
    }

    /**
     * Retrieves an organization by its external ID.
     *
     * @param externalId the external ID of the organization
     * @return the organization name
     * @throws NotFoundException if no organization is found with the given external ID
     */
    @Override
    public String getOrganizationByExternalId(String externalId) {
        log.debug("Fetching organization by external id: {}, from central integration service", externalId);
        String organization = centralIntegrationGrpcClient.getOrganizationByExternalId(externalId);
        // isEmpty treats both a null and an empty name from the client as not found.
        if (StringUtils.isEmpty(organization)) {
            throw new NotFoundException("Organization with external ID '%s' not found.".formatted(externalId));
        }
        return organization;
    }

    /**
     * Gets the set of repository full names that already have OIDC integrations configured.
     * Used to filter out repositories that shouldn't be processed again.
     */
    private Set<String> getExistingRepositoryFullNames() {
        List<GithubOIDCConfig> configs = oidcConfigRepository.getConfigs();

        // A null or empty result becomes an empty set, so callers never receive null.
        if (CollectionUtils.isEmpty(configs)) {
            return Collections.emptySet();
        }

        // Names are built the same way as config and mapping names. Duplicates collapse in the
        // set.
        return configs.stream()
                .map(oidcConfig -> GithubUtils.getRepoFullName(
                        oidcConfig.repository().organization(),
                        oidcConfig.repository().name()))
                .collect(Collectors.toSet());
    }

    /**
     * Creates OIDC integrations for a list of repositories.
     * This is the core method used by both single-repository and bulk flows.
     * The process involves:
     * 1. Build OIDC configurations for each repository
     * 2. Store the configurations and create identity mappings
     * 3. Log metrics for tracking
     * 4. Optionally create pull requests with OIDC workflow files
     *
     * @param repositories the list of GitHub repositories to integrate
     * @param tokenSpec    the token specification defining access scope and permissions
     * @param withPRs      whether to create pull requests with OIDC workflow files
     * @param async        whether to create pull requests asynchronously
     * @param baseUrl      the base URL passed to pull request creation
     * @return list of created pull requests when withPRs is true, empty list otherwise
     */
    @Override
    public List<GithubPR> createOIDCIntegrations(
            List<GithubRepository> repositories,
            OIDCTokenRequestEntityModel tokenSpec,
            boolean withPRs,
            boolean async,
            String baseUrl
    ) {
        // A null or empty list returns before anything is stored. This means the
        // IllegalArgumentException in buildOidcIntegrations is never reached from here.
        if (CollectionUtils.isEmpty(repositories)) {
            return Collections.emptyList();
        }

        log.info("Creating OIDC integrations for {} repositories", repositories.size());

        List<GithubOIDCConfig> oidcConfigs = buildOidcIntegrations(repositories, withPRs);
        // Configs are written before mappings. Nothing here undoes the config upsert if a later
        // step throws.
        oidcConfigRepository.upsertConfigs(oidcConfigs);
        log.debug("Created {} OIDC configurations", oidcConfigs.size());

        List<IdentityMapping> identityMappings = buildIdentityMappings(oidcConfigs, tokenSpec);
        oidcConfigRepository.upsertMappings(identityMappings);
        log.debug("Created {} identity mappings", identityMappings.size());

        // One +1 metric is logged per input repository. deleteOIDCIntegration logs the matching -1
        // per repository.
        logMetrics(repositories, tokenSpec);

        // In this case the stored configs carry PR state NOT_TRIGGERED, set in
        // buildOidcIntegrations.
        if (!withPRs) {
            return Collections.emptyList();
        }

        log.debug("Creating pull requests for OIDC integrations, using base URL: {}", baseUrl);
        if (async) {
            // Runs on the common ForkJoinPool. The caller gets an empty list immediately and never
            // sees the result or any exception from createPullRequests.
            CompletableFuture.runAsync(() -> pullRequestService.createPullRequests(repositories, baseUrl));
            return Collections.emptyList();
        } else {
            Map<String, GithubPRData> pullRequests = pullRequestService.createPullRequests(repositories, baseUrl);
            // Each map key becomes the PR identifier, and list order follows the map's iteration
            // order.
            return pullRequests.entrySet().stream()
                    .map(entry -> new GithubPR(entry.getKey(), entry.getValue().url()))
                    .toList();
        }
    }

    /**
     * Logs OIDC integration metrics including repository details and token configuration.
     * Metrics are stored with labels for repository, organization, and optionally anonymized token scope.
     */
    private void logMetrics(List<GithubRepository> repositories, OIDCTokenRequestEntityModel tokenSpec) {
        log.info("Storing OIDC integration metrics for {} repositories", repositories.size());
        for (GithubRepository repo : repositories) {
            // A fresh map is used for each repository, so token labels never leak between metric
            // calls.
            Map<String, String> labels = new HashMap<>();
            labels.put("repository", repo.name());
            labels.put("organization", repo.organization());

            // Add anonymized scope for telemetry
            if (tokenSpec != null) {
                // When tokenSpec is null, only the repository and organization labels are sent.
                // The anonymized scope is the same for every repository and is recomputed per
                // iteration.
                String anonymizedScope = TokenScopeAnonymizer.extractAnonymizedScopeTypes(tokenSpec);
                if (anonymizedScope != null) {
                    labels.put("token_scope", anonymizedScope);
                }
                if (tokenSpec.getExpiresIn() != null) {
                    labels.put("token_expiration_in_seconds", tokenSpec.getExpiresIn().toString());
                }
            }

            metricsService.logMetric(
                    FEATURE_OIDC_INTEGRATION,
                    1L,
                    labels
            );
        }
    }

    /**
     * Creates identity mappings for OIDC configurations.
     * Each mapping defines the access token specification and claims required for JWT validation.
     *
     * @param oidcConfigs the OIDC configurations to create mappings for
     * @param tokenSpec   the token specification defining access scope and permissions
     * @return list of identity mappings
     */
    private List<IdentityMapping> buildIdentityMappings(List<GithubOIDCConfig> oidcConfigs, OIDCTokenRequestEntityModel tokenSpec) {
        return oidcConfigs.stream()
                .map(config -> {
                    String fullName = GithubUtils.getRepoFullName(config.repository().organization(), config.repository().name());

                    // The mapping name and the "repository" claim both use "organization/name".
                    // This is the key getMapping and deleteMapping look up, and it is the form of
                    // GitHub's repository claim. Every mapping gets priority 1 and the same
                    // tokenSpec.
                    return IdentityMapping.builder()
                            .priority(1)
                            .name(fullName)
                            .claims(Map.of("repository", fullName))
                            .tokenSpec(tokenSpec)
                            .build();
                })
                .toList();
    }

    /**
     * Builds OIDC integration models for the given repositories.
     * Each integration contains OIDC provider settings (GitHub's issuer URL)
     * and repository metadata, with PR state initialized based on whether PRs will be created.
     *
     * @return list of built OIDC integration models
     */
    private List<GithubOIDCConfig> buildOidcIntegrations(List<GithubRepository> repositories, boolean withPRs) {
        if (CollectionUtils.isEmpty(repositories)) {
            throw new IllegalArgumentException("No repositories provided for OIDC integration creation");
        }

        // The config name is the full repository name and the token issuer is the organization.
        // Repository fields are copied one by one, so hasOidcIntegration is not stored. PR state
        // starts as PROCESSING only when PRs will be created.
        return repositories.stream().map(repo ->
                GithubOIDCConfig.builder().oidcConfig(
                        OIDCConfig.builder()
                                .name(GithubUtils.getRepoFullName(repo.organization(), repo.name()))
                                .issuerUrl(GithubUtils.GITHUB_ISSUER_URL)
                                .providerType("GitHub")
                                .useDefaultProxy(true)
                                .strictConfiguration(true)
                                .tokenIssuer(repo.organization())
                                .description("JFrog GitHub OIDC integration for repository %s/%s"
                                        .formatted(repo.organization(), repo.name()))
                                .build())
                        .repository(GithubRepository.builder()
                                .id(repo.id())
                                .installationId(repo.installationId())
                                .organization(repo.organization())
                                .name(repo.name())
                                .url(repo.url())
                                .defaultBranch(repo.defaultBranch())
                                .build())
                        .prData(GithubPRData.builder()
                                .state(withPRs ? "PROCESSING" : "NOT_TRIGGERED")
                                .build())
                        .build()
        ).toList();
    }

    /**
     * Creates OIDC integrations for all repositories in a GitHub organization.
     * Can run synchronously (returns PR details) or asynchronously (returns empty list).
     * Automatically excludes repositories that already have OIDC integrations configured.
     *
     * @param organization the GitHub organization to import repositories from
     * @param tokenSpec    the token specification defining access scope and permissions
     * @param withPRs      whether to create pull requests with OIDC workflow files
     * @param filter       optional filter to match specific repositories by name
     * @param baseUrl      the base URL passed to pull request creation
     * @param async        whether to run the import asynchronously
     * @return list of created pull requests when async=false, empty list when async=true
     */
    @Override
    public List<GithubPR> createOIDCIntegrationsForAllRepositories(
            String organization,
            OIDCTokenRequestEntityModel tokenSpec,
            boolean withPRs,
            String filter,
            String baseUrl,
            boolean async
    ) {
        log.info("Starting OIDC integration import for organization '{}' (async={})", organization, async);

        // The async path returns at once on the common ForkJoinPool. Failures inside the import,
        // including page fetch errors, are logged, not reported to the caller.
        if (async) {
            CompletableFuture.runAsync(() ->
                    createOIDCIntegrationsForAllRepositoriesInternal(organization, tokenSpec, withPRs, filter, baseUrl)
            ).exceptionally(e -> {
                log.error("Asynchronous OIDC integration import for organization '{}' failed", organization, e);
                return null;
            });
            log.debug("OIDC integration import for organization '{}' started asynchronously", organization);
            return Collections.emptyList();
        }

        return createOIDCIntegrationsForAllRepositoriesInternal(organization, tokenSpec, withPRs, filter, baseUrl);
    }

    /**
     * Internal implementation for creating OIDC integrations for all repositories in an organization.
     * Iterates through all pages of repositories, filters out existing integrations, and creates new ones.
     */
    private List<GithubPR> createOIDCIntegrationsForAllRepositoriesInternal(
            String organization,
            OIDCTokenRequestEntityModel tokenSpec,
            boolean withPRs,
            String filter,
            String baseUrl
    ) {
        long startTime = System.currentTimeMillis();
        // This set is taken once before paging. Repositories integrated during the loop are not
        // added to it, so a repository listed on two pages would be upserted again.
        Set<String> existingRepoNames = getExistingRepositoryFullNames();
        log.debug("Excluding {} repositories that already have OIDC integrations", existingRepoNames.size());
        List<GithubPR> allPRs = new ArrayList<>();
        // Each request asks for 100 repositories.
        int pageSize = 100;
        int totalProcessed = 0;
        int page = 1;

        while (true) {
            PageResult pageResult = fetchAndFilterPage(organization, page, pageSize, filter, existingRepoNames);

            List<GithubRepository> filteredRepos = pageResult.filteredRepos();

            if (!filteredRepos.isEmpty()) {
                // A failure while integrating one page is logged, that page's repositories are
                // skipped, and paging continues. A failure in fetchAndFilterPage is outside this
                // try and aborts the whole import.
                try {
                    // PR creation is always synchronous per page here, even when the outer import
                    // itself runs asynchronously.
                    List<GithubPR> pagePRs = createOIDCIntegrations(filteredRepos, tokenSpec, withPRs, false, baseUrl);
                    allPRs.addAll(pagePRs);
                    totalProcessed += filteredRepos.size();

                    log.debug("Processed {} repositories from page {}", filteredRepos.size(), page);
                } catch (Exception e) {
                    log.error("Failed to create OIDC integrations for page {} ({} repositories), continuing with next page",
                            page, filteredRepos.size(), e);
                }
            }

            // Check if there's a next page
            Integer nextPage = pageResult.nextPage();
            // fetchAndFilterPage never returns null. A value of 0 is its end marker.
            if (nextPage == null || nextPage == 0) {
                break; // No more pages
            }
            // The loop terminates because fetchAndFilterPage only returns a next page greater than
            // the current one.
            page = nextPage;
        }

        long duration = System.currentTimeMillis() - startTime;
        int pagesProcessed = page; // page is the last page fetched (1-based)

        log.info("Completed OIDC integration import for organization '{}': {} repositories processed in {} pages (duration: {}ms)",
                organization, totalProcessed, pagesProcessed, duration);

        return allPRs;
    }

    /**
     * Fetches a single page of repositories from the central integration service,
     * filters out existing integrations, and maps to domain models.
     *
     * @param organization      the GitHub organization
     * @param page              the page number (1-based)
     * @param pageSize          the number of items per page
     * @param filter            optional name filter
     * @param existingRepoNames set of full repository names that already have OIDC integrations
     * @return the next page number (0 if this is the last page), and the filtered repositories
     */
    private PageResult fetchAndFilterPage(
            String organization,
            int page,
            int pageSize,
            String filter,
            Set<String> existingRepoNames
    ) {
        GithubRepositoryOuterClass.ListAppRepositoriesResponse response = centralIntegrationGrpcClient.getRepositories(organization, page, pageSize);

        List<GithubRepositoryOuterClass.GithubRepository> pageRepositories = response.getRepositoriesList();
        log.debug("Retrieved {} repositories from page {} for organization '{}'",
                pageRepositories.size(), page, organization);

        // Filtering happens locally after the fetch. A page can therefore yield no repositories
        // while later pages still match. Matching is a case-insensitive substring on the short
        // name: filter "API" matches "my-api-service".
        List<GithubRepository> filteredRepos = pageRepositories.stream()
                .filter(repo -> !existingRepoNames.contains(repo.getFullName()))
                .filter(repo -> StringUtils.isBlank(filter) ||
                        repo.getName().toLowerCase().contains(filter.toLowerCase()))
                .map(mapper::mapGithubResponse)
                .toList();

        log.debug("After filtering: {} repositories from page {} for organization '{}'",
                filteredRepos.size(), page, organization);

        // Determine next page
        int paginationNextPage = response.getPagination().getNextPage();
        // For page 3, a next page of 4 gives 4, while 0, 2 or 3 give 0. This stops the loop from
        // revisiting or repeating pages.
        Integer nextPage = (paginationNextPage > page && paginationNextPage > 0) ? paginationNextPage : 0;

        return new PageResult(filteredRepos, nextPage);
    }

    /**
     * Result of fetching a page of repositories.
     * Contains the filtered repositories and the next page number (or 0 if last page).
     */
    private record PageResult(List<GithubRepository> filteredRepos,
                              Integer nextPage) {
    }

    /**
     * Retrieves all configured OIDC integrations.
     *
     * @return list of all OIDC configurations for GitHub repositories
     */
    @Override
    public List<GithubOIDCConfig> getOIDCIntegrations() {
        return oidcConfigRepository.getConfigs();
    }

    /**
     * Deletes an OIDC integration for a specific repository.
     * Removes the OIDC configuration, identity mapping, and logs a metric to decrement the count.
     * Does not remove GitHub Actions workflows or secrets that may exist in the repository.
     *
     * @param organization the GitHub organization name
     * @param repository   the repository name (without organization prefix)
     */
    @Override
    public void deleteOIDCIntegration(String organization, String repository) {
        String fullName = GithubUtils.getRepoFullName(organization, repository);
        // The config and mapping are both deleted by the same "organization/name" key they were
        // stored under. The decrement metric carries only repository and organization labels.
        oidcConfigRepository.deleteConfig(fullName);
        oidcConfigRepository.deleteMapping(fullName);

        metricsService.logMetric(
                FEATURE_OIDC_INTEGRATION,
                -1L, // decrement
                Map.of("repository", repository, "organization", organization)
        );
    }


    /**
     * Updates tokenSpec field across all identity mappings.
     *
     * @param tokenRequestEntityModel new global OIDCTokenRequestEntityModel for all repos
     */
    @Override
    public void updateGlobalMapping(OIDCTokenRequestEntityModel tokenRequestEntityModel) {
        // Only tokenSpec is replaced. Name, priority and claims of each stored mapping are kept.
        oidcConfigRepository.updateAllMappings(im -> im.toBuilder().tokenSpec(tokenRequestEntityModel).build());
    }

    /**
     * Updates tokenSpec fields on an identity mapping on a single repository level.
     *
     * @param organization            GitHub org
     * @param repositoryName          GitHub repo name
     * @param tokenRequestEntityModel new tokenSpec
     */
    @Override
    public void updateMapping(String organization, String repositoryName, OIDCTokenRequestEntityModel tokenRequestEntityModel) {
        String fullName = GithubUtils.getRepoFullName(organization, repositoryName);
        // Existence is checked first so that upsertMapping updates an existing mapping instead of
        // creating a new one for an unknown repository.
        if (oidcConfigRepository.getMapping(fullName).isEmpty()) {
            throw new NotFoundException("Identity mapping for repository '%s' not found".formatted(fullName));
        }
        oidcConfigRepository.upsertMapping(fullName, im -> im.toBuilder().tokenSpec(tokenRequestEntityModel).build());
    }

    /**
     * Gets the token specification of the identity mapping for a repository
     *
     * @param organization   GitHub org
     * @param repositoryName GitHub repo
     * @return token specification of the identity mapping
     */
    @Override
    public OIDCTokenRequestEntityModel getMapping(String organization, String repositoryName) {
        String fullName = GithubUtils.getRepoFullName(organization, repositoryName);
        log.debug("Getting global mapping for repository: {}", fullName);
        // A missing mapping surfaces as NotFoundException rather than a null tokenSpec.
        return oidcConfigRepository.getMapping(fullName)
                        .orElseThrow(() -> new NotFoundException("OIDC integration for repository '%s' not found.".formatted(fullName)))
                        .tokenSpec();
    }

    @Override
    public boolean installationsExists() {
        log.debug("Checking if GitHub installations exist");
        // Provider ids from all responses are flattened together. The result is true if any
        // response lists at least one id.
        List<String> installationIds = centralIntegrationGrpcClient.getInstallations().stream()
                .flatMap(getInstallationsResponse -> getInstallationsResponse.getProviderIdsList().stream())
                .toList();
        log.debug("Installations found: {}", installationIds);
        return CollectionUtils.isNotEmpty(installationIds);
    }

    /**
     * Requests a GitHub Installation Session ID and combines it with the central base URL
     *
     * @return the session secret together with the central base URL
     */
    @Override
    public GithubInstallationSessionWithUrl getInstallationSessionDataWithBaseUrl(String url) {
        log.debug("Requesting Session Installation ID with base URL");
        // The integration config must exist before a session is requested from the central
        // service.
        var config = integrationService.findConfig(INTEGRATION_TYPE);
        if (config == null) {
            log.error("No configuration found for integration type: {}", INTEGRATION_TYPE);
            throw new IllegalStateException("No configuration found for integration type: " + INTEGRATION_TYPE);
        }
        InstallationSessionData data = centralIntegrationGrpcClient.getInstallationSessionData(url);

        // A secret that is only whitespace is rejected as well.
        if (data.secret() == null || data.secret().trim().isEmpty()) {
            throw new IllegalStateException("Session secret cannot be null or empty");
        }

        try {
            // Extract central base URL (protocol + host + optional port) from the callback URI
            URL configUrl = new URL(config.getCallbackUri());
            String centralBaseUrl = configUrl.getProtocol() + "://" + configUrl.getHost() +
                    (configUrl.getPort() != -1 ? ":" + configUrl.getPort() : "");

            return new GithubInstallationSessionWithUrl(
                data.secret(),
                centralBaseUrl
            );
        } catch (Exception e) {
            log.error("Failed to parse config redirect URI: {}", config.getRedirectUri(), e);
            throw new IllegalArgumentException("Invalid config redirect URI: " + config.getRedirectUri(), e);
        }
    }
}
