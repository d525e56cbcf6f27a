/*
 * Supplies the outgoing HTTP authentication with an internal JWT access token that is cached in
 * this interceptor and replaced when needed. The inherited interceptor calls getOrCreateToken,
 * which verifies the cached token through the authentication service, checks how close it is to
 * expiry, and asks the internal token service for a fresh one when either check fails or no token
 * exists yet. The single shared state is the volatile token field, which createNewToken replaces
 * as a whole.
 */
package org.jalrenor.access.server.service.communication.sync.adapter;

import java.util.concurrent.TimeUnit;

import org.jalrenor.access.http.auth.client5.PreemptiveAccessAuthInterceptor5;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.common.ClockUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interceptor which provides preemptive authentication using an internal access token.
 * The token is created when missing, invalid or about to expire.
 */
public class TokenServicePreemptiveAccessAuthInterceptor extends PreemptiveAccessAuthInterceptor5 {
    private static final Logger log = LoggerFactory.getLogger(TokenServicePreemptiveAccessAuthInterceptor.class);

    private final InternalTokenService internalTokenService;
    private final AuthenticationService authenticationService;
    private final TokenSpec tokenSpec;
    /**
     * Only createNewToken assigns this field, and it replaces the whole reference; volatile makes
     * a newly created token visible to every thread that later calls getOrCreateToken.
     */
    private volatile JwtAccessToken token;

    public TokenServicePreemptiveAccessAuthInterceptor(InternalTokenService internalTokenService,
            AuthenticationService authenticationService, TokenSpec tokenSpec) {
        this.internalTokenService = internalTokenService;
        this.authenticationService = authenticationService;
        this.tokenSpec = tokenSpec;
    }

    /**
     * The checks run in a fixed order: a missing token or token value first, then signature and
     * validity through verifyToken, and only for a verified token the five-second expiry window.
     * At most one new token is created per call, and the value read at the end is the one just
     * stored.
     */
    protected String getOrCreateToken() {
        if (token != null && token.getTokenValue() != null) {
            if (!authenticationService.verifyToken(token.getTokenValue()).isSuccessful()) {
                log.debug("Token in invalid -> generating new access token");
                createNewToken();
            } else if (tokenAboutToExpire()) {
                log.debug("Token about to expire -> generating new access token");
                createNewToken();
            }
        } else {
            log.debug("No token exists -> generating new access token");
            createNewToken();
        }
        return token.getTokenValue();
    }

    private boolean tokenAboutToExpire() {
        // Both instants are truncated to whole seconds before they are compared, so sub-second
        // differences are dropped.
        long expirationTimeSeconds = TimeUnit.MILLISECONDS.toSeconds(token.getExpirationTime());
        long utcNowSeconds = TimeUnit.MILLISECONDS.toSeconds(ClockUtils.epochMillis());
        // For example, an expiration of 100_000 ms (100 s) and a current time of 95_500 ms (95 s)
        // differ by 5, so the token is renewed. A token that has already expired gives a negative
        // difference and is also renewed.
        return expirationTimeSeconds - utcNowSeconds <= 5;
    }

    private void createNewToken() {
        // The token is issued from the fixed tokenSpec given to the constructor, so every token
        // this interceptor holds has the same specification.
        this.token = internalTokenService.createInternalTokenWithoutAuthAndNotify(tokenSpec).getAccessToken();
    }
}
