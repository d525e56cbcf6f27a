/*
 * Issues service-trust tokens: a pairing token handed out for a UseCase, and a longer-lived token
 * later exchanged for it. Both token specs take their lifetime, scope and subject from the
 * UseCase. Both also embed a JSON extension holding the service-trust endpoint URLs, built from
 * the caller's base URL. The exchange step also sets this access service as the owner and,
 * depending on the UseCase, revokes the pairing token it was given.
 */
package org.jalrenor.access.server.service.servicetrust;

import org.jalrenor.access.server.service.system.SystemService;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.token.TokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.common.JsonUtils;
import org.springframework.stereotype.Service;

@Service
public class ServiceTrustServiceImpl implements ServiceTrustService {
    private final TokenService tokenService;
    private final InternalTokenService internalTokenService;
    private final SystemService systemService;

    private static final JsonUtils JSON_UTILS = JsonUtils.getInstance();
    static final String EXCHANGE_URL_TEMPLATE = "%s/api/v1/service_trust/exchange";
    static final String PAIRING_URL_TEMPLATE = "%s/api/v1/service_trust/pairing";

    public ServiceTrustServiceImpl(
            TokenService tokenService,
            InternalTokenService internalTokenService,
            SystemService systemService
    ) {
        this.tokenService = tokenService;
        this.internalTokenService = internalTokenService;
        this.systemService = systemService;
    }

    @Override
    public CreatedSignedToken createPairingToken(UseCase useCase, String baseUrl, String subject) {
        TokenSpec tokenSpec = TokenSpec.create()
                .audience(systemService.getAccessServiceId().getFormattedName())
                .expiresIn(useCase.getPairingTokenExpiresInSecs())
                .subject(subject)
                .scope(useCase.getPairingTokenScope())
                .extension(JSON_UTILS.writeValueAsString(buildExtension(useCase, baseUrl)));
        return tokenService.createToken(tokenSpec, true);
    }

    @Override
    public CreatedSignedToken exchangeToken(String subject, UseCase useCase, String baseUrl, String pairingToken) {
        String serviceIdName = systemService.getAccessServiceId().getFormattedName();
        TokenSpec tokenSpec = TokenSpec.create()
                .audience(useCase.getExchangeTokenAudience())
                .expiresIn(useCase.getExchangeTokenExpiresInSecs())
                .subject(subject)
                .scope(useCase.getExchangeTokenScope())
                .owner(serviceIdName)
                .extension(JSON_UTILS.writeValueAsString(buildExtension(useCase, baseUrl)));
        CreatedSignedToken newToken = internalTokenService.createTokenInternal(tokenSpec);
        // Revocation runs only after the new token was created, so if creation throws, the pairing
        // token stays valid and the exchange can be retried.
        if (useCase.shouldRevokeProvidedToken()) {
            tokenService.revokeToken(pairingToken);
        }
        return newToken;
    }

    /**
     * With baseUrl B, exchangeUrl becomes B/api/v1/service_trust/exchange; pairingUrl is set only
     * for two-way use cases and is null otherwise. No separator check is made, so a trailing slash
     * in B gives a double slash.
     */
    private PairingTokenExtension buildExtension(UseCase useCase, String baseUrl) {
        return PairingTokenExtension.builder()
            .exchangeUrl(String.format(EXCHANGE_URL_TEMPLATE, baseUrl))
            .pairingUrl(useCase.isTwoWayTrust() ? String.format(PAIRING_URL_TEMPLATE, baseUrl) : null)
            .build();
    }
}
