/*
 * Fetches an issuer's OpenID discovery document and JWK sets over HTTP through the proxied
 * communication handler. Each request uses the configured OIDC timeouts and the handler's default
 * retry options. Both public methods block on the resulting future. Interruption and execution
 * failures are logged at debug or warn level and surface as an IllegalArgumentException with a
 * generic message.
 */
package org.jalrenor.access.server.service.oidc;

import com.google.common.util.concurrent.UncheckedExecutionException;
import com.nimbusds.jose.jwk.JWKSet;

import java.text.ParseException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.config.immutable.ConfigOIDC;
import org.jalrenor.access.server.service.communication.ProxiedRestCommunicationHandler;
import org.jalrenor.access.server.service.communication.RestResponse;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.client5.http.RestRequest;
import org.jalrenor.common.ExecutionUtils;
import org.jalrenor.common.JsonUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class OIDCDiscoveryClient {
    private static final String OPENID_CONFIGURATION_ERR_MESSAGE = "Failed to get openid configuration";
    private static final String OPENID_CONF_PATH = "/.well-known/openid-configuration";

    private final AccessInternalConfigurationService configurationService;
    private final ProxiedRestCommunicationHandler communicationHandler;
    private final JsonUtils jsonUtils = JsonUtils.getInstance();

    public OIDCDiscoveryClient(AccessInternalConfigurationService configurationService,
                               ProxiedRestCommunicationHandler communicationHandler) {
        this.configurationService = configurationService;
        this.communicationHandler = communicationHandler;
    }

    /**
     * Requests the well-known discovery path with baseUrl as the server and maps the JSON body
     * onto OIDCDiscovery.
     */
    public OIDCDiscovery getDiscoveryConfig(String baseUrl, boolean useDefaultProxy) {
        CompletableFuture<RestResponse> future = getResponseFuture(baseUrl, useDefaultProxy, OPENID_CONF_PATH);
        try {
            RestResponse restResponse = future.get();
            return jsonUtils.readValue(restResponse.getBody(), OIDCDiscovery.class);
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by future.get() so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            log.debug(OPENID_CONFIGURATION_ERR_MESSAGE, e.getCause());
        } catch (ExecutionException | UncheckedExecutionException e) {
            log.debug(OPENID_CONFIGURATION_ERR_MESSAGE, e.getCause());
        }
        throw new IllegalArgumentException(OPENID_CONFIGURATION_ERR_MESSAGE);
    }

    public JWKSet getJWKSet(String url, boolean useDefaultProxy) {
        // Here the complete JWKS URL is passed as the request path with an empty base, so url must
        // be absolute.
        CompletableFuture<RestResponse> future = getResponseFuture("", useDefaultProxy, url);
        try {
            RestResponse restResponse = future.get();
            // The body is read as a plain map because JWKSet.parse takes a map. A ParseException
            // from invalid key data is caught below like a transport failure.
            Map<String, Object> responseBody = jsonUtils.readValue(restResponse.getBody(), Map.class);
            return JWKSet.parse(responseBody);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.debug("Failed loading JWK from {}", url);
        } catch (ExecutionException | UncheckedExecutionException | ParseException e) {
            log.warn("Failed loading JWK from {}: {}", url, e.getMessage());
        }
        throw new IllegalArgumentException("Failed to load JWK");
    }

    /**
     * Timeouts are read from configuration on every call, so a changed setting applies to the next
     * request. The call is wrapped in ExecutionUtils.retry with the handler's default retry
     * options.
     */
    private CompletableFuture<RestResponse> getResponseFuture(String baseUrl, boolean useDefaultProxy, String path) {
        ConfigOIDC configOIDC = configurationService.getConfiguration().getSecurity().getOidc();
        RestRequest request = RestRequest.get(path)
                .socketTimeout(configOIDC.getReadTimeoutMillis_2())
                .connectTimeout(configOIDC.getConnectTimeoutMillis_2())
                .build();

        return ExecutionUtils.retry(
                communicationHandler.getCallRestOnServerFunction(request, baseUrl, useDefaultProxy),
                communicationHandler.getDefaultRetryOptions());
    }
}
