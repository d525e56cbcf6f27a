/*
 * Exercises JoinService on the shared test server. A client builds a join request as an HS256 JWT
 * that carries an issue time and its claims, signed with a key derived from the server's join key.
 * join() answers service nodes with an access token, and joinRouter() answers routers with a JWT
 * holding a token and certificates. After each call the tests look up node records in
 * AccessNodesStorage and check tokens through AuthenticationService. StaleTokenCleanupService then
 * removes old nodes and makes their tokens invalid. The helpers joinKey, request and isValid are
 * shared by all the tests.
 */
package org.jalrenor.access.server.service.registry;

import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.SecretKeySpec;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.model.EndpointImpl;
import org.jalrenor.access.server.model.ServiceNodeImpl;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.AccessNodesStorage;
import org.jalrenor.access.server.service.db.TopologyStorageService;
import org.jalrenor.access.server.startup.JoinKeyAccess;
import org.jalrenor.access.token.JwtToken;
import org.jalrenor.access.token.JwtTokenImpl;
import org.jalrenor.access.util.JoinKeyUtils;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.stubs.router.RouterStandIn;
import org.junit.jupiter.api.Test;

import static org.jalrenor.access.server.testsupport.AccessTestServer.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Services and routers joining the program with the join key, and the clean-up of stale nodes.
 */
class JoinServiceTest {

    /**
     * The version in this agent string, 7.1.0, is what the join stores as the node's version.
     */
    private static final String USER_AGENT = "client/jfrt/7.1.0 rev42";

    @Test
    void serviceJoinsWithTheJoinKeyAndReceivesItsToken() {
        JwtToken token = bean(JoinService.class).join(request(ClockUtils.epochMillis(), joinKey(),
                Map.of("serviceId", "jfrt@01joinsvc", "nodeId", "join-node-1")), USER_AGENT);

        assertTrue(isValid(token.getTokenValue()));
        assertEquals("7.1.0", bean(AccessNodesStorage.class).find("join-node-1", "jfrt@01joinsvc").orElseThrow().getVersion());
        // Joining a jfrt service also adds an inbound federation mapping from "jfrt@*", a wildcard
        // over the service type of "jfrt@01joinsvc".
        assertTrue(bean(AccessInternalConfigurationService.class).getConfiguration().getFederation().getInbound()
                .getServiceIdMapping().stream().anyMatch(mapping -> "jfrt@*".equals(mapping.getFrom())));
    }

    @Test
    void joinRequestMustBeRecentAndSignedWithTheJoinKey() {
        Map<String, Object> claims = Map.of("serviceId", "jfrt@01joinsvc", "nodeId", "join-node-2");
        JoinService joinService = bean(JoinService.class);
        // An issue time 31 seconds in the past is refused with a message about the creation time,
        // so an accepted request must be newer than that.
        String old = request(ClockUtils.epochMillis() - TimeUnit.SECONDS.toMillis(31), joinKey(), claims);
        // Signed with a key other than the server's join key, this request must fail verification.
        String foreign = request(ClockUtils.epochMillis(), "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef", claims);
        String fresh = request(ClockUtils.epochMillis(), joinKey(), claims);
        // Header and signature are taken from the valid token and only the payload is swapped, so
        // the signature no longer matches the content.
        String[] parts = fresh.split("\\.");
        String tampered = parts[0] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(
                "{\"serviceId\":\"jfrt@01intruder\",\"nodeId\":\"x\",\"iat\":9999999999}".getBytes()) + "." + parts[2];

        assertTrue(assertThrows(IllegalArgumentException.class, () -> joinService.join(old, USER_AGENT)).getMessage().contains("creation time"));
        assertThrows(IllegalArgumentException.class, () -> joinService.join(foreign, USER_AGENT));
        assertThrows(IllegalArgumentException.class, () -> joinService.join(tampered, USER_AGENT));
        // A string that is not a JWT at all is refused with the same exception type.
        assertThrows(IllegalArgumentException.class, () -> joinService.join("not a token", USER_AGENT));
        // None of the refused requests left a node record behind.
        assertTrue(bean(AccessNodesStorage.class).find("join-node-2", "jfrt@01joinsvc").isEmpty());
    }

    @Test
    void routerJoinChecksItsCheckUrlAndGetsASignedCertificate() throws Exception {
        try (RouterStandIn router = new RouterStandIn()) {
            // The router's check endpoint answers with this service id and node id, and the join
            // compares them with the claimed ids; a mismatch is tried below.
            router.setCheckHeaders("jfrou@01joinrouter", "router-node-1");
            // A fresh RSA public key, Base64 of its X.509 encoding, for which the server returns a
            // signed certificate.
            String publicKey = Base64.getEncoder().encodeToString(
                    KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
            Map<String, Object> claims = Map.of("serviceId", "jfrou@01joinrouter", "nodeId", "router-node-1", "nodeIp", "127.0.0.1",
                    "checkUrl", router.getUrl() + RouterStandIn.CHECK_PATH, "publicKey", publicKey);
            JoinService joinService = bean(JoinService.class);

            JwtToken reply = joinService.joinRouter(request(ClockUtils.epochMillis(), joinKey(), claims), USER_AGENT, false);
            // The reply itself is signed with the join key, so the router can verify it with the
            // same secret it used for the request.
            assertTrue(reply.verify(new SecretKeySpec(JoinKeyUtils.getSigningKey(joinKey()), "HS256")));
            // The access token is nested inside the reply as a claim and validates like any other
            // token.
            assertTrue(isValid(reply.getCustomClaimString("token")));
            assertNotNull(reply.getCustomClaimString("rootCert"));
            assertNotNull(reply.getCustomClaimString("signedCert"));

            // the node id is taken now, until the router registers or the entry goes stale
            assertThrows(AlreadyExistsException.class, () -> joinService.joinRouter(request(ClockUtils.epochMillis(), joinKey(), claims), USER_AGENT, false));
            // The check now answers with a different node id from the claimed one, so the join is
            // refused.
            router.setCheckHeaders("jfrou@01joinrouter", "another-node");
            assertThrows(IllegalArgumentException.class, () -> joinService.joinRouter(request(ClockUtils.epochMillis(), joinKey(), claims), USER_AGENT, true));
        }
    }

    @Test
    void staleNodesAndTheirTokensAreRemoved() {
        String token = bean(JoinService.class).join(request(ClockUtils.epochMillis(), joinKey(),
                Map.of("serviceId", "jfxr@01stalesvc", "nodeId", "stale-node")), USER_AGENT).getTokenValue();
        // A topology node with the same ids is inserted and stamped now, so the cleanup below has
        // an entry to remove.
        long now = ClockUtils.epochMillis();
        bean(TopologyStorageService.class).insertServiceNode(ServiceNodeImpl.builder().serviceId(ServiceId.fromFormattedName("jfxr@01stalesvc"))
                .nodeId("stale-node").routerId("stale-node").ip("127.0.0.2").state("HEALTHY").created(now).lastUpdated(now)
                .endpoints(List.of(EndpointImpl.builder().port(8082).secure(false).paths(List.of("/")).build())).build());

        // every node last updated before the cut-off is stale; this server's own entries are kept
        RemovedStaleDetails removed = bean(StaleTokenCleanupService.class).removeStaleBefore(ClockUtils.epochMillis() + 1, List.of("jfac"));

        // The counts are only bounded below because nodes left by other tests on the shared server
        // may be removed in the same pass.
        assertTrue(removed.getRemovedTopologyNodesCount() >= 1);
        assertTrue(removed.getRemovedAdminTokenCount() >= 1);
        assertTrue(bean(AccessNodesStorage.class).find("stale-node", "jfxr@01stalesvc").isEmpty());
        // The token issued at join no longer validates once its node is removed.
        assertFalse(isValid(token));
    }

    /**
     * The server's own join key, read through JoinKeyAccess, is what a valid request must be
     * signed with.
     */
    private static String joinKey() {
        return bean(JoinKeyAccess.class).getTokenSignatureVerifier();
    }

    /**
     * Both the HS256 signing key and the key id in the header are derived from the given key, so
     * signing with another key also changes the key id.
     */
    private static String request(long issuedAt, String key, Map<String, Object> claims) {
        JwtTokenImpl.Builder<?> builder = JwtTokenImpl.builder().issuedAt(issuedAt);
        claims.forEach(builder::customClaim);
        return builder.buildAndSign(new SecretKeySpec(JoinKeyUtils.getSigningKey(key), "HS256"), JoinKeyUtils.getKeyId(key)).getTokenValue();
    }

    /**
     * A token counts as valid when AuthenticationService verifies it for this server's own id.
     */
    private static boolean isValid(String token) {
        return bean(AuthenticationService.class).verifyToken(token, bean(AccessNodeIdProvider.class).getAccessServerId()).isSuccessful();
    }
}
