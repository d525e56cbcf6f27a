/*
 * Extends the generic handler so that each request can go either directly or through the
 * configured proxy. Without a proxy, the call goes to the injected delegate handler. With one,
 * this instance builds its own logging client, and its getHttpBuilder override is the hook that
 * adds the proxy settings from ProxyService when they are present.
 */
package org.jalrenor.access.server.service.communication;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.jalrenor.access.server.audit.request.out.RequestOutLoggerInterceptor5;
import org.jalrenor.access.server.home.InternalAccessHomeConfiguration;
import org.jalrenor.client5.http.RestRequest;
import org.jalrenor.common.Retryable;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ProxiedRestCommunicationHandler extends GenericRestCommunicationHandler {

    private final GenericRestCommunicationHandler delegate;
    private final ProxyService proxyService;

    public ProxiedRestCommunicationHandler(InternalAccessHomeConfiguration accessHomeConfiguration, DenyListCacheHolder cacheHolder, GenericRestCommunicationHandler delegate, ProxyService proxyService) {
        super(accessHomeConfiguration, cacheHolder);
        this.delegate = delegate;
        this.proxyService = proxyService;
    }

    public Retryable<RestResponse> getCallRestOnServerFunction(RestRequest request, String serverUrl, boolean useProxy) {
        if (!useProxy) {
            // Returns the delegate's Retryable unchanged, so nothing from this class takes part,
            // not even the proxy lookup.
            return delegate.getCallRestOnServerFunction(request, serverUrl);
        }

        final RequestOutLoggerInterceptor5 requestOutLoggerInterceptor = new RequestOutLoggerInterceptor5();
        CloseableHttpClient client = getClientInternal(List.of(requestOutLoggerInterceptor), List.of(requestOutLoggerInterceptor));
        return getCallRestOnServerFunction(request, serverUrl, client);
    }

    @Override
    protected AccessDenylistHttpBuilder getHttpBuilder() {
        AccessDenylistHttpBuilder builder = super.getHttpBuilder();
        // The proxy setting is read each time a builder is created, so a changed configuration
        // applies to the next client. When none is stored, the builder stays direct and only a
        // debug line is logged.
        proxyService.getProxyConfig()
                .ifPresentOrElse(builder::proxy, () -> log.debug("No proxy configuration found"));

        return builder;
    }

    @Override
    protected String getAudience() {
        return "";
    }

    @Override
    protected String getScope() {
        return "";
    }

}
