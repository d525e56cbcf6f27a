/*
 * Hands out signed bearer tokens with a fixed scope, caching one token per tenant id. getToken
 * reads the cache without locking. When the entry is missing or past its refresh deadline, it
 * rechecks under the provider's lock and asks the internal token service for a new token. The
 * cache stores an absolute refresh deadline, set when the token is created, that falls before the
 * token's own expiry.
 */
package org.jalrenor.access.server.service.cas;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.service.system.SystemService;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.token.TokenSpec;

/**
 * Provides short-lived JFBUS bearer tokens for CAS. Tokens are scoped to
 * "internal:event-stream:x".
 * <p>
 * Tokens are cached per tenant and automatically refreshed before expiry.
 */
@Slf4j
public class CasTokenProvider {

    static final String JFBUS_SCOPE = "internal:event-stream:x";
    static final String JFBUS_AUDIENCE = "*@*";
    static final long TOKEN_EXPIRY_SECONDS = 7200; // 2 hours
    /**
     * 80% of the lifetime: 7200 × 0.8 × 1000 = 5,760,000 ms, i.e. 96 minutes, leaving 24 minutes
     * before the token itself expires.
     */
    private static final long REFRESH_THRESHOLD_MS = (long) (TOKEN_EXPIRY_SECONDS * 0.8 * 1000L);

    private final InternalTokenService tokenService;
    private final SystemService systemService;
    private final MultiTenantService multiTenantService;
    private final ConcurrentMap<String, CachedToken> tokenCache = new ConcurrentHashMap<>();

    public CasTokenProvider(InternalTokenService tokenService,
                            SystemService systemService,
                            MultiTenantService multiTenantService) {
        this.tokenService = tokenService;
        this.systemService = systemService;
        this.multiTenantService = multiTenantService;
    }

    /**
     * Returns a valid JFBUS bearer token for the current tenant context.
     * The token is cached and refreshed before expiry (at 80% of lifetime).
     */
    public String getToken() {
        String cacheKey = multiTenantService.getTenantId();
        CachedToken cached = tokenCache.get(cacheKey);

        if (cached != null && System.currentTimeMillis() < cached.refreshAfterMs) {
            return cached.tokenValue;
        }

        // The lock is the provider instance, so refreshes for all tenants run one at a time, and
        // concurrent callers for the same tenant create a single token.
        synchronized (this) {
            // Double-check after acquiring lock
            cached = tokenCache.get(cacheKey);
            if (cached != null && System.currentTimeMillis() < cached.refreshAfterMs) {
                return cached.tokenValue;
            }
            return refreshToken(cacheKey);
        }
    }

    private String refreshToken(String cacheKey) {
        String serverId = systemService.getAccessServiceId().getFormattedName();
        // The server's formatted id serves as both subject and owner of the token.
        TokenSpec spec = TokenSpec.create()
                .subject(serverId)
                .owner(serverId)
                .scope(JFBUS_SCOPE)
                .audience(JFBUS_AUDIENCE)
                .expiresIn(TOKEN_EXPIRY_SECONDS);

        CreatedSignedToken created = tokenService.createInternalTokenWithoutAuthAndNotify(spec);
        String tokenValue = created.getAccessToken().getTokenValue();
        // The deadline is measured from after the token call returns, so a slow token call does
        // not shorten the cached lifetime.
        tokenCache.put(cacheKey, new CachedToken(tokenValue, System.currentTimeMillis() + REFRESH_THRESHOLD_MS));
        log.debug("Refreshed JFBUS token for CAS (tenant={})", cacheKey);
        return tokenValue;
    }

    private record CachedToken(String tokenValue, long refreshAfterMs) {
    }
}
