/*
 * Builds the REST call used to reach AWS STS, choosing a client per call. Without a proxy, the
 * call is handed to the direct handler. With one, a client carrying an outbound request logger is
 * built through the inherited client factory. This class also overrides the HTTP builder so that
 * certificate and host checks stay on and the proxy configuration is added when one exists.
 */
package org.jalrenor.access.server.service.communication;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.audit.request.out.RequestOutLoggerInterceptor5;
import org.jalrenor.access.server.home.InternalAccessHomeConfiguration;
import org.jalrenor.client5.http.RestRequest;
import org.jalrenor.common.Retryable;
import org.springframework.stereotype.Component;

/** Communication handler for AWS STS. */
@Slf4j
@Component
public class AwsStsCommunicationHandler extends GenericRestCommunicationHandler {

    private final AwsStsDirectCommunicationHandler delegate;

    private final ProxyService proxyService;

    public AwsStsCommunicationHandler(
            InternalAccessHomeConfiguration accessHomeConfiguration,
            DenyListCacheHolder cacheHolder,
            AwsStsDirectCommunicationHandler delegate,
            ProxyService proxyService
    ) {
        super(accessHomeConfiguration, cacheHolder);
        this.delegate = delegate;
        this.proxyService = proxyService;
    }

    public Retryable<RestResponse> getCallRestOnServerFunction(RestRequest request, String serverUrl, boolean useProxy) {
        if (!useProxy) {
            // The direct handler sets no proxy, so this branch reaches the server without one.
            return delegate.getCallRestOnServerFunction(request, serverUrl);
        }
        var requestOutLoggerInterceptor = new RequestOutLoggerInterceptor5();
        // The same interceptor instance is passed in both interceptor lists.
        var client = getClientInternal(List.of(requestOutLoggerInterceptor), List.of(requestOutLoggerInterceptor));
        return getCallRestOnServerFunction(request, serverUrl, client);
    }

    @Override
    protected AccessDenylistHttpBuilder getHttpBuilder() {
        var builder = super.getHttpBuilder().trustSelfSignCert(false).noHostVerification(false);
        // When no proxy is configured, the builder is returned with only the TLS settings changed.
        proxyService.getProxyConfig().ifPresentOrElse(builder::proxy,
                () -> log.debug("No proxy configuration found"));
        return builder;
    }
}
