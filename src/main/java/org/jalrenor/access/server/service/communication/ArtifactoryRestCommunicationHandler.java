/*
 * Sends REST requests to Artifactory through the router URL. The base URL is fixed at construction
 * as the router URL, a slash and the Artifactory service name. Three Retryable factories share
 * that URL and the tracing and tenant interceptors. One returns only the status code, and the
 * others return a RestResponse with or without the body. getHttpBuilder adds certificate and host
 * checks plus an interceptor that mints a short-lived admin-scoped token from getTokenSpec.
 * getDefaultRetryOptions gives 3 retries with backoff multiplier 2.
 */
package org.jalrenor.access.server.service.communication;

import io.opentracing.Tracer;

import java.io.IOException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.http.auth.client5.TenantContextInterceptor;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.app.server.service.communication.RestCommunicationHandler5;
import org.jalrenor.client5.http.HttpBuilder;
import org.jalrenor.client5.http.HttpRequest;
import org.jalrenor.client5.http.RestRequest;
import org.jalrenor.client5.http.ServiceHttpBuilder;
import org.jalrenor.common.ExecutionUtils;
import org.jalrenor.common.RetryException;
import org.jalrenor.common.Retryable;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ArtifactoryRestCommunicationHandler extends RestCommunicationHandler5 {

    /**
     * A fixed token lifetime for getTokenSpec, rather than the token service's configurable
     * expiry.
     */
    private static final Long DEFAULT_ARTI_TOKEN_EXPIRY = 20L;

    /**
     * The audience matches any service id of type "jfrt".
     */
    private static final String ANY_ARTI = ServiceId.createAnyServiceId("jfrt");
    private static final String ARTI_SCOPE = "applied-permissions/admin api:*";

    private final AccessNodeIdProvider accessNodeIdProvider;
    private final InternalTokenService internalTokenService;
    private final MultiTenantService multiTenantService;
    private final Tracer tracer;
    private final String artifactoryBaseUrl;

    public ArtifactoryRestCommunicationHandler(AccessNodeIdProvider accessNodeIdProvider,
                                               InternalTokenService internalTokenService, MultiTenantService multiTenantService,
                                               Tracer tracer, InternalConfigurationServicePool configurationServicePool) {
        this.accessNodeIdProvider = accessNodeIdProvider;
        this.internalTokenService = internalTokenService;
        this.multiTenantService = multiTenantService;
        this.tracer = tracer;
        // The router URL is read once, so later changes to it do not reach this bean.
        this.artifactoryBaseUrl = configurationServicePool.getSystemConfiguration().getRouterUrl() +
                "/" + ServiceHttpBuilder.JFrogService.ARTIFACTORY.getService();
    }

    public Retryable<RestResponse> getCallRestOnServerFunction(RestRequest request) {
        return getCallRestOnServerFunction(request, false);
    }

    public Retryable<RestResponse> getCallRestOnServerFunctionWithResponseBody(RestRequest request) {
        return getCallRestOnServerFunction(request, true);
    }

    /**
     * Returns the status code whatever its value, including 4xx or 5xx. Only I/O errors raise
     * RetryException here.
     */
    public Retryable<Integer> getCallRestOnServerFunctionStatus(RestRequest request) {
        CloseableHttpClient localClient = getClientInternal(List.of(
                new TracerRequestInterceptor(tracer), new TenantContextInterceptor(multiTenantService)));
        ClassicHttpRequest httpRequest = HttpRequest.fromRestRequest(request, artifactoryBaseUrl, defaultRequestConfig);

        return () -> {
            try (CloseableHttpResponse response = localClient.execute(httpRequest)) {
                return response.getCode();
            } catch (IOException e) {
                throw new RetryException("Failed requesting Artifactory", e);
            }
        };
    }

    private Retryable<RestResponse> getCallRestOnServerFunction(RestRequest request, boolean withResponseBody) {

        CloseableHttpClient localClient = getClientInternal(List.of(
                new TracerRequestInterceptor(tracer), new TenantContextInterceptor(multiTenantService)));

        ClassicHttpRequest httpRequest = HttpRequest.fromRestRequest(request, artifactoryBaseUrl, defaultRequestConfig);

        return () -> {
            int statusCode;
            String responseBody = null;

            try (CloseableHttpResponse response = localClient.execute(httpRequest)) {
                statusCode = response.getCode();

                // The body is read before the status check, so a failing response already holds it
                // for the debug log.
                if (withResponseBody && response.getEntity() != null) {
                    responseBody = EntityUtils.toString(response.getEntity());
                }

                if (statusCode >= 300) {
                    String message = "Failed sending request to Artifactory. Status code: " + statusCode;
                    if (log.isDebugEnabled()) {
                        // Reads the entity only if it was not read above, so it is not consumed a
                        // second time.
                        if (responseBody == null && response.getEntity() != null) {
                            responseBody = EntityUtils.toString(response.getEntity());
                        }
                        log.debug("{}. Body: {}", message, responseBody);
                    }
                    throw new RetryException(message);
                }
            } catch (IOException e) {
                throw new RetryException("Failed requesting Artifactory", e);
            } catch (ParseException e) {
                // A parse failure becomes IllegalStateException rather than RetryException.
                throw new IllegalStateException("Could not parse response header", e);
            }

            // The server URL is empty, and the body stays null when it was not requested or there
            // is no entity.
            return new RestResponse(statusCode, "", responseBody);
        };
    }

    public ExecutionUtils.RetryOptions getDefaultRetryOptions() {
        // Other retry settings keep the builder's defaults.
        return ExecutionUtils.RetryOptions.builder().numberOfRetries(3).exponentialBackoffMultiplier(2).build();
    }

    @Override
    protected HttpBuilder getHttpBuilder() {
        // Both false flags keep certificate trust and host name verification on. The token spec is
        // built once here and reused by the interceptor.
        return new ServiceHttpBuilder(ServiceHttpBuilder.JFrogService.ARTIFACTORY)
                .trustSelfSignCert(false)
                .noHostVerification(false)
                .addRequestInterceptor(new TracerRequestInterceptor(tracer))
                .addRequestInterceptor(new TenantContextInterceptor(multiTenantService))
                .addRequestInterceptor(new CreateShortLivedTokenAuthInterceptor(internalTokenService,
                        accessNodeIdProvider, getTokenSpec()));
    }

    /**
     * Subject and owner are both this server's id, with the fixed DEFAULT_ARTI_TOKEN_EXPIRY.
     */
    private TokenSpec getTokenSpec() {
        return TokenSpec.create()
                .subject(accessNodeIdProvider.getAccessServerId().getFormattedName())
                .owner(accessNodeIdProvider.getAccessServerId().getFormattedName())
                .scope(getScope())
                .audience(getAudience())
                .expiresIn(DEFAULT_ARTI_TOKEN_EXPIRY);
    }

    protected String getAudience() {
        return ANY_ARTI;
    }

    protected String getScope() {
        return ARTI_SCOPE;
    }
}
