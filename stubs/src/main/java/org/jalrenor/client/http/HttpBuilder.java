/* Stand-in for the maker's HTTP client library (HttpClient 4): builder of configured HttpClient 4 clients. */
package org.jalrenor.client.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

/**
 * Timeouts: connection 15 s, socket 60 s.
 */
public class HttpBuilder {

    private static final int CONNECTION_TIMEOUT_MILLIS = 15_000;
    private static final int SOCKET_TIMEOUT_MILLIS = 60_000;

    private final List<HttpRequestInterceptor> requestInterceptors = new ArrayList<>();

    public HttpBuilder addRequestInterceptor(HttpRequestInterceptor interceptor) {
        requestInterceptors.add(interceptor);
        return this;
    }

    public RequestConfig getDefaultRequestConfig() {
        return RequestConfig.custom()
                .setConnectTimeout(CONNECTION_TIMEOUT_MILLIS)
                .setConnectionRequestTimeout(CONNECTION_TIMEOUT_MILLIS)
                .setSocketTimeout(SOCKET_TIMEOUT_MILLIS)
                .build();
    }

    public CloseableHttpClient build() {
        HttpClientBuilder builder = HttpClients.custom().setDefaultRequestConfig(getDefaultRequestConfig());
        requestInterceptors.forEach(builder::addInterceptorLast);
        return builder.build();
    }
}
