/*
 * Mints internal access tokens for the JFConfig client on behalf of the access service itself. The
 * tenant id is fixed at construction, and when multi-tenancy is enabled createToken switches into
 * that tenant's context only for the duration of one token creation.
 */
package org.jalrenor.access.server.service.jfconfig;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.service.jfconfig.client.token.Request;
import org.jalrenor.access.server.service.jfconfig.client.token.Response;
import org.jalrenor.access.server.service.jfconfig.client.token.TokenProvider;
import org.jalrenor.access.server.service.system.SystemService;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.token.TokenSpec;

public class JFConfigTokenProvider implements TokenProvider {

    private final InternalTokenService internalTokenService;
    private final SystemService systemService;
    private final MultiTenantService multiTenantService;
    private final String tenantId;

    public JFConfigTokenProvider(InternalTokenService internalTokenService, SystemService systemService, MultiTenantService multiTenantService, String tenantId) {
        this.internalTokenService = internalTokenService;
        this.systemService = systemService;
        this.multiTenantService = multiTenantService;
        this.tenantId = tenantId;
    }

    @Override
    public Response createToken(Request tokenRequest) {
        // The finally block clears the context loaded here even when token creation throws, so the
        // calling thread is not left holding this tenant.
        try {
            if (multiTenantService.isEnabled()) {
                multiTenantService.loadTenantContext(tenantId);
            }
            // Owner and subject are both the access service's formatted id; extension, scopes,
            // refreshability, audience and lifetime are copied straight from the request.
            TokenSpec tokenSpec = new TokenSpec()
                    .extension(tokenRequest.getExtension())
                    .scope(tokenRequest.getScopes())
                    .owner(systemService.getAccessServiceId().getFormattedName())
                    .subject(systemService.getAccessServiceId().getFormattedName())
                    .refreshable(tokenRequest.isRefreshable())
                    .audience(tokenRequest.getAudience())
                    .description("jfconfig client token")
                    .expiresIn(tokenRequest.getExpiresIn());
            CreatedSignedToken token = internalTokenService.createInternalTokenWithoutAuthAndNotify(tokenSpec);
            // Only the access token value and the token's expiration time are handed back; the
            // rest of the created token is not exposed.
            return Response.builder()
                    .tokenValue(token.getAccessToken().getTokenValue())
                    .expirationTimestampMs(token.getToken().getExpirationTime())
                    .build();
        } finally {
            if (multiTenantService.isEnabled()) {
                multiTenantService.clearTenantContext();
            }

        }

    }
}
