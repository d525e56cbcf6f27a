// Stand-in for the Atlassian Crowd client library: builds the Apache HttpClient 4 pieces (route,
// connection pool, request config) for the Crowd server and optional proxy named in ClientProperties.
package com.atlassian.crowd.integration.rest.service;

import com.atlassian.crowd.service.client.ClientProperties;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class DefaultHttpClientProvider {

    protected HttpRoute routeFor(ClientProperties clientProperties) {
        URI uri = URI.create(clientProperties.getBaseURL());
        boolean secure = "https".equalsIgnoreCase(uri.getScheme());
        int port = uri.getPort() != -1 ? uri.getPort() : (secure ? 443 : 80);
        HttpHost target = new HttpHost(uri.getHost(), port, uri.getScheme());
        if (StringUtils.isBlank(clientProperties.getHttpProxyHost())) {
            return new HttpRoute(target, null, secure);
        }
        HttpHost proxy = new HttpHost(clientProperties.getHttpProxyHost(), clientProperties.getHttpProxyPort());
        return new HttpRoute(target, null, proxy, secure);
    }

    protected PoolingHttpClientConnectionManager getHttpClientConnectionManager(ClientProperties clientProperties, HttpRoute route) {
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setMaxTotal(clientProperties.getHttpMaxConnections());
        connectionManager.setDefaultMaxPerRoute(clientProperties.getHttpMaxConnections());
        connectionManager.setMaxPerRoute(route, clientProperties.getHttpMaxConnections());
        return connectionManager;
    }

    protected RequestConfig getRequestConfig(ClientProperties clientProperties, PoolingHttpClientConnectionManager connectionManager,
                                             HttpRoute route) {
        return RequestConfig.custom()
                .setConnectTimeout(clientProperties.getHttpTimeout())
                .setConnectionRequestTimeout(clientProperties.getHttpTimeout())
                .setSocketTimeout(clientProperties.getSocketTimeout())
                .setProxy(route.getProxyHost())
                .build();
    }

    protected HttpClientBuilder getHttpClientBuilder(PoolingHttpClientConnectionManager connectionManager, RequestConfig requestConfig) {
        return HttpClients.custom()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(requestConfig);
    }
}
