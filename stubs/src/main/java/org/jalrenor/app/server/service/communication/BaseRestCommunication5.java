/* Stand-in for the maker's application library: base of REST clients to other services over HttpClient 5. */
package org.jalrenor.app.server.service.communication;

import java.util.List;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.http.HttpResponseInterceptor;
import org.apache.hc.core5.io.CloseMode;
import org.apache.hc.core5.pool.PoolStats;
import org.jalrenor.client5.http.HttpBuilderBase;

/**
 * Clients built by {@link #getClientInternal} share one connection pool, made from the first
 * builder's TLS settings. {@link #defaultRequestConfig} holds the request settings of the most
 * recently built client.
 */
public abstract class BaseRestCommunication5<T extends HttpBuilderBase<T>> {

    protected volatile RequestConfig defaultRequestConfig = RequestConfig.DEFAULT;
    private final Object poolLock = new Object();
    private PoolingHttpClientConnectionManager connectionManager;

    protected abstract T getHttpBuilder();

    protected abstract String getAudience();

    protected abstract String getScope();

    protected CloseableHttpClient getClientInternal(List<HttpRequestInterceptor> requestInterceptors) {
        return getClientInternal(requestInterceptors, List.of());
    }

    /**
     * A client from {@link #getHttpBuilder()} with the given interceptors added last.
     */
    protected CloseableHttpClient getClientInternal(List<HttpRequestInterceptor> requestInterceptors,
                                                    List<HttpResponseInterceptor> responseInterceptors) {
        T builder = getHttpBuilder();
        requestInterceptors.forEach(builder::addRequestInterceptor);
        responseInterceptors.forEach(builder::addResponseInterceptor);
        defaultRequestConfig = builder.getDefaultRequestConfig();
        return builder.build(connectionManager(builder));
    }

    public PoolStats getPoolStatsSnapshot() {
        synchronized (poolLock) {
            return connectionManager == null ? new PoolStats(0, 0, 0, 0) : connectionManager.getTotalStats();
        }
    }

    /**
     * Closes the shared pool; the next client gets a new one.
     */
    public void closeConnections() {
        synchronized (poolLock) {
            if (connectionManager != null) {
                connectionManager.close(CloseMode.GRACEFUL);
                connectionManager = null;
            }
        }
    }

    private PoolingHttpClientConnectionManager connectionManager(T builder) {
        synchronized (poolLock) {
            if (connectionManager == null) {
                connectionManager = builder.buildConnectionManager();
            }
            return connectionManager;
        }
    }
}
