/*
 * Sends POST requests from this server to a central integration endpoint and retries them on
 * failure. postCallResult reads timeouts and the retry count from the current configuration. It
 * wraps one prepared HTTP call in a Retryable, hands it to ExecutionUtils.retry with the tenant
 * context attached, and blocks on the resulting future. getHttpBuilder supplies the client setup
 * used by the inherited client factory: certificate and host checks stay on, and a tracing
 * interceptor and a tenant-context interceptor are added to every request.
 */
package org.jalrenor.access.server.service.integration;

import com.jalrenor.commons.multitenantinfra.utils.TenantTaskWrapper;

import io.opentracing.Tracer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.immutable.ConfigCentralIntegration;
import org.jalrenor.access.server.service.communication.RestResponse;
import org.jalrenor.access.server.service.communication.ServerNameTenantContextInterceptor;
import org.jalrenor.access.server.service.communication.TracerRequestInterceptor;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.app.server.service.communication.RestCommunicationHandler5;
import org.jalrenor.client5.http.HttpBuilder;
import org.jalrenor.client5.http.HttpRequest;
import org.jalrenor.client5.http.RestRequest;
import org.jalrenor.common.ExecutionUtils;
import org.jalrenor.common.RetryException;
import org.jalrenor.common.Retryable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class IntegrationRestCommunicationHandler extends RestCommunicationHandler5 {

    private final InternalConfigurationServicePool configurationService;
    private final MultiTenantService multiTenantService;
    private final TenantTaskWrapper tenantTaskWrapper;
    private final Tracer tracer;

    @Autowired
    public IntegrationRestCommunicationHandler(
            InternalConfigurationServicePool configurationService,
            MultiTenantService multiTenantService,
            TenantTaskWrapper tenantTaskWrapper,
            Tracer tracer
    ) {
        this.multiTenantService = multiTenantService;
        this.tracer = tracer;
        this.configurationService = configurationService;
        this.tenantTaskWrapper = tenantTaskWrapper;
    }

    @Override
    protected HttpBuilder getHttpBuilder() {
        // Both flags are false, so self-signed certificates are not trusted and host names are
        // verified.
        return new HttpBuilder()
                .trustSelfSignCert(false)
                .noHostVerification(false)
                .addRequestInterceptor(new TracerRequestInterceptor(tracer))
                .addRequestInterceptor(new ServerNameTenantContextInterceptor(configurationService, multiTenantService));
    }

    /**
     * Returns null for both the audience and the scope.
     */
    protected String getAudience() {
        return null;
    }

    protected String getScope() {
        return null;
    }

    public RestResponse postCallResult(String endpoint, String reqBody, String centralServerToken) throws ExecutionException {
        // The configuration is read on every call, so changes to timeouts take effect on the next
        // request.
        ConfigCentralIntegration reqConfig = configurationService.getInternalConfigurationService().getConfiguration().getCentralIntegrations();
        RestRequest.Builder requestBuilder = RestRequest.post(endpoint)
                .header("Content-Type", "application/json")
                .body(reqBody, StandardCharsets.UTF_8)
                .header("Authorization", "Bearer " + centralServerToken)
                .socketTimeout(reqConfig.getCentralRequestSocketTimeoutMs())
                .connectTimeout(reqConfig.getCentralRequestConnectTimeoutMs());
        RestRequest request = requestBuilder.build();
        // The tenant wrapper is applied to the retried task so that each attempt, possibly on
        // another thread, runs with the caller's tenant context.
        CompletableFuture<RestResponse> future = ExecutionUtils.retry(
                getCallRestOnServerFunction(request, true),
                getRetryOptions(),
                tenantTaskWrapper::addTenantContext
        );
        try {
            // Blocks until either the retries succeed or they give up.
            return future.get();
        } catch (InterruptedException interruptedException) {
            // The interrupt flag is restored before the checked exception is turned into an
            // unchecked one.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(interruptedException);
        } catch (ExecutionException executionException) {
            log.warn("Failed sending central integration request, err {}", executionException.getCause().getMessage());
            // The original ExecutionException is rethrown after its cause's message is logged.
            throw executionException;
        }
    }

    private Retryable<RestResponse> getCallRestOnServerFunction(RestRequest request, boolean withResponseBody) {
        // The client and the request object are built once, outside the lambda, and reused by
        // every retry attempt.
        CloseableHttpClient localClient = this.getClientInternal(List.of());
        ClassicHttpRequest httpRequest = HttpRequest.fromRestRequest(request, StringUtils.EMPTY, defaultRequestConfig);
        return () -> {
            int statusCode;
            String responseBody = null;
            try (CloseableHttpResponse response = localClient.execute(httpRequest)) {
                statusCode = response.getCode();
                // The body is read before the status check, so error responses are logged at debug
                // level too.
                if (withResponseBody && response.getEntity() != null) {
                    responseBody = EntityUtils.toString(response.getEntity());
                    log.debug("Got response body for request to central integration with method '{}': {}", request.getMethod(), responseBody);
                }
                // Any code of 300 or above, redirects included, counts as a failed attempt; for
                // example, a 302 throws RetryException.
                if (statusCode >= 300) {
                    String message = "Failed sending request to central integration. Status code: " + statusCode;
                    throw new RetryException(message);
                }
            } catch (IOException e) {
                throw new RetryException("Failed requesting Artifactory", e);
            } catch (ParseException e) {
                // Parse errors are reported as IllegalStateException, not as RetryException.
                throw new IllegalStateException("Could not parse response header", e);
            }

            // The response carries the status code, an empty string in its second field, and the
            // body, which is null when there was no entity.
            return new RestResponse(statusCode, StringUtils.EMPTY, responseBody);
        };
    }

    /**
     * The retry count comes from configuration, and the multiplier of 2 grows the backoff between
     * attempts.
     */
    public ExecutionUtils.RetryOptions getRetryOptions() {
        ConfigCentralIntegration reqConfig = configurationService.getInternalConfigurationService().getConfiguration().getCentralIntegrations();
        return ExecutionUtils.RetryOptions.builder()
                .numberOfRetries(reqConfig.getCentralRequestRetries())
                .exponentialBackoffMultiplier(2).build();
    }

}
