/*
 * Sends a sync change to one peer over HTTP, as a retryable POST of the JSON-serialised change
 * model to the peer's sync endpoint. One HTTP client is created lazily on first use and then
 * shared. Creating it also stores the builder's default request configuration, which every request
 * is built with. An interceptor authenticates each request with an internal-sync token whose
 * audience is this server's id. The returned Retryable turns any status of 300 or more, and any
 * I/O error, into a RetryException, leaving retries to the caller. The client is closed when the
 * bean is destroyed.
 */
package org.jalrenor.access.server.service.sync.adapter;

import java.io.IOException;

import javax.annotation.PreDestroy;

import org.apache.commons.io.Charsets;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jalrenor.access.client.http.RestRequest;
import org.jalrenor.access.http.HttpRequest;
import org.jalrenor.access.server.config.InternalConfigurationService;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.server.model.Server;
import org.jalrenor.access.server.rest.resource.system.sync.SyncChangeModel;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.sync.SyncChange;
import org.jalrenor.access.server.service.sync.SyncServiceCommunicationHandler;
import org.jalrenor.access.server.service.token.TokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.client.http.HttpBuilder;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.RetryException;
import org.jalrenor.common.Retryable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("rest-sync-handler")
public class RestSyncServiceCommunicationHandler implements SyncServiceCommunicationHandler<RestResponse, SyncChange> {
    private static final Logger log = LoggerFactory.getLogger(RestSyncServiceCommunicationHandler.class);
    private final Object clientLock = new Object();
    /**
     * Double-checked lazy client: being volatile, a thread that sees it non-null also sees the
     * fully built client.
     */
    private volatile CloseableHttpClient client;
    private final InternalAccessHome internalAccessHome;
    private final TokenService tokenService;
    private final AuthenticationService authenticationService;
    private final InternalConfigurationService configurationService;
    /**
     * Written by createClient and setClient and read when requests are built; it is null until the
     * client has been created.
     */
    private volatile RequestConfig defaultRequestConfig;

    public RestSyncServiceCommunicationHandler(TokenService tokenService, InternalAccessHome internalAccessHome,
            AuthenticationService authenticationService, InternalConfigurationService configurationService) {
        this.tokenService = tokenService;
        this.authenticationService = authenticationService;
        this.internalAccessHome = internalAccessHome;
        this.configurationService = configurationService;
    }

    @PreDestroy
    public void closeConnections() {
        try {
            // Goes through getClientInternal, so closing a handler that never sent anything first
            // builds a client and then closes it.
            getClientInternal().close();
        } catch (IOException e) {
            log.error("Couldn't close http client", e);
        }
    }

    @Override
    public Retryable<RestResponse> getRetryableFunc(SyncChange data, Server server) {
        // The socket timeout is read from the cluster sync configuration on each call, so
        // configuration changes apply to the next change sent.
        RestRequest request = RestRequest.post("/api/v1/system/sync")
                .socketTimeout(configurationService.getAccessConfiguration().getCluster().getSync()
                        .getSocketTimeoutMillis())
                .body(JsonUtils.getInstance().valueToString(SyncChangeModel.fromSyncChange(data)), Charsets.UTF_8)
                .contentType(ContentType.APPLICATION_JSON.getMimeType())
                .build();
        return getCallRestOnServerFunction(request, server);
    }

    private Retryable<RestResponse> getCallRestOnServerFunction(RestRequest request, Server server) {
        // The client must be obtained before defaultRequestConfig is read on the next line,
        // because creating the client is what sets that configuration.
        CloseableHttpClient localClient = getClientInternal();
        HttpRequestBase httpRequest = HttpRequest.fromRestRequest(request, server.getBaseUrl(), defaultRequestConfig);
        // Nothing is sent until the Retryable is invoked; each invocation reuses the same request
        // object and the client captured above.
        return () -> {
            int statusCode;
            try (CloseableHttpResponse response = localClient.execute(httpRequest)) {
                statusCode = response.getStatusLine().getStatusCode();
                // Example: 200 or 204 succeed, while a 302 redirect or a 500 error both throw
                // RetryException.
                if (statusCode >= 300) {
                    throw new RetryException("Couldn't publish changes to another access peer [" + server.getBaseUrl() + "]. Status code: " + statusCode);
                }
                log.info("Publish changes to another access peer [{}] successfully", server.getBaseUrl(), statusCode);
            } catch (IOException e) {
                throw new RetryException("Could not update access peer [" + server.getBaseUrl() + "]", e);
            }
            // Try-with-resources has closed the response by now; the result holds only the status
            // code and the peer URL.
            return new RestResponse(statusCode, server.getBaseUrl());
        };
    }

    private CloseableHttpClient createClient() {
        // The scope and audience are fixed per handler, and this one spec is reused for every
        // token the interceptor creates.
        TokenSpec tokenSpec = TokenSpec.create().scope("internal-sync")
                .audience(internalAccessHome.getAccessServerId().getFormattedName())
                .expiresIn(120L);
        HttpBuilder httpBuilder = getHttpBuilder(tokenSpec);
        CloseableHttpClient client = httpBuilder.build();
        defaultRequestConfig = httpBuilder.getDefaultRequestConfig();
        return client;
    }

    private HttpBuilder getHttpBuilder(TokenSpec tokenSpec) {
        return new HttpBuilder()
                .trustSelfSignCert(true)
                .noHostVerification(true)
                .addRequestInterceptor(new TokenServicePreemptiveAccessAuthInterceptor(tokenService,
                        authenticationService, tokenSpec));
    }

    /** Replaces the client and the default request configuration */
    void setClient(CloseableHttpClient client, RequestConfig defaultRequestConfig) {
        this.client = client;
        this.defaultRequestConfig = defaultRequestConfig;
    }

    private CloseableHttpClient getClientInternal() {
        if (client == null) {
            synchronized (clientLock) {
                if (client == null) {
                    client = createClient();
                }
            }
        }
        return client;
    }
}
