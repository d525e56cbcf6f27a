/*
 * Base class for handlers that send REST calls to other peers. It owns an AccessProxyProvider that
 * is refreshed from subclass-supplied config whenever the proxy configuration key changes.
 * getCallRestOnServerFunction builds a traced client and the request once, then returns a
 * Retryable that sends the request on each invocation. A status of 300 or above, or an I/O error,
 * becomes RetryException, so a retry helper can repeat the call. getTokenSpec builds an internal
 * token spec naming this server as both subject and owner.
 */
package org.jalrenor.access.server.service.communication;

import io.opentracing.Tracer;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.app.server.service.communication.BaseRestCommunication5;
import org.jalrenor.client5.http.HttpBuilderBase;
import org.jalrenor.client5.http.HttpRequest;
import org.jalrenor.client5.http.RestRequest;
import org.jalrenor.client5.http.model.ProxyConfig;
import org.jalrenor.common.RetryException;
import org.jalrenor.common.Retryable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AccessRestCommunicationHandler<T extends HttpBuilderBase<T>> extends BaseRestCommunication5<T> {

    private static final Logger log = LoggerFactory.getLogger(
            AccessRestCommunicationHandler.class);
    protected final AccessInternalConfigurationService configurationService;
    protected final AccessNodeIdProvider accessNodeIdProvider;
    protected final AuthenticationService authenticationService;
    protected final InternalTokenService internalTokenService;
    protected final Tracer tracer;
    private final AccessProxyProvider accessProxyProvider;

    protected AccessRestCommunicationHandler(InternalTokenService internalTokenService,
                                             AccessNodeIdProvider accessNodeIdProvider,
                                             AuthenticationService authenticationService,
                                             AccessInternalConfigurationService configurationService,
                                             Tracer tracer) {
        this.internalTokenService = internalTokenService;
        this.accessNodeIdProvider = accessNodeIdProvider;
        this.authenticationService = authenticationService;
        this.configurationService = configurationService;
        this.tracer = tracer;
        this.accessProxyProvider = new AccessProxyProvider();

        // This constructor only registers the listener and does not fill the provider, so it holds
        // no proxy until updateProxyProvider runs.
        this.configurationService.register(AccessConfigurationKey.proxy, diff -> updateProxyProvider());
    }

    protected void updateProxyProvider() {
        // An empty config clears the host, and getProxy then returns null.
        getProxyConfig().ifPresentOrElse(accessProxyProvider::setProxy, accessProxyProvider::resetProxy);
    }

    protected Retryable<RestResponse> getCallRestOnServerFunction(RestRequest request, String serverUrl) {

        // The client and converted request are made once per call of this method and shared by
        // every invocation of the returned Retryable.
        CloseableHttpClient localClient = getClientInternal(List.of(new TracerRequestInterceptor(tracer)));

        ClassicHttpRequest httpRequest = HttpRequest.fromRestRequest(request, serverUrl, defaultRequestConfig);

        return () -> {
            if (log.isTraceEnabled()) {
                log.trace("Sending HTTP REST request {} (size: {})", httpRequest.getRequestUri(),
                        Optional.of(request).map(RestRequest::getBody).map(b -> b.length).orElse(0));
            }

            int statusCode;
            try (CloseableHttpResponse response = localClient.execute(httpRequest)) {
                statusCode = response.getCode();
                // Any status from 300 upward fails, so a redirect like 302 and a 404 both throw
                // RetryException. The body is read only when debug logging is on.
                if (statusCode >= 300) {
                    String message = "Couldn't publish changes to another cluster peer [" + serverUrl + "]. Status code: " + statusCode;
                    if (log.isDebugEnabled()) {
                        String body = response.getEntity() == null ? "" : IOUtils.toString(response.getEntity().getContent());
                        log.debug("{}. Body: {}", message, body);
                    }
                    throw new RetryException(message);
                }
                log.info("Published changes to another cluster peer [{}] successfully", serverUrl);
            } catch (IOException e) {
                throw new RetryException("Could not update cluster peer [" + serverUrl + "]", e);
            }

            // The response carries only the status code and target URL, with no body.
            return new RestResponse(statusCode, serverUrl);
        };
    }

    /**
     * Subclasses return the current proxy settings; an empty result clears the proxy.
     */
    protected abstract Optional<ProxyConfig> getProxyConfig();

    protected AccessProxyProvider getAccessProxyProvider() {
        return accessProxyProvider;
    }

    /**
     * Expiry comes from the token service's internal token expiry, and scope and audience come
     * from getScope and getAudience.
     */
    protected TokenSpec getTokenSpec() {
        return TokenSpec.create()
                .subject(accessNodeIdProvider.getAccessServerId().getFormattedName())
                .owner(accessNodeIdProvider.getAccessServerId().getFormattedName())
                .scope(getScope())
                .audience(getAudience())
                .expiresIn(internalTokenService.getInternalTokenExpiry());
    }
}
