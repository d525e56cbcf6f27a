/*
 * Supplies the access token for the preemptive authentication interceptor. It creates the token
 * from the fixed TokenSpec on first use, and replaces it whenever it lacks a value or fails
 * verification by the authentication service.
 */
package org.jalrenor.access.server.service.sync.adapter;

import org.jalrenor.access.http.auth.PreemptiveAccessAuthInterceptor;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.token.TokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.access.token.JwtAccessToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenServicePreemptiveAccessAuthInterceptor extends PreemptiveAccessAuthInterceptor {
    private static final Logger log =
            LoggerFactory.getLogger(TokenServicePreemptiveAccessAuthInterceptor.class);
    private TokenService tokenService;
    private AuthenticationService authenticationService;
    private TokenSpec tokenSpec;
    /**
     * Volatile, so a token created on one request thread is seen by other threads using the shared
     * client.
     */
    private volatile JwtAccessToken token;

    public TokenServicePreemptiveAccessAuthInterceptor(TokenService tokenService,
            AuthenticationService authenticationService, TokenSpec tokenSpec) {
        this.tokenService = tokenService;
        this.authenticationService = authenticationService;
        this.tokenSpec = tokenSpec;
    }

    protected String getOrCreateToken() {
        if (token == null || token.getTokenValue() == null) {
            log.debug("No token exists -> generating new access token");
            createNewToken();
        } else {
            // Every request verifies the cached token, so a token that stops verifying is replaced
            // on the request that detects it rather than sent again.
            if (!authenticationService.verifyToken(token.getTokenValue()).isSuccessful()) {
                log.debug("Token in invalid -> generating new access token");
                createNewToken();
            }
        }
        return token.getTokenValue();
    }

    private void createNewToken() {
        token = this.tokenService.createToken(tokenSpec).getAccessToken();
    }
}
