/*
 * Hands the event client an admin-scoped internal token for this access service. It mints a new
 * token through InternalTokenService when none exists yet, or when the current one would expire
 * within a third of the rotation period. The token spec is built once in the constructor and
 * reused for every mint. Expiry is tracked in epoch seconds so it can be compared with nowPlus.
 */
package org.jalrenor.access.server.service.jfevent;

import jakarta.annotation.Nonnull;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.event.client.components.TokenProvider;

@Slf4j
class AccessServerTokenProvider implements TokenProvider {
    @Nonnull private final InternalTokenService internalTokenService;
    @Nonnull private final TokenSpec tokenSpecTemplate;
    /**
     * Seconds. For a rotation of 3600, the buffer is 1200, so a token is replaced once fewer than
     * 1200 seconds remain, about 2400 seconds after minting.
     */
    private final long expiryBuffer;
    private volatile String token;
    /**
     * Epoch seconds. A token without an expiration time is stored as 0, which is below any nowPlus
     * result, so it is replaced on every later call.
     */
    private volatile long tokenWillExpireAt;

    public AccessServerTokenProvider(String accessServiceID, long tokenRotationSeconds, InternalTokenService internalTokenService) {
        this.internalTokenService = internalTokenService;
        this.tokenSpecTemplate = createTokenSpecTemplate(accessServiceID, tokenRotationSeconds);
        // Integer division, so a rotation below 3 seconds gives a buffer of 0.
        this.expiryBuffer = tokenRotationSeconds / 3;
    }

    private TokenSpec createTokenSpecTemplate(String accessServiceID, long tokenRotationSeconds) {
        // The token is not refreshable, so renewal always means minting a new token from this same
        // spec.
        return TokenSpec.create()
                .audience(ServiceId.createAnyServiceId("jfevt"))
                .description("Used by JFrog Event Client in JFrog Access Server")
                .expiresIn(tokenRotationSeconds)
                .owner(accessServiceID)
                .refreshable(false)
                .scope("applied-permissions/admin")
                .subject(accessServiceID);
    }

    @Override
    public String getToken() {
        if (token == null) {
            log.debug("No token exists -> generating new access token");
            createNewToken();
            // A just-minted token is returned without the expiry check.
            return token;
        }

        // Renew the token once it would expire within the expiry buffer.
        long minimalExpireAt = nowPlus(expiryBuffer);
        if (tokenWillExpireAt < minimalExpireAt) {
            log.debug("Token about to expire ({} < {}) -> generating new access token", tokenWillExpireAt, minimalExpireAt);
            createNewToken();
        }
        return token;
    }

    private void createNewToken() {
        CreatedSignedToken createdSignedToken = internalTokenService.createInternalTokenWithoutAuthAndNotify(tokenSpecTemplate);
        // The expiration arrives in milliseconds and is truncated to seconds to match nowPlus.
        tokenWillExpireAt = TimeUnit.MILLISECONDS.toSeconds(Optional.ofNullable(createdSignedToken.getAccessToken().getExpirationTime()).orElse(0L));
        log.debug("New access token {} created, will expire at: {}", createdSignedToken.getAccessToken().getTokenId(), tokenWillExpireAt);
        // Written after the expiry, so a reader that sees the new volatile token value also sees
        // its matching expiry.
        token = createdSignedToken.getAccessToken().getTokenValue();
    }

    private static long nowPlus(long seconds) {
        return TimeUnit.MILLISECONDS.toSeconds(ClockUtils.epochMillis()) + seconds;
    }
}
