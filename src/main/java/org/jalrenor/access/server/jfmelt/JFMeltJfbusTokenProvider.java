package org.jalrenor.access.server.jfmelt;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.jfmelt.client.TokenInfo;
import com.jalrenor.jfmelt.client.TokenProvider;
import com.jalrenor.jfmelt.client.TokenProviderException;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.client.token.TokenRequest;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.token.TokenSpec;

/**
 * Mints internal tokens on demand for the JFMelt client; failures surface as
 * {@link TokenProviderException}.
 *
 * @implNote In multi-tenant mode the calling thread's tenant context is switched to the meta-tenant
 * for the duration of the mint and restored in {@code finally} (or cleared if there was none to save).
 */
@Slf4j
final class JFMeltJfbusTokenProvider implements TokenProvider {

    private final MultiTenantService multiTenantService;
    private final InternalTokenService internalTokenService;
    private final String metaTenantId;

    JFMeltJfbusTokenProvider(
        MultiTenantService multiTenantService,
        InternalTokenService internalTokenService,
        String metaTenantId
    ) {
        this.multiTenantService = multiTenantService;
        this.internalTokenService = internalTokenService;
        this.metaTenantId = metaTenantId;
    }

    @Override
    public TokenInfo provideToken(TokenRequest req) throws TokenProviderException {
        // In single-tenant mode the tenant context is untouched and previous stays empty.
        Optional<TenantContext> previous = Optional.empty();
        try {
            if (multiTenantService.isEnabled()) {
                // Saved before switching so the finally block can put the caller's context back.
                previous = multiTenantService.getOptionalTenantContext();
                // The mint always runs as the meta-tenant, whatever tenant the calling thread had.
                multiTenantService.loadTenantContext(metaTenantId);
            }
            CreatedSignedToken minted = internalTokenService.createInternalTokenWithoutAuthAndNotify(
                toAccessTokenSpec(req)
            );
            return TokenInfo.builder()
                .token(minted.getAccessToken().getTokenValue())
                .expiresInSeconds(req.getExpiresIn())
                .build();
        } catch (Exception e) {
            throw new TokenProviderException("Failed to mint internal token for JFBus", e);
        } finally {
            if (multiTenantService.isEnabled()) {
                // Runs on failure too; with no saved context the thread's context is cleared, not
                // left as the meta-tenant.
                previous.ifPresentOrElse(multiTenantService::setTenantContext, multiTenantService::clearTenantContext);
            }
        }
    }

    /**
     * The request's issuer becomes the token owner; the other fields are copied as given.
     */
    private TokenSpec toAccessTokenSpec(TokenRequest req) {
        return TokenSpec.create()
            .subject(req.getSubject())
            .owner(req.getIssuer())
            .scope(req.getScope())
            .audience(req.getAudience())
            .expiresIn(req.getExpiresIn());
    }
}
