/*
 * Checks two pairing flows on the running test server, each acting as a caller whose rights come
 * only from the scope it logs in with. loginWith mints an internal token addressed to this access
 * server and logs it in through AuthenticationService. The @AfterEach logout clears that caller,
 * so the next test starts with nobody logged in. Service trust pairing tokens are verified here
 * and then exchanged, while Connect agent tokens are only parsed.
 */
package org.jalrenor.access.server.service.servicetrust;

import java.util.List;
import java.util.Set;

import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.model.TokenPrincipal;
import org.jalrenor.access.server.service.connect.ConnectAgentPairingService;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.JwtAccessTokenImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.jalrenor.access.server.testsupport.AccessTestServer.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Pairing tokens that other services trade for their own tokens: service trust and the Connect agent.
 */
class PairingTokensTest {

    /**
     * Clearing the login after each test matters because the first Connect call below must run
     * with no caller at all.
     */
    @AfterEach
    void logout() {
        bean(AuthenticationService.class).logout();
    }

    @Test
    void pairingTokenIsExchangedForTheUseCaseToken() {
        loginWith("applied-permissions/admin");
        ServiceTrustService serviceTrust = bean(ServiceTrustService.class);
        // The last argument is the service id that the exchange must repeat. The pairing token's
        // scope must be exactly the single pairing scope of UseCase.BRIDGE.
        CreatedSignedToken pairing = serviceTrust.createPairingToken(UseCase.BRIDGE, "http://bridge.local", "jfbrg@01pairing");
        assertEquals(List.of(UseCase.BRIDGE.getPairingTokenScope()), verified(pairing.getAccessToken().getTokenValue()).getScope());

        // The exchange passes back the same id, use case and URL together with the pairing token
        // value. The result must carry the bridge scope and an extension holding the URL joined
        // with the exchange path.
        CreatedSignedToken exchanged = serviceTrust.exchangeToken("jfbrg@01pairing", UseCase.BRIDGE, "http://bridge.local",
                pairing.getAccessToken().getTokenValue());
        assertTrue(exchanged.getAccessToken().getScope().contains("system:bridge:x"));
        assertTrue(exchanged.getAccessToken().getExtension().contains("http://bridge.local/api/v1/service_trust/exchange"));
    }

    @Test
    void connectAgentTokensNeedAnInternalConnectCaller() {
        ConnectAgentPairingService connect = bean(ConnectAgentPairingService.class);
        // Nothing has been logged in yet in this test, so the call must throw.
        assertThrows(RuntimeException.class, () -> connect.createConnectAgentPairingToken("proj1", "device-1"));

        loginWith("internal:agent:x");
        // made for the Connect service (its audience), so read here without verifying
        JwtAccessToken pairing = JwtAccessTokenImpl.parseTokenValue(connect.createConnectAgentPairingToken("proj1", "device-1"));
        // The subject puts the device id under a wildcard service, and the project key travels in
        // the extension as JSON.
        assertEquals("jfcapi@*/devices/device-1", pairing.getSubject());
        assertTrue(pairing.getExtension().contains("\"projectKey\": \"proj1\""));
        assertEquals(List.of("internal:connect-agent-trust/device:x"), JwtAccessTokenImpl.parseTokenValue(connect.createDeviceToken("device-1", 60)).getScope());
        // A project key of 41 characters is refused with IllegalArgumentException, while "proj1"
        // above is accepted.
        assertThrows(IllegalArgumentException.class, () -> connect.createConnectAgentPairingToken("p".repeat(41), "device-1"));
    }

    /**
     * Mints a token, without authentication or notification, whose audience is this access
     * server's own formatted id. It is logged in as a TokenPrincipal with two nulls and an empty
     * set, so the given scope alone decides what the following calls may do.
     */
    private static void loginWith(String scope) {
        JwtAccessToken token = bean(InternalTokenService.class).createInternalTokenWithoutAuthAndNotify(TokenSpec.create()
                .subject("jfrt@01pairingcaller").scope(scope)
                .audience(bean(AccessNodeIdProvider.class).getAccessServerId().getFormattedName())).getAccessToken();
        bean(AuthenticationService.class).login(new TokenPrincipal(token, null, null, Set.of()));
    }

    /**
     * Unlike JwtAccessTokenImpl.parseTokenValue, this goes through verification, so the scope it
     * returns comes from a token this server accepts.
     */
    private static JwtAccessToken verified(String tokenValue) {
        return bean(AuthenticationService.class).verifyToken(tokenValue).getAccessToken();
    }
}
