package org.jalrenor.stubs.centralintegration;

import com.jalrenor.centralintg.v1.github.repository.GithubRepositoryOuterClass.GithubRepository;
import com.jalrenor.centralintg.v1.github.repository.GithubRepositoryOuterClass.ListAppRepositoriesRequest;
import com.jalrenor.centralintg.v1.github.repository.GithubRepositoryOuterClass.ListAppRepositoriesResponse;
import com.jalrenor.centralintg.v1.github.repository.GithubRepositoryResourceGrpc;
import com.jalrenor.centralintg.v1.installation.Installation;
import com.jalrenor.centralintg.v1.installation.InstallationResourceGrpc;
import com.jalrenor.centralintg.v1.repository.RepositoryOuterClass.CreateBranchAndCommitWithPullRequestRequest;
import com.jalrenor.centralintg.v1.repository.RepositoryOuterClass.CreateBranchAndCommitWithPullRequestResponse;
import com.jalrenor.centralintg.v1.repository.RepositoryOuterClass.CreateBranchAndCommitWithPullRequestResponses;
import com.jalrenor.centralintg.v1.repository.RepositoryOuterClass.CreatePullRequestResponse;
import com.jalrenor.centralintg.v1.repository.RepositoryOuterClass.GetRepositoriesRequest;
import com.jalrenor.centralintg.v1.repository.RepositoryOuterClass.GetRepositoriesResponse;
import com.jalrenor.centralintg.v1.repository.RepositoryOuterClass.Pagination;
import com.jalrenor.centralintg.v1.repository.RepositoryOuterClass.Repository;
import com.jalrenor.centralintg.v1.repository.RepositoryResourceGrpc;

import io.grpc.BindableService;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.jalrenor.stubs.http.LoopbackHttpServer;

/**
 * Stands in for the central-integration server: its HTTP callback that binds a tenant to an integration (records each
 * call and answers with {@link #callbackStatus}) and its gRPC API over the GitHub organizations, repositories,
 * installations and pull requests of its {@link #repositories}, pull requests recorded in {@link #pullRequests}.
 */
public class CentralIntegrationStandIn extends LoopbackHttpServer {

    public static final String CALLBACK_PATH = "/callback";

    public final List<Repository> repositories = new CopyOnWriteArrayList<>();
    /** The bodies of the callback calls. */
    public final List<String> callbacks = new CopyOnWriteArrayList<>();
    public final List<CreateBranchAndCommitWithPullRequestRequest> pullRequests = new CopyOnWriteArrayList<>();
    public volatile int callbackStatus = 201;

    public CentralIntegrationStandIn() throws IOException {
        super(0);
        server.createContext(CALLBACK_PATH, exchange -> {
            callbacks.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(callbackStatus, -1);
            exchange.close();
        });
        server.start();
    }

    public String getCallbackUrl() {
        return getUrl() + CALLBACK_PATH;
    }

    public static Repository repository(long id, String organization, String name, String installationId) {
        return Repository.newBuilder().setId(id).setName(name).setFullName(organization + "/" + name)
                .setUrl("https://github.example/" + organization + "/" + name).setOrganization(organization)
                .setDefaultBranch("main").setInstallationId(installationId).build();
    }

    /** The gRPC services, reached through the router ({@link RouterPortServer}). */
    public List<BindableService> services() {
        return List.of(new RepositoryResourceGrpc.RepositoryResourceImplBase() {
            @Override
            public void getRepositories(GetRepositoriesRequest request, StreamObserver<GetRepositoriesResponse> out) {
                out.onNext(GetRepositoriesResponse.newBuilder().addAllRepositories(repositories).build());
                out.onCompleted();
            }

            @Override
            public StreamObserver<CreateBranchAndCommitWithPullRequestRequest> createBranchAndCommitWithPullRequest(
                    StreamObserver<CreateBranchAndCommitWithPullRequestResponses> out) {
                return new StreamObserver<>() {
                    @Override
                    public void onNext(CreateBranchAndCommitWithPullRequestRequest request) {
                        pullRequests.add(request);
                        int id = pullRequests.size();
                        out.onNext(CreateBranchAndCommitWithPullRequestResponses.newBuilder().addResponses(
                                CreateBranchAndCommitWithPullRequestResponse.newBuilder()
                                        .setRepositoryFullName(request.getOwner() + "/" + request.getRepository())
                                        .setPullRequest(CreatePullRequestResponse.newBuilder().setId(id).setState("open")
                                                .setUrl(pullRequestUrl(request.getOwner(), request.getRepository(), id))))
                                .build());
                    }

                    @Override
                    public void onError(Throwable t) {
                        out.onError(t);
                    }

                    @Override
                    public void onCompleted() {
                        out.onCompleted();
                    }
                };
            }
        }, new InstallationResourceGrpc.InstallationResourceImplBase() {
            @Override
            public void getInstallations(Installation.GetInstallationsRequest request,
                                         StreamObserver<Installation.GetInstallationsResponse> out) {
                out.onNext(Installation.GetInstallationsResponse.newBuilder()
                        .addAllProviderIds(installationToOrganization().keySet()).build());
                out.onCompleted();
            }

            @Override
            public void getOrganizationsMapping(Installation.OrganizationMappingRequest request,
                                                StreamObserver<Installation.OrganizationMappingResponse> out) {
                out.onNext(Installation.OrganizationMappingResponse.newBuilder()
                        .putAllInstallationIdToOrganization(installationToOrganization()).build());
                out.onCompleted();
            }
        }, new GithubRepositoryResourceGrpc.GithubRepositoryResourceImplBase() {
            @Override
            public void listAppRepositories(ListAppRepositoriesRequest request, StreamObserver<ListAppRepositoriesResponse> out) {
                List<Repository> all = ofOrganization(request.getOrg());
                int from = Math.min(all.size(), (request.getPage() - 1) * request.getPerPage());
                int to = Math.min(all.size(), from + request.getPerPage());
                ListAppRepositoriesResponse.Builder response = ListAppRepositoriesResponse.newBuilder()
                        .setPagination(Pagination.newBuilder().setNextPage(to < all.size() ? request.getPage() + 1 : 0));
                all.subList(from, to).forEach(r -> response.addRepositories(GithubRepository.newBuilder().setId(r.getId())
                        .setName(r.getName()).setFullName(r.getFullName()).setUrl(r.getUrl()).setOrganization(r.getOrganization())
                        .setDefaultBranch(r.getDefaultBranch()).setInstallationId(r.getInstallationId())));
                out.onNext(response.build());
                out.onCompleted();
            }
        });
    }

    private List<Repository> ofOrganization(String organization) {
        return repositories.stream().filter(r -> r.getOrganization().equals(organization)).toList();
    }

    private Map<String, String> installationToOrganization() {
        return repositories.stream().collect(Collectors.toMap(Repository::getInstallationId, Repository::getOrganization, (a, b) -> a));
    }

    private static String pullRequestUrl(String owner, String repository, int id) {
        return "https://github.example/" + owner + "/" + repository + "/pull/" + id;
    }
}
