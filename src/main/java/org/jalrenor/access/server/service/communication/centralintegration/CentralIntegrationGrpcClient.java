/*
 * Gives typed access to the central integration gRPC service: repositories, installations,
 * organizations, pull requests and installation secrets. The bean is created only when
 * SaasCondition matches. Every call takes one shared channel from a Guava cache. The channel is
 * built on first use from the resolved URL, with four interceptors and no TLS, and is shut down
 * when it has gone an hour without access or when the bean is destroyed. Unary calls go through
 * callApi, and server-streaming calls go through callStreamApi, which reads the whole stream into
 * a list. Pull request creation uses a bidirectional stream: all requests are sent, then the
 * calling thread waits on a latch while a response observer fills success and failure maps.
 */
package org.jalrenor.access.server.service.communication.centralintegration;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalNotification;
import com.google.protobuf.GeneratedMessageV3;
import com.jalrenor.centralintg.v1.github.repository.GithubRepositoryOuterClass;
import com.jalrenor.centralintg.v1.github.repository.GithubRepositoryOuterClass.ListAppRepositoriesRequest;
import com.jalrenor.centralintg.v1.github.repository.GithubRepositoryResourceGrpc;
import com.jalrenor.centralintg.v1.installation.Installation.GetInstallationsRequest;
import com.jalrenor.centralintg.v1.installation.Installation.GetInstallationsResponse;
import com.jalrenor.centralintg.v1.installation.Installation.GetOrganizationRequest;
import com.jalrenor.centralintg.v1.installation.Installation.GetUrlSecretRequest;
import com.jalrenor.centralintg.v1.installation.Installation.OrganizationMappingRequest;
import com.jalrenor.centralintg.v1.installation.InstallationResourceGrpc;
import com.jalrenor.centralintg.v1.installation.InstallationResourceGrpc.InstallationResourceBlockingStub;
import com.jalrenor.centralintg.v1.repository.RepositoryOuterClass.CreateBranchAndCommitWithPullRequestRequest;
import com.jalrenor.centralintg.v1.repository.RepositoryOuterClass.CreateBranchAndCommitWithPullRequestResponse;
import com.jalrenor.centralintg.v1.repository.RepositoryOuterClass.CreateBranchAndCommitWithPullRequestResponses;
import com.jalrenor.centralintg.v1.repository.RepositoryOuterClass.CreatePullRequestResponse;
import com.jalrenor.centralintg.v1.repository.RepositoryOuterClass.FileToCommit;
import com.jalrenor.centralintg.v1.repository.RepositoryOuterClass.GetGithubPullRequestRequest;
import com.jalrenor.centralintg.v1.repository.RepositoryOuterClass.GetPullRequestRequest;
import com.jalrenor.centralintg.v1.repository.RepositoryOuterClass.GetPullRequestResponse;
import com.jalrenor.centralintg.v1.repository.RepositoryOuterClass.GetRepositoriesRequest;
import com.jalrenor.centralintg.v1.repository.RepositoryOuterClass.Repository;
import com.jalrenor.centralintg.v1.repository.RepositoryOuterClass.SearchRepositoriesRequest;
import com.jalrenor.centralintg.v1.repository.RepositoryOuterClass.SearchRepositoriesResponse;
import com.jalrenor.centralintg.v1.repository.RepositoryResourceGrpc;
import com.jalrenor.centralintg.v1.repository.RepositoryResourceGrpc.RepositoryResourceStub;

import io.grpc.ClientInterceptor;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.stub.AbstractAsyncStub;
import io.grpc.stub.AbstractStub;
import io.grpc.stub.StreamObserver;

import jakarta.annotation.PreDestroy;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Spliterators;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.StreamSupport;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringSubstitutor;
import org.jalrenor.access.common.rpc.GrpcUtils;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.model.integration.github.GithubRepository;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.entitlements.EntitlementService;
import org.jalrenor.access.server.service.jfconfig.client.interceptor.GrpcTraceInterceptor;
import org.jalrenor.access.server.service.saas.SaasCondition;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * gRPC client for the central integration service.
 * This client is responsible for managing the gRPC channel
 * and providing methods to interact with centralized integrations like GitHub.
 */
@Conditional(SaasCondition.class)
@Slf4j
@Component
public class CentralIntegrationGrpcClient implements CentralIntegrationClient {
    /**
     * Name of an environment variable; when its value is not blank, it replaces the router URL
     * from system configuration.
     */
    private static final String TEST_CENTRAL_INTEGRATION_URL = "TEST_CENTRAL_INTEGRATION_URL";
    /**
     * This constant and the six after it are the same for every generated pull request: branch,
     * workflow path, author, commit message, title and description.
     */
    private static final String BRANCH_NAME = "feature/jfrog-github-oidc-integration";
    private static final String FILE_PATH = ".github/workflows/jfrog-github-oidc-example.yml";
    private static final String AUTHOR_NAME = "JFrog";
    private static final String AUTHOR_EMAIL = "support@vendor.example";
    private static final String COMMIT_MESSAGE = "Add example workflow for GitHub OIDC integration";
    private static final String PR_TITLE = "Add JFrog GitHub OIDC Integration Workflow";
    private static final String PR_DESCRIPTION = "This PR adds a workflow example that demonstrates how to use JFrog's GitHub OIDC integration for secure authentication without storing credentials.";
    /**
     * Only the key "channel" is ever used, so the cache holds at most one channel; evicting it
     * shuts that channel down.
     */
    private final LoadingCache<String, ManagedChannel> channelSupplier;

    /**
     * Resolved once in the constructor, so a later change to the router URL is not seen by this
     * client.
     */
    private final String centralIntegrationUrl;
    private final ClientInterceptor[] interceptors;

    /**
     * interceptors is assigned after the cache is built, but no channel is built here; the loader
     * first runs on the first getChannel call, when both fields are set.
     */
    public CentralIntegrationGrpcClient(EntitlementService entitlementService,
                                        InternalConfigurationServicePool configurationService,
                                        MultiTenantService multiTenantService) {
        centralIntegrationUrl = resolveCentralIntegrationUrl(configurationService);
        channelSupplier = initChannelSupplier();
        interceptors = initClientInterceptors(entitlementService, configurationService, multiTenantService);
    }

    private String resolveCentralIntegrationUrl(InternalConfigurationServicePool configurationServicePool) {
        String testCentralIntegrationUrl = System.getenv(TEST_CENTRAL_INTEGRATION_URL);
        if (StringUtils.isNotBlank(testCentralIntegrationUrl)) {
            return testCentralIntegrationUrl;
        }
        return configurationServicePool.getSystemConfiguration().getRouterUrl();
    }

    /**
     * Initializes the channel supplier for the central integration service.
     * The supplier creates a managed channel to the central integration service,
     * which is used for gRPC communication.
     *
     * @return A configured channel supplier.
     */
    private LoadingCache<String, ManagedChannel> initChannelSupplier() {
        // Guava checks for expiry during cache operations, not on a timer, so an idle channel is
        // shut down on a later access. That access then builds a new channel.
        return CacheBuilder.newBuilder()
                .expireAfterAccess(1, TimeUnit.HOURS)
                .removalListener(this::onChannelEvict)
                .build(CacheLoader.from(this::buildChannel));
    }

    /**
     * Initializes the client interceptors for the gRPC client.
     *
     * @return An array of client interceptors.
     */
    private ClientInterceptor[] initClientInterceptors(EntitlementService entitlementService, InternalConfigurationServicePool configurationService, MultiTenantService multiTenantService) {
        // gRPC runs channel interceptors in reverse order of addition, so on each call
        // GrpcTraceInterceptor runs first and RequestOutLoggerInterceptor runs last.
        return new ClientInterceptor[]{
                new RequestOutLoggerInterceptor(),
                new CentralIntegrationTokenInterceptor(entitlementService),
                new CentralIntegrationTenantIdResolverInterceptor(configurationService, multiTenantService),
                new GrpcTraceInterceptor()};
    }

    /**
     * Builds a new gRPC channel to the central integration service.
     * This method is called by the channel supplier to create a new channel when needed.
     *
     * @param ignored An unused parameter required by the CacheLoader.
     * @return A managed channel to the central integration service.
     */
    private ManagedChannel buildChannel(String ignored) {
        try {
            // The URL is parsed only when a channel is built, so a malformed URL fails on the
            // first call, not at startup.
            URI uri = new URI(centralIntegrationUrl);
            return ManagedChannelBuilder.forAddress(uri.getHost(), uri.getPort())
                    .intercept(interceptors)
                    .usePlaintext()
                    .build();
        } catch (URISyntaxException e) {
            log.error("Unable to parse Router URL", e);
            // Thrown from inside the cache loader, so callers receive it wrapped in Guava's
            // UncheckedExecutionException, not as the ExecutionException handled in getChannel.
            throw new IllegalStateException("Unable to parse Router URL", e);
        }
    }

    @Override
    public List<Repository> getRepositories() {
        // The stream is read to its end first; then the repositories in every streamed message are
        // joined into one list in arrival order.
        var responses = callStreamApi(RepositoryResourceGrpc::newBlockingStub,
                stub -> stub.getRepositories(GetRepositoriesRequest.newBuilder().build()));

        return responses.stream()
                .flatMap(res -> res.getRepositoriesList().stream())
                .toList();
    }

    @Override
    public GithubRepositoryOuterClass.ListAppRepositoriesResponse getRepositories(String orgName, int page, int limit) {
        return callApi(GithubRepositoryResourceGrpc::newBlockingStub, stub -> stub.listAppRepositories(
                ListAppRepositoriesRequest.newBuilder()
                        .setOrg(orgName)
                        .setPerPage(limit)
                        .setPage(page)
                        .build()));
    }

    @Override
    public SearchRepositoriesResponse searchRepository(String orgName, String query, int page, int limit) {
        // Results are always requested in "desc" order; page and limit are passed through
        // unchanged.
        return callApi(RepositoryResourceGrpc::newBlockingStub, stub -> stub.searchRepositories(
                SearchRepositoriesRequest.newBuilder()
                        .setOrg(orgName)
                        .setQuery(query)
                        .setOrder("desc")
                        .setPerPage(limit)
                        .setPage(page)
                        .build()));
    }

    @Override
    public Map<String, String> getInstallationToOrganizationMapping() {
        var response = callApi(InstallationResourceGrpc::newBlockingStub, stub -> stub.getOrganizationsMapping(
                OrganizationMappingRequest.getDefaultInstance()));
        // Protobuf map getters return an unmodifiable view.
        return response.getInstallationIdToOrganizationMap();
    }

    @Override
    public String getOrganizationByExternalId(String externalId) {
        var response = callApi(InstallationResourceGrpc::newBlockingStub, stub -> stub.getOrganization(GetOrganizationRequest.newBuilder().setExternalId(externalId).build()));
        return response.getOrganization();
    }

    @Override
    public List<GetInstallationsResponse> getInstallations() {
        // The provider type is fixed, so only "githubcloud" installations are requested.
        return callStreamApi(InstallationResourceGrpc::newBlockingStub, stub -> stub.getInstallations(GetInstallationsRequest.newBuilder().setProviderType("githubcloud").build()));
    }

    @Override
    public InstallationSessionData getInstallationSessionData(String url) {
        // With a non-blank url, this one call goes through an extra base-URL interceptor; the
        // shared channel is not changed.
        var response = callApi(InstallationResourceGrpc::newBlockingStub, stub -> getInstallationSessionResourceStub(stub, url).getUrlSecret(GetUrlSecretRequest.newBuilder().build()));
        return new InstallationSessionData(response.getSecret());
    }

    /**
     * A null, empty or whitespace baseUrl returns the stub unchanged. Otherwise withInterceptors
     * returns a new stub, so the override applies only to calls made on that stub.
     */
    private static InstallationResourceBlockingStub getInstallationSessionResourceStub(InstallationResourceBlockingStub stub, String baseUrl) {
        if (StringUtils.isBlank(baseUrl)) {
            return stub;
        }
        return stub.withInterceptors(new BaseUrlOverrideInterceptor(baseUrl));
    }

    @Override
    public GetPullRequestResponse getPullRequest(String installationId, String organization, String repositoryName, int prId) {
        return callApi(RepositoryResourceGrpc::newBlockingStub, stub -> stub.getPullRequest(
                GetPullRequestRequest.newBuilder()
                        .setGithubPr(GetGithubPullRequestRequest.newBuilder()
                                .setInstallationId(installationId)
                                .setOwner(organization)
                                .setRepository(repositoryName)
                                .setPrId(prId)
                                .build())
                        .build()
        ));
    }

    @Override
    public PullRequestCreationResult createPullRequests(List<GithubRepository> repositories, String baseUrl) {
        // Builds one request per repository, then sends them all on one bidirectional stream.
        return createPrs(toFullRequest(repositories), baseUrl);
    }

    private PullRequestCreationResult createPrs(List<CreateBranchAndCommitWithPullRequestRequest> requests, String baseUrl) {
        // Response callbacks run on gRPC threads while this thread waits, so the results go into
        // concurrent maps keyed by "owner/repository".
        var successfulPRs = new ConcurrentHashMap<String, CreatePullRequestResponse>();
        var failedPRs = new ConcurrentHashMap<String, String>();
        // A count of one is released by either onError or onCompleted, whichever the stream ends
        // with.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        var streamError = new AtomicReference<Throwable>();

        // The returned observer is the request side of the stream; responses go to the observer
        // built by createResponseStreamObserver.
        StreamObserver<CreateBranchAndCommitWithPullRequestRequest> observer =
                callBidiStreamApi(RepositoryResourceGrpc::newStub, stub -> getRepositoryResourceStub(stub, baseUrl).createBranchAndCommitWithPullRequest(createResponseStreamObserver(successfulPRs, failedPRs, streamError, countDownLatch)));

        // All requests are sent before the stream is half-closed; the server ends the stream only
        // after onCompleted.
        requests.forEach(observer::onNext);
        observer.onCompleted();

        try {
            // Waits with no time limit until the server completes or fails the stream.
            countDownLatch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and goes on to build the result from whatever has
            // arrived so far.
            Thread.currentThread().interrupt();
            log.error("Interrupted while waiting for pull request creation to complete", e);
        }

        // A failed stream leaves the repositories it gave no result for failed with its error.
        if (streamError.get() != null) {
            // Example: requests for acme/a and acme/b, where acme/a succeeded before the stream
            // failed with message "UNAVAILABLE". acme/b is then recorded as failed with
            // "UNAVAILABLE". putIfAbsent keeps any error the server already sent for a repository,
            // and String.valueOf turns a null message into "null". The match depends on the
            // server's full names having the form owner + "/" + repository.
            requests.stream()
                    .map(request -> request.getOwner() + "/" + request.getRepository())
                    .filter(repositoryFullName -> !successfulPRs.containsKey(repositoryFullName))
                    .forEach(repositoryFullName -> failedPRs.putIfAbsent(repositoryFullName, String.valueOf(streamError.get().getMessage())));
        }
        if (!successfulPRs.isEmpty()) {
            log.debug("Successfully created pull requests: {}", successfulPRs);
        }
        if (!failedPRs.isEmpty()) {
            log.debug("Failed to create pull requests: {}", failedPRs);
        }

        // The result wraps the live concurrent maps filled above.
        return new PullRequestCreationResult(successfulPRs, failedPRs);
    }

    /**
     * Same blank check and per-stub override as getInstallationSessionResourceStub, but for the
     * async stub used by streaming calls.
     */
    private static RepositoryResourceStub getRepositoryResourceStub(RepositoryResourceStub stub, String baseUrl) {
        if (StringUtils.isBlank(baseUrl)) {
            return stub;
        }
        return stub.withInterceptors(new BaseUrlOverrideInterceptor(baseUrl));
    }

    private List<CreateBranchAndCommitWithPullRequestRequest> toFullRequest(List<GithubRepository> repos) {
        // Each repository's default branch is both the source and the target of its pull request.
        // The commit holds one workflow file whose provider name is built as
        // organization/name@github; for example, organization "acme" and name "api" give
        // "acme/api@github". The installation id becomes the provider id.
        return repos.stream()
                .map(repo -> CreateBranchAndCommitWithPullRequestRequest.newBuilder()
                        .setOwner(repo.organization())
                        .setRepository(repo.name())
                        .setSourceBranch(repo.defaultBranch())
                        .setNewBranchName(BRANCH_NAME)
                        .setCommitMessage(COMMIT_MESSAGE)
                        .setAuthorName(AUTHOR_NAME)
                        .setAuthorEmail(AUTHOR_EMAIL)
                        .addFilesToCommit(FileToCommit.newBuilder()
                                .setPath(FILE_PATH)
                                .setContent(getWorkflowTemplate(repo.organization() + "/" + repo.name() + "@github"))
                                .build())
                        .setPullRequestTitle(PR_TITLE)
                        .setPullRequestDescription(PR_DESCRIPTION)
                        .setTargetBranch(repo.defaultBranch())
                        .setProviderId(repo.installationId())
                        .build()).toList();
    }

    /**
     * One response message may carry results for several repositories, and each result is sorted
     * by its oneof case. A later result for the same repository in the same map replaces the
     * earlier one.
     */
    private StreamObserver<CreateBranchAndCommitWithPullRequestResponses> createResponseStreamObserver(ConcurrentHashMap<String, CreatePullRequestResponse> successfulPRs, ConcurrentHashMap<String, String> failedPRs, AtomicReference<Throwable> streamError, CountDownLatch countDownLatch) {
        return new StreamObserver<>() {
            @Override
            public void onNext(CreateBranchAndCommitWithPullRequestResponses response) {
                for (CreateBranchAndCommitWithPullRequestResponse res : response.getResponsesList()) {
                    switch (res.getResponseCase()) {
                        case PULL_REQUEST -> {
                            log.debug("Pull request created successfully for: {}", res.getRepositoryFullName());
                            successfulPRs.put(res.getRepositoryFullName(), res.getPullRequest());
                        }
                        case ERROR_MESSAGE -> {
                            log.debug("Failed to create pull request: {}", res.getErrorMessage());
                            failedPRs.put(res.getRepositoryFullName(), res.getErrorMessage());
                        }
                        // An unset result is only logged, so its repository stays out of both maps
                        // unless the stream later fails.
                        case RESPONSE_NOT_SET -> log.debug("Received empty response");
                    }
                }
            }

            @Override
            public void onError(Throwable t) {
                log.error("Errors occurred during pull request creation: ", t);
                // The error is stored before the latch is released; the latch makes it visible to
                // the waiting thread after await returns.
                streamError.set(t);
                countDownLatch.countDown();
            }

            @Override
            public void onCompleted() {
                log.info("Pull request creation stream completed");
                countDownLatch.countDown();
            }
        };
    }

    private String getWorkflowTemplate(String providerName) {
        String template = """
                name: "Setup JFrog CLI OIDC Example"
                on: push

                permissions:
                  # This is required for requesting the OIDC token
                  id-token: write
                  # This is required for actions/checkout
                  contents: read
                jobs:
                  build:
                    runs-on: ubuntu-latest
                    steps:
                      - name: Checkout
                        uses: actions/checkout@v4
                      - name: Setup JFrog CLI
                        uses: jfrog/setup-jfrog-cli@v4
                        env:
                          JF_URL: ${{ vars.JF_URL }}
                        with:
                          oidc-provider-name: ${OIDC_PROVIDER_NAME}

                      - name: Run JFrog CLI
                        run: |
                          # Ping the server
                          jf rt ping
                """;
        // Only ${OIDC_PROVIDER_NAME} has a value in the map. Other ${...} text, such as the GitHub
        // expression for JF_URL, has no value and is left unchanged by StringSubstitutor.
        return new StringSubstitutor(Map.of("OIDC_PROVIDER_NAME", providerName)).replace(template);
    }

    private <T extends GeneratedMessageV3, S extends AbstractStub<S>> T callApi(Function<ManagedChannel, S> stubSupplier, Function<S, T> apiCall) {
        // The channel is looked up on every call, so a channel rebuilt after eviction is picked
        // up.
        S stub = stubSupplier.apply(getChannel());
        return apiCall.apply(stub);
    }

    private <T extends GeneratedMessageV3, S extends AbstractStub<S>> List<T> callStreamApi(Function<ManagedChannel, S> stubSupplier, Function<S, Iterator<T>> apiCall) {
        var iterator = apiCall.apply(stubSupplier.apply(getChannel()));
        // The blocking iterator is read fully before returning; a stream failure surfaces as a
        // runtime exception while it is being read.
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, 0), false).toList();
    }

    private <T extends StreamObserver<?>, S extends AbstractAsyncStub<S>> T callBidiStreamApi(Function<ManagedChannel, S> stubSupplier, Function<S, T> apiCall) {
        // Returns the request-side observer that the caller writes to; nothing is sent until the
        // caller calls onNext.
        return apiCall.apply(stubSupplier.apply(getChannel()));
    }

    private ManagedChannel getChannel() {
        try {
            // A single fixed key means every caller shares the same channel.
            return channelSupplier.get("channel");
        } catch (ExecutionException e) {
            throw new IllegalStateException("GRPC channel is not initialized.");
        }
    }

    private void onChannelEvict(RemovalNotification<String, ManagedChannel> channelRemoval) {
        // Runs for expiry and for explicit invalidation alike, and receives the evicted channel.
        GrpcUtils.shutdown(channelRemoval.getValue());
    }

    @PreDestroy
    public void shutdown() {
        // Invalidation fires the removal listener, which shuts down the cached channel when the
        // bean is destroyed.
        channelSupplier.invalidateAll();
    }
}
