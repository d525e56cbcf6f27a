/*
 * Sends federation sync data to peer servers over REST and checks that a peer answers a ping. The
 * constructor builds a compact JSON mapper and a day-long cache, and getHttpBuilder passes that
 * same cache to every AccessDenylistHttpBuilder it creates. Each builder also gets tracing,
 * token-auth and outbound-logging interceptors. getRetryableFunc turns FederationChanges into a
 * POST on the sync endpoint and returns the base class's retryable call for it. verifyServer pings
 * a peer either through a denylist-checked client or through the base client with tracing only,
 * and turns error statuses and IO failures into exceptions.
 */
package org.jalrenor.access.server.service.communication.federation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import io.opentracing.Tracer;

import java.io.IOException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;

import jakarta.annotation.PreDestroy;

import org.apache.commons.io.Charsets;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.audit.request.out.RequestOutLoggerInterceptor5;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.ServerVerificationFailedException;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.home.InternalAccessHomeConfiguration;
import org.jalrenor.access.server.model.CustomDatumImpl;
import org.jalrenor.access.server.model.mapping.jackson.ModelMappingHelper;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.communication.AccessDenylistHttpBuilder;
import org.jalrenor.access.server.service.communication.AccessRestCommunicationHandler;
import org.jalrenor.access.server.service.communication.RestResponse;
import org.jalrenor.access.server.service.communication.TracerRequestInterceptor;
import org.jalrenor.access.server.service.communication.federation.serialization.CustomDatumImplMixin;
import org.jalrenor.access.server.service.communication.sync.adapter.TokenServicePreemptiveAccessAuthInterceptor;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.client5.http.HttpRequest;
import org.jalrenor.client5.http.RestRequest;
import org.jalrenor.client5.http.model.ProxyConfig;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.Retryable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RestFederationCommunicationHandler extends AccessRestCommunicationHandler<AccessDenylistHttpBuilder>
        implements FederationCommunicationHandler<RestResponse> {
    private static final Logger log = LoggerFactory.getLogger(RestFederationCommunicationHandler.class);

    /**
     * Used only to write outgoing sync bodies, so they carry the CustomDatumImpl mixin and no
     * indentation.
     */
    private final JsonUtils mapper;
    private final InternalAccessHomeConfiguration accessHomeConfiguration;
    /**
     * One cache for the bean's whole life, handed to each builder so its entries outlive any
     * single builder or client.
     */
    private final Cache<String, Boolean> denylistCache;
    private final MultiTenantService multiTenantService;

    @Autowired
    public RestFederationCommunicationHandler(InternalTokenService internalTokenService,
                                              AccessNodeIdProvider accessNodeIdProvider,
                                              AuthenticationService authenticationService,
                                              AccessInternalConfigurationService configurationService,
                                              ModelMappingHelper mappingHelper, Tracer tracer,
                                              InternalAccessHomeConfiguration accessHomeConfiguration,
                                              MultiTenantService multiTenantService) {
        super(internalTokenService, accessNodeIdProvider, authenticationService, configurationService, tracer);
        ObjectMapper objectMapper = mappingHelper.createObjectMapper();
        // The mixin must be registered before the mapper is wrapped, so that every body built
        // through the wrapper uses it.
        objectMapper.addMixIn(CustomDatumImpl.class, CustomDatumImplMixin.class);
        objectMapper.disable(SerializationFeature.INDENT_OUTPUT);
        mapper = JsonUtils.createInstance(objectMapper);
        this.accessHomeConfiguration = accessHomeConfiguration;
        // Entries expire one day after they were written; reading an entry does not extend its
        // life.
        denylistCache = CacheBuilder.newBuilder()
                .expireAfterWrite(Duration.of(1, ChronoUnit.DAYS))
                .build();
        this.multiTenantService = multiTenantService;
    }

    @PreDestroy
    public void preDestroy() {
        // Releases the base class's pooled connections when the bean is destroyed.
        closeConnections();
    }

    @Override
    protected String getScope() {
        return "internal-federation";
    }

    @Override
    protected Optional<ProxyConfig> getProxyConfig() {
        // A proxy is returned only when both host and port are set; a host with a null port gives
        // empty, so no proxy is used.
        Optional<String> host = Optional.ofNullable(
                configurationService.getConfiguration().getProxy().getHost());
        Optional<Integer> port = Optional.ofNullable(
                configurationService.getConfiguration().getProxy().getPort());
        if (host.isPresent() && port.isPresent()) {
            ProxyConfig proxyConfig = new ProxyConfig();
            proxyConfig.setHost(host.get());
            proxyConfig.setPort(port.get());
            return Optional.of(proxyConfig);
        }
        return Optional.empty();
    }

    @Override
    protected AccessDenylistHttpBuilder getHttpBuilder() {
        // Refreshes the proxy provider before getAccessProxyProvider() reads it below.
        updateProxyProvider();
        // The same instance is added as both the request and the response interceptor, so one
        // logger sees both halves of each exchange.
        RequestOutLoggerInterceptor5 requestOutLoggerInterceptor = new RequestOutLoggerInterceptor5();
        // Every call builds a new builder, but all of them share denylistCache; certificate and
        // hostname checks stay on.
        return new AccessDenylistHttpBuilder(accessHomeConfiguration.internalAccessHome().getSysConf(), denylistCache)
                .proxyProvider(getAccessProxyProvider())
                .trustSelfSignCert(false)
                .noHostVerification(false)
                .addRequestInterceptor(new TracerRequestInterceptor(tracer))
                .addRequestInterceptor(new TokenServicePreemptiveAccessAuthInterceptor(internalTokenService, authenticationService, getTokenSpec()))
                .addRequestInterceptor(requestOutLoggerInterceptor)
                .addResponseInterceptor(requestOutLoggerInterceptor);
    }

    @Override
    protected String getAudience() {
        return "*";
    }

    @Override
    public Retryable<RestResponse> getRetryableFunc(FederationChanges data, String serverUrl, Boolean forceOverride) {
        // Timeouts are read from configuration on every call, so a configuration change affects
        // the next request built.
        int socketTimeout = configurationService.getConfiguration().getFederation().getOutbound().getSocketTimeoutMillis();
        int connectTimeout = configurationService.getConfiguration().getFederation().getOutbound().getConnectTimeoutMillis_2();
        RestRequest.Builder builder = RestRequest.post("/api/v1/system/federation/sync");
        // A null forceOverride leaves the query parameter out entirely, while true or false is
        // sent as the text "true" or "false".
        if (forceOverride != null) {
            builder = builder.queryParam("forceOverride", forceOverride.toString());
        }
        RestRequest request = builder
                .connectTimeout(connectTimeout).socketTimeout(socketTimeout)
                .body(mapper.valueToString(data), Charsets.UTF_8)
                .contentType(ContentType.APPLICATION_JSON.getMimeType())
                .header("uber-trace-id", MDC.get("uber-trace-id"))
                .header("X-JFrog-Tenant-Id", multiTenantService.getTenantId())
                .build();
        return getCallRestOnServerFunction(request, serverUrl);
    }

    @Override
    protected CloseableHttpClient getClientInternal(List<HttpRequestInterceptor> interceptors) {
        return super.getClientInternal(interceptors);
    }

    /**
     * The public path goes through the denylist-checking client built by getHttpBuilder, including
     * its token-auth interceptor.
     */
    public void verifyServer(String serverUrl) {
        verifyServer(serverUrl, true);
    }

    /**
     * Skips the denylist builder and uses the base client with only the tracing interceptor, so
     * this path adds no token auth.
     */
    public void verifyServerInternal(String serverUrl) {
        verifyServer(serverUrl, false);
    }

    private void verifyServer(String serverUrl, boolean useSsrf) {
        int socketTimeout = configurationService.getConfiguration().getFederation().getOutbound().getSocketTimeoutMillis();
        int connectTimeout = configurationService.getConfiguration().getFederation().getOutbound().getConnectTimeoutMillis_2();
        // A GET on the ping path with the configured federation timeouts.
        RestRequest request = RestRequest.get("/api/v1/system/ping")
                .socketTimeout(socketTimeout)
                .connectTimeout(connectTimeout)
                .build();
        // An empty RequestConfig is passed, so the timeouts come from the RestRequest built above.
        ClassicHttpRequest httpRequest = HttpRequest.fromRestRequest(request, serverUrl, RequestConfig.custom().build());
        // Try-with-resources closes the response on both the success and failure paths. The
        // denylist builder refuses a denied host before connecting.
        try (CloseableHttpClient denylistClient = useSsrf ? getHttpBuilder().build() : null;
             CloseableHttpResponse response = useSsrf
                ? denylistClient.execute(httpRequest)
                : getClientInternal(List.of(new TracerRequestInterceptor(tracer))).execute(httpRequest)) {
            int statusCode = response.getCode();
            // Any status of 300 or more fails, redirects included; for example 302 throws and 204
            // passes.
            if (statusCode >= 300) {
                log.warn("Failed to verify server {}. Response status: {}", serverUrl, statusCode);
                throw new ServerVerificationFailedException("Failed to verify server " + serverUrl + ". Response status: " + statusCode);
            } else {
                log.info("Verified circle of trust with server {} successfully", serverUrl);
            }
        } catch (IOException e) {
            log.error("Couldn't verify circle of trust with {}", serverUrl, e);
            // IOException, for example a refused connection or a socket timeout, is rethrown as
            // BadRequestException with the cause kept.
            throw new BadRequestException("Couldn't verify circle of trust with " + serverUrl, e);
        }
    }

}
