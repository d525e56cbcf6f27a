/*
 * Supplies the bearer token the worker client sends, minting internal non-refreshable tokens from
 * one fixed spec and reusing each until it nears expiry. getToken uses double-checked locking on a
 * private lock, with volatile fields, so only one thread mints at a time. createNewToken runs only
 * inside that lock. It loads the tenant context around minting when multi-tenancy needs it.
 */
package org.jalrenor.access.server.service.worker.client;

import jakarta.annotation.Nonnull;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.worker.components.TokenProvider;

@Slf4j
class AccessServerWorkerTokenProvider implements TokenProvider {
    @Nonnull
    private final InternalTokenService internalTokenService;
    @Nonnull
    private final TokenSpec tokenSpecTemplate;
    @Nonnull
    private final MultiTenantService multiTenantService;

    private final String tenantId;
    /**
     * Integer division of the rotation period, e.g. 3600 gives 1200, so a token expiring within
     * 1200 seconds is replaced.
     */
    private final long expiryBufferSeconds;

    private volatile String token;
    /**
     * Epoch seconds; 0 when the issued token reports no expiration, which makes every later
     * getToken call mint a new token.
     */
    private volatile long tokenWillExpireAtSecs;
    private final Object lock = new Object();

    AccessServerWorkerTokenProvider(String accessServiceID, long tokenRotationSeconds,
                                    @Nonnull InternalTokenService internalTokenService,
                                    @Nonnull MultiTenantService multiTenantService,
                                    String tenantId) {
        this.internalTokenService = internalTokenService;
        this.multiTenantService = multiTenantService;
        this.tenantId = tenantId;

        this.tokenSpecTemplate = this.createTokenSpecTemplate(accessServiceID, tokenRotationSeconds);
        // renew the token once less than a third of the rotation period remains
        this.expiryBufferSeconds = tokenRotationSeconds / 3;
    }

    /**
     * Built once and reused for every token, so each token lives tokenRotationSeconds and names
     * the access service as owner and subject.
     */
    private TokenSpec createTokenSpecTemplate(String accessServiceID, long tokenRotationSeconds) {
        TokenSpec tokenSpec = new TokenSpec();
        tokenSpec.audience(ServiceId.createAnyServiceId("jfwks"));
        tokenSpec.description("Used by JFrog Worker Client in JFrog Access Server");
        tokenSpec.expiresIn(tokenRotationSeconds);
        tokenSpec.owner(accessServiceID);
        tokenSpec.refreshable(false);
        tokenSpec.scope("applied-permissions/admin");
        tokenSpec.subject(accessServiceID);
        return tokenSpec;
    }

    /**
     * generate or reuse token for WorkerClient
     */
    public String getToken() {
        // First use, with a second check under the lock so concurrent callers mint only one token;
        // the fresh token is returned without an expiry check.
        if (token == null) {
            synchronized (lock) {
                if (token == null) {
                    log.debug("No token exists -> generating new access token");
                    createNewToken();
                }
            }
            return token;
        }

        // the token is not refreshable, so a new one is created when it expires within the buffer
        long minimalExpireAtSecs = nowPlus(expiryBufferSeconds);
        // The threshold is computed once and reused in the locked recheck. With now 1000 and
        // buffer 1200 it is 2200, so a token expiring at 2000 is replaced. A thread that waited on
        // the lock then sees the renewed, later expiry and skips minting.
        if (tokenWillExpireAtSecs < minimalExpireAtSecs) {
            synchronized (lock) {
                if (tokenWillExpireAtSecs < minimalExpireAtSecs) {
                    log.debug(
                            "Token about to expire ({} < {}) -> generating new access token",
                            tokenWillExpireAtSecs, minimalExpireAtSecs
                    );
                    createNewToken();
                }
            }
        }

        return token;
    }

    /**
     * The expiry is written before the volatile token. A thread that reads a non-null token
     * therefore also sees its expiry.
     */
    private void createNewToken() {
        boolean shouldUpdateTenantContext = this.multiTenantService.isTenantContextUnavailableWhenMTEnabled();
        try {
            if (shouldUpdateTenantContext) {
                multiTenantService.loadTenantContext(this.tenantId);
            }

            CreatedSignedToken createdSignedToken = this.internalTokenService.createInternalTokenWithoutAuthAndNotify(tokenSpecTemplate);
            Long expirationTime = createdSignedToken.getAccessToken().getExpirationTime();
            // Milliseconds are truncated to whole seconds.
            this.tokenWillExpireAtSecs = TimeUnit.MILLISECONDS.toSeconds(expirationTime != null ? expirationTime : 0);

            log.debug(
                    "New access token {} created, will expire at: {}",
                    createdSignedToken.getAccessToken().getTokenId(),
                    this.tokenWillExpireAtSecs
            );
            this.token = createdSignedToken.getAccessToken().getTokenValue();
        } finally {
            // The finally block clears the loaded context even when minting throws. The exception
            // then reaches the getToken caller, and the previous token stays in place.
            if (shouldUpdateTenantContext) {
                multiTenantService.clearTenantContext();
            }
        }
    }

    /**
     * Whole current epoch seconds plus the given offset.
     */
    private static long nowPlus(long seconds) {
        return TimeUnit.MILLISECONDS.toSeconds(ClockUtils.epochMillis()) + seconds;
    }
}
