/*
 * Calls the topology service over REST, using short-lived bearer tokens issued for this access
 * server. getCallRestOnServer adds the Authorization header to the caller's request builder, plus
 * the tenant id header in multi-tenant mode. It then returns a Retryable that executes the built
 * request on a client carrying a tracing interceptor. getHttpBuilder configures the handler's
 * default client with tracing, tenant context and token interceptors. Both token paths use
 * getTokenSpec, whose audience and scope come from overridable methods.
 */
package org.jalrenor.access.server.service.communication;

import io.opentracing.Tracer;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.http.auth.client5.TenantContextInterceptor;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.app.server.service.communication.RestCommunicationHandler5;
import org.jalrenor.client5.http.HttpBuilder;
import org.jalrenor.client5.http.HttpRequest;
import org.jalrenor.client5.http.RestRequest;
import org.jalrenor.common.ExecutionUtils;
import org.jalrenor.common.RetryException;
import org.jalrenor.common.Retryable;
import org.springframework.stereotype.Component;

/**
 * Handles the communication with Topology service
 */
@Slf4j
@Component
public class TopologyRestCommunicationHandler extends RestCommunicationHandler5 {

    /**
     * Two minutes expressed in seconds, i.e. 120: the lifetime requested for tokens built through
     * getTokenSpec.
     */
    private static final Long DEFAULT_TOPOLOGY_TOKEN_EXPIRY = TimeUnit.MINUTES.toSeconds(2);
    private static final String ANY_TOPOLOGY = ServiceId.createAnyServiceId("jftpl");
    private static final String SCOPE = "applied-permissions/admin api:*";

    private final AccessNodeIdProvider accessNodeIdProvider;

    private final InternalTokenService internalTokenService;

    private final MultiTenantService multiTenantService;

    private final Tracer tracer;

    public TopologyRestCommunicationHandler(AccessNodeIdProvider accessNodeIdProvider, InternalTokenService internalTokenService, MultiTenantService multiTenantService, Tracer tracer) {
        this.accessNodeIdProvider = accessNodeIdProvider;
        this.internalTokenService = internalTokenService;
        this.multiTenantService = multiTenantService;
        this.tracer = tracer;
    }

    public Retryable<RestResponse> getCallRestOnServer(RestRequest.Builder request, String serverUrl) {
        // Setup local interceptors
        CloseableHttpClient localClient = getClientInternal(List.of(new TracerRequestInterceptor(tracer)));
        // The token is fetched once, when the Retryable is created, so every run of it sends the
        // same token, whose requested lifetime is 120 seconds.
        String token = new CreateShortLivedTokenAuthInterceptor(internalTokenService, accessNodeIdProvider, getTokenSpec()).getOrCreateToken();
        // These headers are added to the caller's builder itself, so the builder still holds them
        // after this call returns.
        request.header("Authorization", "Bearer " + token);
        if (multiTenantService.isEnabled()) {
            request.header("X-JFrog-Tenant-Id", multiTenantService.getTenantId());
        }
        // The request is built once, outside the lambda, and reused on each run of the Retryable.
        ClassicHttpRequest httpRequest = HttpRequest.fromRestRequest(request.build(), serverUrl, defaultRequestConfig);
        return () -> {
            try (CloseableHttpResponse response = localClient.execute(httpRequest)) {
                final int statusCode = response.getCode();
                // Codes of 300 and above, redirects included, become a RetryException that carries
                // only the URL and the status. The response body is not read in that case.
                if (statusCode >= HttpStatus.SC_MULTIPLE_CHOICES) {
                    String message = "Failed sending request to Topology [" + serverUrl + "]. Status code: " + statusCode;
                    log.debug("{}", message);
                    throw new RetryException(message);
                }

                return new RestResponse(statusCode, serverUrl, EntityUtils.toString(response.getEntity()));
            } catch (IOException e) {
                // I/O failures become RetryException, while a ParseException becomes
                // IllegalStateException.
                throw new RetryException("Failed requesting Topology [" + serverUrl + "]", e);
            } catch (ParseException e) {
                throw new IllegalStateException("Could not parse response header", e);
            }
        };
    }

    public ExecutionUtils.RetryOptions getDefaultRetryOptions() {
        // Three retries with a backoff multiplier of 2.
        return ExecutionUtils.RetryOptions.builder().numberOfRetries(3).exponentialBackoffMultiplier(2).build();
    }

    @Override
    protected HttpBuilder getHttpBuilder() {
        // Self-signed certificates are rejected and host names are verified. The interceptors are
        // added in order: tracing, tenant context, then token.
        return new HttpBuilder()
                .trustSelfSignCert(false)
                .noHostVerification(false)
                .addRequestInterceptor(new TracerRequestInterceptor(tracer))
                .addRequestInterceptor(new TenantContextInterceptor(multiTenantService))
                .addRequestInterceptor(new CreateShortLivedTokenAuthInterceptor(internalTokenService, accessNodeIdProvider, getTokenSpec()));
    }

    private TokenSpec getTokenSpec() {
        // The same formatted access server id serves as both the subject and the owner of the
        // token.
        return TokenSpec.create()
                .audience(getAudience())
                .subject(accessNodeIdProvider.getAccessServerId().getFormattedName())
                .owner(accessNodeIdProvider.getAccessServerId().getFormattedName())
                .scope(getScope())
                .expiresIn(DEFAULT_TOPOLOGY_TOKEN_EXPIRY);
    }

    /**
     * Audience and scope are protected methods, so a subclass can change the token's audience and
     * scope without touching getTokenSpec.
     */
    protected String getAudience() {
        return ANY_TOPOLOGY;
    }

    protected String getScope() {
        return SCOPE;
    }
}
