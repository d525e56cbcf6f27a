/*
 * Supplies the AppTrust client with access tokens. TokenService mints a client-credentials token
 * for this access service, and the method returns its value with an absolute expiry time. The
 * incoming request is only logged. Every token gets the same fixed audience, description, scope
 * and one-hour lifetime, is not refreshable, and uses this service's id as both issuer and
 * username.
 */
package org.jalrenor.access.server.service.apptrust;

import com.jalrenor.apptrust.client.TokenProvider;
import com.jalrenor.apptrust.client.model.TokenInfoModel;
import com.jalrenor.apptrust.client.model.TokenRequestModel;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.model.TokenResponseModel;
import org.jalrenor.access.server.service.system.SystemService;
import org.jalrenor.access.server.service.token.GrantType;
import org.jalrenor.access.server.service.token.TokenRequestEntityModel;
import org.jalrenor.access.server.service.token.TokenService;
import org.jalrenor.common.ClockUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * TokenProvider implementation for the actual scopes needed.
 */
@Service
@Lazy
@Slf4j
public class ApptrustTokenProvider implements TokenProvider {
    private final TokenService tokenService;
    private final SystemService systemService;

    public ApptrustTokenProvider(TokenService tokenService, SystemService systemService) {
        this.tokenService = tokenService;
        this.systemService = systemService;
    }

    @Override
    public TokenInfoModel createToken(TokenRequestModel tokenRequest) {
        try {
            log.debug("Creating token for apptrust client: {}", tokenRequest);
            TokenRequestEntityModel tokenRequestModel = new TokenRequestEntityModel();
            tokenRequestModel.setAudience(ServiceId.createAnyServiceId("jfapp"));
            tokenRequestModel.setDescription("Used by JFrog Apptrust Client in JFrog Access Server");
            // Requested lifetime in seconds: 3600 seconds is one hour.
            tokenRequestModel.setExpiresIn(3600L);
            tokenRequestModel.setGrantTypeString(GrantType.ClientCredentials.getSignature());
            tokenRequestModel.setIssuer(systemService.getAccessServiceId().getFormattedName());
            tokenRequestModel.setRefreshable(false);
            tokenRequestModel.setScope("applied-permissions/admin");
            tokenRequestModel.setUsername(systemService.getAccessServiceId().getFormattedName());

            TokenResponseModel createdToken = tokenService.createOrRefreshToken(tokenRequestModel, true);
            // Expiry comes from the expiresIn of the response, not the requested value, added to
            // the current time. For example, an expiresIn of 3600 gives now plus 3,600,000 ms.
            return TokenInfoModel.builder()
                    .tokenValue(createdToken.getAccessToken())
                    .expirationTimestampMs(ClockUtils.epochMillis() + TimeUnit.SECONDS.toMillis(createdToken.getExpiresIn()))
                    .build();
        } catch (Exception e) {
            log.error("Failed to create token for apptrust client", e);
            // Any failure, including one from TokenService, is wrapped in the unchecked
            // ApptrustTokenCreationException, so the client sees a single exception type.
            throw new ApptrustTokenCreationException("Failed to create token for apptrust client", e);
        }
    }
}
