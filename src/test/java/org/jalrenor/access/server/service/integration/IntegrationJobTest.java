package org.jalrenor.access.server.service.integration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.grpc.Server;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.net.URLEncodedUtils;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.mapping.ConfigCentralIntegrationImpl;
import org.jalrenor.access.server.config.mapping.ConfigCentralIntegrationItemImpl;
import org.jalrenor.access.server.model.CentralIntegrationEntity;
import org.jalrenor.access.server.model.IntegrationEntity;
import org.jalrenor.access.server.model.integration.github.GithubRepository;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.communication.centralintegration.CentralIntegrationGrpcClient;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServiceImpl;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.entitlements.EntitlementService;
import org.jalrenor.access.server.service.entitlements.Requirement;
import org.jalrenor.access.server.service.entitlements.Result;
import org.jalrenor.access.server.service.integration.github.GithubGrpcMapper;
import org.jalrenor.access.server.service.integration.github.GithubOIDCConfigRepository;
import org.jalrenor.access.server.service.integration.github.GithubPR;
import org.jalrenor.access.server.service.integration.github.GithubPullRequestServiceImpl;
import org.jalrenor.access.server.service.integration.github.GithubServiceImpl;
import org.jalrenor.access.server.service.metrics.backoffice.AccessBackofficeMetricsService;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.access.server.service.token.OIDCTokenRequestEntityModel;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.jalrenor.access.server.testsupport.perms.Principals;
import org.jalrenor.stubs.centralintegration.CentralIntegrationStandIn;
import org.jalrenor.stubs.router.RouterPortServer;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

class IntegrationJobTest {

    /**
     * Static so the static helpers client and github can reach the same beans.
     */
    private static final ApplicationContext context = AccessTestServer.context();
    private final IntegrationServiceImpl integrations = context.getBean(IntegrationServiceImpl.class);

    /**
     * Authenticates the token from the loopback address and makes the result the current login;
     * the test passes the app's secret, so the token calls that follow run as the integration
     * client.
     */
    private void loginWithToken(String token) {
        AuthenticationService authentication = context.getBean(AuthenticationService.class);
        authentication.login(authentication.authenticate(token, null, null, "127.0.0.1"));
    }

    @Test
    void anAppIntegrationExchangesAUsersCodeForTokens() {
        Principals.loginAsAdmin(context);
        Principals.createUser(context, "it-dave");
        // The redirect URI and scope given here are the ones the authorize URL below sends back.
        IntegrationEntity app = integrations.createIntegration(IntegrationEntity.builder().templateId("0").name("it-app")
                .redirectUri("http://127.0.0.1:9/callback").scope("applied-permissions/user").custom(true).build());
        String clientId = app.getClientId();
        assertThat(integrations.listIntegrations()).containsKey(clientId);
        // The secret is present on the entity returned by creation, which is used later as a login
        // token, but a later read returns null.
        assertThat(integrations.getIntegration(clientId).orElseThrow().getSecret()).isNull();

        Principals.loginAs(context, "it-dave");
        // Run as it-dave, authorize returns a redirect location: the callback URI with the state
        // echoed and a one-time code.
        String location = integrations.authorize(clientId, "http://127.0.0.1:9/authorize?client_id=" + clientId
                + "&response_type=code&scope=applied-permissions/user&state=st1");
        // Parses the query after the first question mark into a map; Collectors.toMap would throw
        // if a parameter name repeated.
        Map<String, String> redirect = URLEncodedUtils.parse(location.substring(location.indexOf('?') + 1), StandardCharsets.UTF_8)
                .stream().collect(Collectors.toMap(NameValuePair::getName, NameValuePair::getValue));
        assertThat(location).startsWith("http://127.0.0.1:9/callback?");
        assertThat(redirect).containsEntry("state", "st1").containsKey("code");

        loginWithToken(app.getSecret());
        CreatedSignedToken userToken = integrations.tokenExchange(clientId, redirect.get("code"));
        // The access token subject joins the client id and the user: clientId/users/it-dave.
        assertThat(userToken.getAccessToken().getSubject()).isEqualTo(clientId + "/users/it-dave");
        assertThat(userToken.getRefreshToken()).isNotBlank();

        // The test logs in with the app secret again before the refresh call.
        loginWithToken(app.getSecret());
        assertThat(integrations.refreshToken(clientId, userToken.getRefreshToken()).getAccessToken().getSubject())
                .isEqualTo(clientId + "/users/it-dave");
        // A changed code is refused with a runtime exception.
        assertThatThrownBy(() -> integrations.tokenExchange(clientId, redirect.get("code") + "x")).isInstanceOf(RuntimeException.class);

        Principals.loginAsAdmin(context);
        // As admin, it-dave's authorizations list exactly this app. Deleting the app then removes
        // it from lookups.
        assertThat(integrations.getAuthorizations("it-dave", false)).extracting(IntegrationEntity::getClientId).containsExactly(clientId);
        integrations.deleteIntegration(clientId);
        assertThat(integrations.getIntegration(clientId)).isEmpty();
    }

    @Test
    void aTenantIsBoundThroughTheCentralIntegrationCallback() throws Exception {
        InternalConfigurationServiceImpl configuration = context.getBean(InternalConfigurationServiceImpl.class);
        try (CentralIntegrationStandIn stand = new CentralIntegrationStandIn()) {
            // atomicUpdateConfiguration passes the current configuration to the lambda and stores
            // the value it returns. The cast to the implementation gives access to setEnabled and
            // setIntegrations.
            configuration.atomicUpdateConfiguration(c -> {
                ConfigCentralIntegrationImpl central = (ConfigCentralIntegrationImpl) c.getCentralIntegrations();
                central.setEnabled(true);
                central.setIntegrations(List.of(new ConfigCentralIntegrationItemImpl("githubcloud", "GitHub",
                        "https://central.example/done", stand.getCallbackUrl(), "https://central.example/revoke", null)));
                return c;
            });
            CentralIntegrationEntity request = CentralIntegrationEntity.builder().type("githubcloud").state("s-42").build();

            // Binding posts the state and type to the item's callback and returns the item's first
            // URL. The posted body carries the state, the type and an empty tenant_id.
            assertThat(integrations.bindTenantToIntegration(request)).isEqualTo("https://central.example/done");
            assertThat(stand.callbacks).singleElement().satisfies(body ->
                    assertThat(body).contains("\"state\":\"s-42\"", "\"type\":\"githubcloud\"", "\"tenant_id\":\"\""));

            // A 400 answer from the callback surfaces as IllegalArgumentException.
            stand.callbackStatus = 400;
            assertThatThrownBy(() -> integrations.bindTenantToIntegration(request)).isInstanceOf(IllegalArgumentException.class);
        } finally {
            configuration.atomicUpdateConfiguration(c -> {
                ((ConfigCentralIntegrationImpl) c.getCentralIntegrations()).setEnabled(false);
                ((ConfigCentralIntegrationImpl) c.getCentralIntegrations()).setIntegrations(null);
                return c;
            });
        }
    }

    @Test
    void githubRepositoriesGetOidcIntegrationsAndPullRequestsThroughTheCentralIntegration() throws Exception {
        Principals.loginAsAdmin(context);
        // Token settings used for every OIDC integration created below; the scope is checked again
        // through getMapping.
        OIDCTokenRequestEntityModel tokenSpec = new OIDCTokenRequestEntityModel();
        tokenSpec.setScope("applied-permissions/groups:readers");
        tokenSpec.setExpiresIn(600L);
        try (CentralIntegrationStandIn central = new CentralIntegrationStandIn()) {
            // Two repositories of the acme organization under the same installation, inst-1.
            central.repositories.add(CentralIntegrationStandIn.repository(1, "acme", "api", "inst-1"));
            central.repositories.add(CentralIntegrationStandIn.repository(2, "acme", "web", "inst-1"));
            Server router = RouterPortServer.serve(AccessTestServer.ROUTER_PORT, central.services());
            // the central entitlement, switched on here in the test only
            CentralIntegrationGrpcClient entitled = client(new EntitlementService() {
                @Override
                public Result isEntitled(Requirement requirement) {
                    // The test uses only the auth token; if a call consulted isEntitled, this
                    // throw would fail the test.
                    throw new UnsupportedOperationException();
                }

                @Override
                public String getCentralAuthToken() {
                    return "central-token";
                }
            });
            try {
                // the central integration needs the central entitlement, which the program does not have
                CentralIntegrationGrpcClient unentitled = client(context.getBean(EntitlementService.class));
                // Without a central auth token the call fails. The message may sit deeper in the
                // cause chain, so the check searches the whole stack trace.
                assertThatThrownBy(() -> github(unentitled).getRepositories()).hasStackTraceContaining("Central auth token is not set");
                // Shut down at once because it is not used again; the entitled client is shut down
                // in the finally block.
                unentitled.shutdown();

                GithubServiceImpl github = github(entitled);
                assertThat(github.getRepositories()).extracting(GithubRepository::name).containsExactlyInAnyOrder("api", "web");
                assertThat(github.getOrganizations()).containsExactly("acme");
                assertThat(github.installationsExists()).isTrue();

                GithubRepository api = github.getRepositories().stream().filter(r -> r.name().equals("api")).findFirst().orElseThrow();
                assertThat(github.createOIDCIntegrations(List.of(api), tokenSpec, true, false, null))
                        .containsExactly(new GithubPR("acme/api", "https://github.example/acme/api/pull/1"));
                // The first committed file of the recorded pull request names the OIDC provider as
                // owner/repo@github.
                assertThat(central.pullRequests).singleElement().satisfies(pr -> assertThat(pr.getFilesToCommit(0).getContent())
                        .contains("oidc-provider-name: acme/api@github"));
                assertThat(github.getOIDCIntegrations()).singleElement()
                        .satisfies(config -> assertThat(config.prData().state()).isEqualTo("OPEN"));
                // The stored mapping keeps the scope from tokenSpec.
                assertThat(github.getMapping("acme", "api").getScope()).isEqualTo("applied-permissions/groups:readers");
                // Once api has an OIDC integration, getRepositories lists only web.
                assertThat(github.getRepositories()).extracting(GithubRepository::name).containsExactly("web");

                // the rest of the organization, page by page, without pull requests
                github.createOIDCIntegrationsForAllRepositories("acme", tokenSpec, false, null, null, false);
                // containsExactlyInAnyOrder would fail on a second api entry, so the bulk call
                // added web without duplicating api.
                assertThat(github.getOIDCIntegrations()).extracting(c -> c.repository().name()).containsExactlyInAnyOrder("api", "web");

                github.deleteOIDCIntegration("acme", "api");
                github.deleteOIDCIntegration("acme", "web");
                assertThat(github.getOIDCIntegrations()).isEmpty();
            } finally {
                entitled.shutdown();
                router.shutdownNow();
            }
        }
    }

    /** The central integration client, a bean of the program only where it runs as SaaS. */
    private static CentralIntegrationGrpcClient client(EntitlementService entitlements) {
        // Built with the caller's EntitlementService, so a test chooses whether a central auth
        // token exists; the configuration pool and multi-tenant service come from the context.
        return new CentralIntegrationGrpcClient(entitlements, context.getBean(InternalConfigurationServicePool.class),
                context.getBean(MultiTenantService.class));
    }

    /** The GitHub integration joined as the program joins it where the central integration client exists (SaaS). */
    private static GithubServiceImpl github(CentralIntegrationGrpcClient client) {
        // The same client goes to both the GitHub service and its pull-request service, and so
        // does the same GithubOIDCConfigRepository. Integrations saved while opening pull requests
        // therefore show in getOIDCIntegrations.
        InternalConfigurationServicePool pool = context.getBean(InternalConfigurationServicePool.class);
        GithubOIDCConfigRepository configs = context.getBean(GithubOIDCConfigRepository.class);
        GithubGrpcMapper mapper = context.getBean(GithubGrpcMapper.class);
        return new GithubServiceImpl(client, mapper, context.getBean(AccessBackofficeMetricsService.class),
                new GithubPullRequestServiceImpl(client, configs, mapper), configs, context.getBean(IntegrationService.class), pool);
    }
}
