/*
 * Builds the Apache HTTP client used for Crowd REST calls by reusing the parent provider's route,
 * pooled connection manager, request config and builder. One logging interceptor instance is
 * attached to each client it returns, for both outgoing requests and incoming responses.
 */
package org.jalrenor.access.server.service.auth.crowd;

import com.atlassian.crowd.integration.rest.service.DefaultHttpClientProvider;
import com.atlassian.crowd.service.client.ClientProperties;
import com.google.common.base.Preconditions;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.jalrenor.access.server.audit.request.out.RequestOutLoggerInterceptor;

public class AccessCrowdHttpClientProvider extends DefaultHttpClientProvider {

    /**
     * The request logger interceptor for outgoing requests.
     * This interceptor is responsible for logging outgoing requests.
     */
    private RequestOutLoggerInterceptor requestOutLoggerInterceptor = new RequestOutLoggerInterceptor();

    public CloseableHttpClient getClient(final ClientProperties clientProperties) {
        // A null argument fails fast with a NullPointerException before any route or pool is
        // created.
        Preconditions.checkNotNull(clientProperties, "clientProperties is required");

        HttpRoute httpRoute = routeFor(clientProperties);

        final PoolingHttpClientConnectionManager connectionManager = getHttpClientConnectionManager(clientProperties, httpRoute);
        // The request config takes the connection manager and route as inputs, so the manager has
        // to be built first.
        final RequestConfig requestConfig = getRequestConfig(clientProperties, connectionManager, httpRoute);
        // The same object is cast to each interceptor interface: first in the request chain so it
        // runs before other request interceptors, last in the response chain so it runs after
        // other response interceptors.
        return getHttpClientBuilder(connectionManager, requestConfig)
                .addInterceptorLast((HttpResponseInterceptor) requestOutLoggerInterceptor)
                .addInterceptorFirst((HttpRequestInterceptor) requestOutLoggerInterceptor)
                .build();
    }
}
