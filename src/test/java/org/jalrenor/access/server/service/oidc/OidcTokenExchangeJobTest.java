package org.jalrenor.access.server.service.oidc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.jalrenor.access.server.testsupport.AccessTestServer.bean;

import java.util.List;
import java.util.Map;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.model.IdentityMapping;
import org.jalrenor.access.server.model.OIDCConfig;
import org.jalrenor.access.server.model.authentication.OAuthProviderSetting;
import org.jalrenor.access.server.model.authentication.OAuthProvidersGeneralSettings;
import org.jalrenor.access.server.security.authentication.UserLoginServiceImpl;
import org.jalrenor.access.server.service.auth.oauth.OAuthProvidersService;
import org.jalrenor.access.server.service.auth.oidc.OIDCService;
import org.jalrenor.access.server.service.configuration.ConfigurationService;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.access.server.service.token.GrantType;
import org.jalrenor.access.server.service.token.OIDCTokenRequestEntityModel;
import org.jalrenor.access.server.testsupport.auth.ServiceAdmin;
import org.jalrenor.stubs.oidc.OidcProviderStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * OIDC token exchange against a stand-in provider (discovery document and signing keys), OIDC configurations and
 * identity mappings, and OAuth provider settings.
 */
class OidcTokenExchangeJobTest {

    /**
     * Both beans are looked up when JUnit builds the test instance, which by default happens once
     * per test method, so every test reads them from the running test server.
     */
    private final OIDCService oidc = bean(OIDCService.class);
    private final OIDCTokenService exchange = bean(OIDCTokenService.class);

    @BeforeEach
    void plainHttpIssuerAllowed() throws Exception {
        // Logs in before the configuration merge so that it and every later service call in the
        // test run as the service admin.
        ServiceAdmin.login();
        // The stand-in provider speaks plain HTTP.
        bean(ConfigurationService.class).mergeConfiguration("security:\n  oidc:\n    enforce-tls: false\n");
        // The resolver of claims is static: the last server started (other tests start cluster nodes) set it.
        ClaimAttributeResolver.initialize(bean(ComplexPatternResolver.class));
    }

    @AfterEach
    void tlsEnforcedAgain() throws Exception {
        // JUnit runs this even when a test fails, so TLS enforcement is turned back on for the
        // tests that run after this class.
        bean(ConfigurationService.class).mergeConfiguration("security:\n  oidc:\n    enforce-tls: true\n");
    }

    @Test
    void anIdTokenMatchingAMappingIsExchangedForAnAccessToken() throws Exception {
        try (OidcProviderStandIn provider = new OidcProviderStandIn()) {
            // Audience "access" is the only audience this configuration accepts; the token minted
            // for "elsewhere" further down is refused for that reason.
            oidc.createOIDCConfig(OIDCConfig.builder().name("ci").issuerUrl(provider.getUrl()).providerType("generic").audience("access").build());
            // Priority 1, and both claims must match; the scope granted comes from the mapping
            // helper at the bottom of the class.
            oidc.createIdentityMapping("ci", mapping("main", 1, Map.of("repository", "org/app", "ref", "refs/heads/main")));
            assertThat(oidc.getOpenIdConfiguration("ci").getJwksUri()).isEqualTo(provider.getUrl() + "/keys");

            CreatedSignedToken token = exchange.tokenExchange(request(provider.idToken("access",
                    Map.of("sub", "repo:org/app", "repository", "org/app", "ref", "refs/heads/main", "actor", "octo"))));
            // The subject is built from the configuration name and the "actor" claim: "ci" plus
            // "octo" gives "ci/octo".
            assertThat(token.getAccessToken().getSubject()).isEqualTo("ci/octo");
            assertThat(token.getScope()).isEqualTo("applied-permissions/groups:readers");
            assertThat(token.getReferenceToken()).isNotBlank();

            // Claims that match no mapping, a wrong audience and a token signed by someone else are refused.
            assertThatThrownBy(() -> exchange.tokenExchange(request(provider.idToken("access",
                    Map.of("repository", "org/app", "ref", "refs/heads/dev"))))).isInstanceOf(ForbiddenException.class);
            assertThatThrownBy(() -> exchange.tokenExchange(request(provider.idToken("elsewhere",
                    Map.of("repository", "org/app", "ref", "refs/heads/main"))))).hasMessage("Invalid audience");
            try (OidcProviderStandIn other = new OidcProviderStandIn()) {
                String forged = other.idToken("access", Map.of("repository", "org/app", "ref", "refs/heads/main"));
                assertThatThrownBy(() -> exchange.tokenExchange(request(forged))).isInstanceOf(IllegalArgumentException.class);
            }

            // Groups from a list claim that holds a number, for a mapping with no scope (the trailing '|' adds no
            // pattern), and a workflow ref without '@'.
            OIDCTokenRequestEntityModel groupsSpec = new OIDCTokenRequestEntityModel();
            // With the claim "teams" holding [7, "dev"], the scope lists each value quoted and
            // separated by commas, with the number 7 written as "7", as the assertion below shows.
            groupsSpec.setGroupsPattern("teams|");
            // This mapping needs only repository org/groups, so "main" (which needs org/app)
            // cannot take these claims even though its priority is lower.
            oidc.createIdentityMapping("ci", IdentityMapping.builder().name("groups").priority(2)
                    .claims(Map.of("repository", "org/groups")).tokenSpec(groupsSpec).build());
            CreatedSignedToken grouped = exchange.tokenExchange(request(provider.idToken("access", Map.of("repository", "org/groups",
                    "teams", List.of(7, "dev"), "workflow_ref", "org/groups/.github/workflows/ci.yml"))));
            assertThat(grouped.getScope()).isEqualTo("applied-permissions/groups:\"7\",\"dev\"");
            oidc.deleteIdentityMapping("ci", "groups");

            // Deleting both mappings must leave the configuration with none before the
            // configuration itself is deleted.
            oidc.deleteIdentityMapping("ci", "main");
            assertThat(oidc.getAllIdentityMappings("ci")).isEmpty();
            oidc.deleteOIDCConfig("ci");
            assertThat(oidc.getOIDCConfig("ci")).isEmpty();
        }
    }

    @Test
    void identityMappingsAreTriedByPriorityAndMatchClaimPatterns() {
        // The matcher calls below only use the stored mappings, so this issuer URL is never
        // contacted in this test.
        oidc.createOIDCConfig(OIDCConfig.builder().name("ci-rules").issuerUrl("http://127.0.0.1:1").providerType("generic").build());
        // Priorities are 2, 1 and 3, so the lookups below show that a lower number is tried first
        // and is not just insertion order.
        oidc.createIdentityMapping("ci-rules", mapping("any-repo", 2, Map.of("repository", "org/*")));
        oidc.createIdentityMapping("ci-rules", mapping("main", 1, Map.of("repository", "org/app", "ref", "refs/heads/main")));
        oidc.createIdentityMapping("ci-rules", mapping("team", 3, Map.of("teams", List.of("blue", "red*"))));
        IdentityMappingMatcher matcher = bean(IdentityMappingMatcher.class);

        assertThat(matcher.getMatchingIdentityMapping("ci-rules", null, Map.of("repository", "org/app", "ref", "refs/heads/main"),
                null, false)).map(IdentityMapping::name).hasValue("main");
        // Ref refs/heads/dev fails "main", so matching falls through to "any-repo".
        assertThat(matcher.getMatchingIdentityMapping("ci-rules", null, Map.of("repository", "org/app", "ref", "refs/heads/dev"),
                null, false)).map(IdentityMapping::name).hasValue("any-repo");
        // Naming "any-repo" in the fourth argument selects it even though "main" would win on
        // priority for these claims.
        assertThat(matcher.getMatchingIdentityMapping("ci-rules", null, Map.of("repository", "org/app", "ref", "refs/heads/main"),
                "any-repo", false)).map(IdentityMapping::name).hasValue("any-repo");
        // Each pattern in the mapping's list finds an element of the claim list: "blue" matches
        // blue and "red*" matches red-1.
        assertThat(matcher.getMatchingIdentityMapping("ci-rules", null, Map.of("repository", "other/app", "teams", List.of("red-1", "blue")),
                null, false)).map(IdentityMapping::name).hasValue("team");
        assertThat(matcher.getMatchingIdentityMapping("ci-rules", null, Map.of("repository", "other/app", "teams", List.of("green", "blue")),
                null, false)).isEmpty();
        // claims that are not strings are compared by their text
        oidc.createIdentityMapping("ci-rules", mapping("protected", 4, Map.of("ref_protected", "true", "run_ids", "7")));
        // The boolean true is compared as "true", and the list [7, 8] matches "7" through its
        // element 7.
        assertThat(matcher.getMatchingIdentityMapping("ci-rules", null, Map.of("ref_protected", true, "run_ids", List.of(7, 8)),
                null, false)).map(IdentityMapping::name).hasValue("protected");
        oidc.deleteOIDCConfig("ci-rules");
    }

    @Test
    void aCapturedValueLandsInTheClaimAsItIs() {
        // The claim is substituted for {{sub}}, the regex is applied, and $1:$0 writes group 1, a
        // colon, then the whole match. The value holds '$' and '\', which are special in Java
        // replacement text, and both must come out unchanged: a$b\c-x gives a$b\c:a$b\c-x.
        assertThat(ClaimAttributeResolver.resolveClaims("{{sub}}|^(.+)-x$|$1:$0", Map.of("sub", "a$b\\c-x"), true))
                .containsExactly("a$b\\c:a$b\\c-x");
    }

    @Test
    void timedOutMatchesLeaveNoThreadBusyForTheNextOnes() {
        // Each of these slow matches outlasts the timeout; together they are one per carrier thread.
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            // The lazy group repeated ten times over 34 'a's, with a required "@corp" suffix that
            // is absent, can only fail after heavy backtracking, so each call gives up and returns
            // nothing.
            assertThat(ClaimAttributeResolver.resolveClaims("{{sub}}|^(\\w*?[a-z]){10}@corp$", Map.of("sub", "a".repeat(34)), true))
                    .isEmpty();
        }
        // A trivial match right after the slow ones must still return "octo", which shows that the
        // slow matches no longer hold the threads.
        assertThat(ClaimAttributeResolver.resolveClaims("{{sub}}|^(.+)$|$1", Map.of("sub", "octo"), true)).containsExactly("octo");
    }

    @Test
    void oauthProviderSettingsKeepTheirSecretEncrypted() {
        OAuthProvidersService oauth = bean(OAuthProvidersService.class);
        // The OAuth realm is switched on for this test only and switched off again at its end.
        bean(UserLoginServiceImpl.class).enableRealm(Realm.OAUTH.getName());
        oauth.create(OAuthProviderSetting.builder().name("gh").enabled(true).providerType("github").clientSecret("s3cr3t").build());
        // the general switch is stored at its first read, which the metrics may have made before any provider existed
        oauth.setGeneralSettings(new OAuthProvidersGeneralSettings(true));

        // Read with false, the stored secret differs from the plain text; read with true, it comes
        // back decrypted.
        assertThat(oauth.getSetting("gh", false).orElseThrow().clientSecret()).isNotEqualTo("s3cr3t");
        assertThat(oauth.getSetting("gh", true).orElseThrow().clientSecret()).isEqualTo("s3cr3t");
        // Only "gh" is listed, so no other test may leave an OAuth provider behind.
        assertThat(oauth.getOAuthProvidersUrlData()).extracting(data -> data.getName()).containsExactly("gh");
        oauth.delete("gh");
        assertThat(oauth.list()).isEmpty();
        bean(UserLoginServiceImpl.class).disableRealm(Realm.OAUTH.getName());
    }

    /**
     * Every mapping built here grants the same scope, which is the one the first exchange asserts
     * on.
     */
    private static IdentityMapping mapping(String name, int priority, Map<String, Object> claims) {
        OIDCTokenRequestEntityModel spec = new OIDCTokenRequestEntityModel();
        spec.setScope("applied-permissions/groups:readers");
        return IdentityMapping.builder().name(name).priority(priority).claims(claims).tokenSpec(spec).build();
    }

    /**
     * The "ci" after the ID token is the name of the configuration the first test creates; the
     * other arguments are null apart from a single true.
     */
    private static OIDCTokenExchangeModel request(String idToken) {
        return new OIDCTokenExchangeModel(GrantType.TokenExchange.getSignature(), OIDCTokenService.SUBJECT_TOKE_TYPE, idToken,
                "ci", null, null, null, null, true, null, null, null, null, null);
    }
}
