/*
 * Sends REST requests to any server URL through an HTTP client configured with denylist checks,
 * and wraps each call in a Retryable that the caller runs later. The public two-argument method
 * builds a fresh client with a request-logging interceptor and passes it to the protected
 * three-argument method. That method prepares the request once and returns a lambda that executes
 * it and turns the outcome into a RestResponse or an exception. getHttpBuilder supplies the client
 * configuration, and the same denylist cache is shared by the builder and the redirect validator.
 */
package org.jalrenor.access.server.service.communication;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.jalrenor.access.server.audit.request.out.RequestOutLoggerInterceptor5;
import org.jalrenor.access.server.home.InternalAccessHomeConfiguration;
import org.jalrenor.app.server.service.communication.BaseRestCommunication5;
import org.jalrenor.client5.http.HttpRequest;
import org.jalrenor.client5.http.JFrogDefaultRedirectStrategy;
import org.jalrenor.client5.http.RestRequest;
import org.jalrenor.client5.util.DenylistLoader;
import org.jalrenor.client5.util.DenylistValidator;
import org.jalrenor.common.ExecutionUtils;
import org.jalrenor.common.RetryException;
import org.jalrenor.common.Retryable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Slf4j
@Primary
@Component
public class GenericRestCommunicationHandler extends BaseRestCommunication5<AccessDenylistHttpBuilder> {

    private final InternalAccessHomeConfiguration accessHomeConfiguration;
    private final DenyListCacheHolder cacheHolder;

    public GenericRestCommunicationHandler(InternalAccessHomeConfiguration accessHomeConfiguration, DenyListCacheHolder cacheHolder) {
        this.accessHomeConfiguration = accessHomeConfiguration;
        this.cacheHolder = cacheHolder;
    }

    public Retryable<RestResponse> getCallRestOnServerFunction(RestRequest request, String serverUrl) {
        // Setup local interceptors
        final RequestOutLoggerInterceptor5 requestOutLoggerInterceptor = new RequestOutLoggerInterceptor5();
        // The same interceptor instance goes into both interceptor lists given to
        // getClientInternal. A new client is built on each call, so no client is shared between
        // the returned Retryables.
        CloseableHttpClient localClient = getClientInternal(List.of(requestOutLoggerInterceptor), List.of(requestOutLoggerInterceptor));
        return getCallRestOnServerFunction(request, serverUrl, localClient);
    }

    protected Retryable<RestResponse> getCallRestOnServerFunction(RestRequest request, String serverUrl, CloseableHttpClient localClient) {
        ClassicHttpRequest httpRequest = HttpRequest.fromRestRequest(request, StringUtils.removeEnd(serverUrl, "/"), defaultRequestConfig);
        return () -> {
            try (CloseableHttpResponse response = localClient.execute(httpRequest)) {
                final int statusCode = response.getCode();
                // Any code of 300 or above counts as a failure here, redirects included. The error
                // body is read only for the debug log, and the thrown message carries just the URL
                // and the status.
                if (statusCode >= HttpStatus.SC_MULTIPLE_CHOICES) {
                    String message = "Failed to request [" + serverUrl + "]. Status code: " + statusCode;
                    HttpEntity errorEntity = response.getEntity();
                    String body = errorEntity != null ? IOUtils.toString(errorEntity.getContent(), StandardCharsets.UTF_8) : null;
                    if (log.isDebugEnabled()) {
                        log.debug("{}. Body: {}", message, body);
                    }
                    throw new RetryException(message);
                }
                HttpEntity entity = response.getEntity();
                // A response without an entity, such as a 204, yields a RestResponse with a null
                // body instead of failing.
                String bodyContent = (entity != null ? EntityUtils.toString(entity) : null);
                return new RestResponse(statusCode, serverUrl, bodyContent);
            } catch (IOException e) {
                throw new RetryException("Failed to execute request [" + serverUrl + "]", e);
            } catch (ParseException e) {
                throw new IllegalStateException("Could not parse response header", e);
            }
        };
    }

    @Override
    protected AccessDenylistHttpBuilder getHttpBuilder() {
        // Self-signed certificates are rejected and host names are verified. Redirects are checked
        // by a validator built from the denylist loaded from the system configuration, together
        // with the same denylist cache the builder receives.
        return new AccessDenylistHttpBuilder(accessHomeConfiguration.internalAccessHome().getSysConf(), cacheHolder.getDenylistCache())
                .trustSelfSignCert(false)
                .redirectStrategy(new JFrogDefaultRedirectStrategy(new DenylistValidator(new DenylistLoader(
                        accessHomeConfiguration.internalAccessHome().getSysConf()).getDenylist(), cacheHolder.getDenylistCache())))
                .noHostVerification(false);
    }

    public ExecutionUtils.RetryOptions getDefaultRetryOptions() {
        // Three retries with a backoff multiplier of 2.
        return ExecutionUtils.RetryOptions.builder().numberOfRetries(3).exponentialBackoffMultiplier(2).build();
    }

    @Override
    protected String getAudience() {
        return null;
    }

    @Override
    protected String getScope() {
        return null;
    }
}
