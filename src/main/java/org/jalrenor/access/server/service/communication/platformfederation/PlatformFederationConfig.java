/*
 * Creates the PlatformFederationClient bean when the federation condition holds. The client is
 * wired with the router's external port, the service name access, suppliers for the service id and
 * trace header, a token provider backed by InternalTokenService, and the multi-tenant service as
 * tenant provider. PlatformFederationConsumer receives this client and starts its consumers with
 * it.
 */
package org.jalrenor.access.server.service.communication.platformfederation;

import com.jalrenor.platformfederation.client.PlatformFederationClient;
import com.jalrenor.platformfederation.client.PlatformFederationClientBuilder;
import com.jalrenor.platformfederation.client.model.TokenInfoModel;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.client.token.TokenRequest;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.slf4j.MDC;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@Conditional(PlatformFederationCondition.class)
@Slf4j
public class PlatformFederationConfig {

    @Bean
    public PlatformFederationClient platformFederationClient(AccessInternalConfigurationService configurationService,
                                                             InternalTokenService internalTokenService,
                                                             AccessNodeIdProvider accessNodeIdProvider,
                                                             MultiTenantService multiTenantService) {
        // serviceIdSupplier and traceHeaderSupplier are lambdas, so the server id and the MDC
        // trace value are read each time the client invokes them. nodeId, by contrast, is read
        // once while the bean is built.
        PlatformFederationClientBuilder builder = PlatformFederationClient.builder()
                .routerPort(configurationService.getSystemConfiguration().getRouterExternalPort())
                .serviceName("access")
                .serviceIdSupplier(() -> accessNodeIdProvider.getAccessServerId().getFormattedName())
                .nodeId(accessNodeIdProvider.getId())
                .traceHeaderSupplier(() -> MDC.get("uber-trace-id"))
                .tokenProvider(tokenRequest -> createToken(internalTokenService, tokenRequest))
                .tenantProvider(multiTenantService);

        // The technical server name is passed to the builder only when it is configured; otherwise
        // that builder method is never called.
        configurationService.getSystemConfiguration().getSaasTechnicalServerName().ifPresent(builder::singleTenantTechnicalServerName);

        return builder.create();
    }

    private TokenInfoModel createToken(InternalTokenService internalTokenService, TokenRequest tokenRequest) {
        // The request's issuer becomes the token owner; subject, scope, audience and lifetime map
        // one to one.
        TokenSpec tokenSpec = TokenSpec.create()
                .subject(tokenRequest.getSubject())
                .owner(tokenRequest.getIssuer())
                .scope(tokenRequest.getScope())
                .audience(tokenRequest.getAudience())
                .expiresIn(tokenRequest.getExpiresIn());
        // Creates the token without authenticating a caller, and hands back only the token value
        // and its expiration time to the client.
        CreatedSignedToken token = internalTokenService.createInternalTokenWithoutAuthAndNotify(tokenSpec);
        return TokenInfoModel.builder()
                .tokenValue(token.getAccessToken().getTokenValue())
                .expirationTimestampMs(token.getToken().getExpirationTime())
                .build();
    }

}
