/*
 * Creates the authentication tokens that the JFConnect client asks for, using the internal token
 * service. In multitenant mode it loads the tenant context for its fixed tenant id before building
 * the token and always clears it afterwards. Most request fields are copied into the token spec;
 * the owner is this service's formatted id and the description is fixed.
 */
package org.jalrenor.access.server.service.jfconnect;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.service.system.SystemService;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.jfconnect.client.TokenProvider;
import org.jalrenor.jfconnect.client.model.TokenInfoModel;
import org.jalrenor.jfconnect.client.model.TokenRequestModel;

/**
 *  Enables JFConnect client to create authentication tokens.
 */
@Slf4j
public class JFConnectTokenProvider implements TokenProvider {

    private final String tenantId;
    private final InternalTokenService internalTokenService;
    private final SystemService systemService;

    private final MultiTenantService multiTenantService;

    public JFConnectTokenProvider(InternalTokenService internalTokenService,
                                  SystemService systemService,
                                  MultiTenantService multiTenantService,
                                  String tenantId) {
        this.internalTokenService = internalTokenService;
        this.systemService = systemService;
        this.multiTenantService = multiTenantService;
        this.tenantId = tenantId;
    }

    @Override
    public TokenInfoModel createToken(TokenRequestModel tokenRequest) {
        try {
            // The tenant context is loaded before the token spec is built, so the service id and
            // the token creation run in that tenant's context.
            if (multiTenantService.isEnabled()) {
                multiTenantService.loadTenantContext(tenantId);
            }
            TokenSpec tokenSpec = new TokenSpec()
                    .extension(tokenRequest.getExtension())
                    .scope(tokenRequest.getScopes())
                    .owner(systemService.getAccessServiceId().getFormattedName())
                    .subject(tokenRequest.getSubject())
                    .refreshable(tokenRequest.isRefreshable())
                    .audience(tokenRequest.getAudience())
                    .description("jfconnect client token")
                    .expiresIn(tokenRequest.getExpiresIn());

            // The expiry in the returned model is the expiration time of the created token, not
            // the requested expiresIn.
            CreatedSignedToken token = internalTokenService.createInternalTokenWithoutAuthAndNotify(tokenSpec);
            return TokenInfoModel.builder()
                    .tokenValue(token.getAccessToken().getTokenValue())
                    .expirationTimestampMs(token.getToken().getExpirationTime())
                    .build();
        } finally {
            // Runs in finally, so the tenant context is cleared even when token creation throws
            // and does not carry over to later work on this thread.
            if (multiTenantService.isEnabled()) {
                multiTenantService.clearTenantContext();
            }
        }
    }
}
