/*
 * Builds retryable REST calls from this server to other Access peers over one shared, lazily
 * created HTTP client. The client is created on first use through double-checked locking, and
 * every request it sends passes through an interceptor built from a token spec that names this
 * server as owner and uses the subclass's scope and audience. Creating the client also records its
 * default request configuration, which each request built in getCallRestOnServerFunction copies.
 * setClient can install a prebuilt client and configuration instead, and closeConnections closes
 * whichever client is current.
 */
package org.jalrenor.access.server.service.communication;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jalrenor.access.client.http.RestRequest;
import org.jalrenor.access.http.HttpRequest;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.communication.sync.adapter.TokenServicePreemptiveAccessAuthInterceptor;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.client.http.HttpBuilder;
import org.jalrenor.common.RetryException;
import org.jalrenor.common.Retryable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * communication infrastructure for sending REST requests to another Access peer securely using tokens
 */
public abstract class RestCommunicationHandler {

    private static final Logger log = LoggerFactory.getLogger(RestCommunicationHandler.class);

    /**
     * Guards only the first creation of the client; later reads go through the volatile field
     * without locking.
     */
    private final Object clientLock = new Object();
    private final InternalTokenService internalTokenService;
    private final AuthenticationService authenticationService;

    protected final AccessInternalConfigurationService configurationService;
    protected final InternalAccessHome internalAccessHome;
    private volatile CloseableHttpClient client;
    private volatile RequestConfig defaultRequestConfig;


    public RestCommunicationHandler(InternalTokenService internalTokenService, InternalAccessHome internalAccessHome, AuthenticationService authenticationService, AccessInternalConfigurationService configurationService) {
        this.internalTokenService = internalTokenService;
        this.authenticationService = authenticationService;
        this.internalAccessHome = internalAccessHome;
        this.configurationService = configurationService;
    }

    /**
     * Goes through getClientInternal, so if no client exists yet one is created just to be closed.
     */
    public void closeConnections() {
        try {
            getClientInternal().close();
        } catch (IOException e) {
            log.error("Couldn't close http client", e);
        }
    }

    protected Retryable<RestResponse> getCallRestOnServerFunction(RestRequest request, String serverUrl) {
        // Capture request and client to allow them to be lazy initialized
        CloseableHttpClient localClient = getClientInternal();
        // defaultRequestConfig is read here only after getClientInternal has run, because
        // createClient is what sets it; swapping these two lines could build the first request
        // without the client's configuration.
        HttpRequestBase httpRequest = HttpRequest.fromRestRequest(request, serverUrl, defaultRequestConfig);
        // The same request object and client are reused on every retry of the returned function.
        return () -> {
            int statusCode;
            try (CloseableHttpResponse response = localClient.execute(httpRequest)) {
                statusCode = response.getStatusLine().getStatusCode();
                // Any status of 300 or above, redirects included, counts as a failure and is
                // raised as a RetryException; the response body is read only when debug logging is
                // on.
                if (statusCode >= 300) {
                    String message = "Couldn't publish changes to another access peer [" + serverUrl + "]. Status code: " + statusCode;
                    if (log.isDebugEnabled()) {
                        String body = response.getEntity() == null ? "" : IOUtils.toString(response.getEntity().getContent());
                        log.debug(message + ". Body: {}", body);
                    }
                    throw new RetryException(message);
                }
                log.info("Publish changes to another access peer [{}] successfully", serverUrl, statusCode);
            } catch (IOException e) {
                // Transport errors are wrapped the same way, so callers see a RetryException for
                // both kinds of failure.
                throw new RetryException("Could not update access peer [" + serverUrl + "]", e);
            }
            return new RestResponse(statusCode, serverUrl);
        };
    }

    private CloseableHttpClient createClient() {
        // Subject and scope are both taken from getScope, while the owner is this server's
        // formatted id.
        TokenSpec tokenSpec = TokenSpec.create()
                .subject(getScope())
                .owner(internalAccessHome.getAccessServerId().getFormattedName())
                .scope(getScope())
                .audience(getAudience())
                .expiresIn(120L); // Short-lived token
        HttpBuilder httpBuilder = getHttpBuilder(tokenSpec);
        CloseableHttpClient client = httpBuilder.build();
        // This is written before the caller assigns the client, and both fields are volatile, so a
        // thread that sees the new client also sees this configuration.
        defaultRequestConfig = httpBuilder.getDefaultRequestConfig();
        return client;
    }

    private HttpBuilder getHttpBuilder(TokenSpec tokenSpec) {
        return new HttpBuilder()
                .addRequestInterceptor(
                        new TokenServicePreemptiveAccessAuthInterceptor(
                                internalTokenService, authenticationService, tokenSpec)
                );
    }

    protected abstract String getAudience();

    protected abstract String getScope();

    /**
     * Because getClientInternal builds a client only while the field is null, a client set here
     * before first use means createClient never runs.
     */
    public void setClient(CloseableHttpClient client, RequestConfig defaultRequestConfig) {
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
