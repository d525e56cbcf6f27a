/* Stand-in for the maker's HTTP client library (HttpClient 5): fluent builder of configured HttpClient 5 clients. */
package org.jalrenor.client5.http;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.NTCredentials;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.impl.routing.DefaultRoutePlanner;
import org.apache.hc.client5.http.protocol.RedirectStrategy;
import org.apache.hc.client5.http.ssl.ClientTlsStrategyBuilder;
import org.apache.hc.client5.http.ssl.DefaultHostnameVerifier;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.TrustSelfSignedStrategy;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.http.HttpResponseInterceptor;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.jalrenor.client5.http.model.ProxyConfig;
import org.jalrenor.client5.util.KeyStoreProvider;

/**
 * Timeouts are in milliseconds: connection 15 s and socket/response 60 s unless set.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public abstract class HttpBuilderBase<T extends HttpBuilderBase<T>> {

    private static final int MAX_CONNECTIONS = 50;

    private final List<HttpRequestInterceptor> requestInterceptors = new ArrayList<>();
    private final List<HttpResponseInterceptor> responseInterceptors = new ArrayList<>();
    private boolean trustSelfSignCert;
    private boolean noHostVerification;
    private RedirectStrategy redirectStrategy;
    private ProxyConfig proxy;
    private ProxyProvider proxyProvider;
    private int connectionTimeout = 15_000;
    private int socketTimeout = 60_000;
    private int responseTimeout = -1;
    private String clientCertAlias;
    private KeyStoreProvider clientCertKeyStoreProvider;
    private String userAgent;

    protected T self() {
        return (T) this;
    }

    public T trustSelfSignCert(boolean trustSelfSignCert) {
        this.trustSelfSignCert = trustSelfSignCert;
        return self();
    }

    public T noHostVerification(boolean noHostVerification) {
        this.noHostVerification = noHostVerification;
        return self();
    }

    public T addRequestInterceptor(HttpRequestInterceptor interceptor) {
        requestInterceptors.add(interceptor);
        return self();
    }

    public T addResponseInterceptor(HttpResponseInterceptor interceptor) {
        responseInterceptors.add(interceptor);
        return self();
    }

    public T redirectStrategy(RedirectStrategy redirectStrategy) {
        this.redirectStrategy = redirectStrategy;
        return self();
    }

    /**
     * A fixed proxy; its user name and password (NT credentials when a domain is set) are sent to it.
     */
    public T proxy(ProxyConfig proxy) {
        this.proxy = proxy;
        return self();
    }

    /**
     * A proxy looked up for every request; a fixed proxy takes precedence.
     */
    public T proxyProvider(ProxyProvider proxyProvider) {
        this.proxyProvider = proxyProvider;
        return self();
    }

    public T connectionTimeout(int millis) {
        this.connectionTimeout = millis;
        return self();
    }

    public T socketTimeout(int millis) {
        this.socketTimeout = millis;
        return self();
    }

    /**
     * Time to wait for a response; the socket timeout when not set.
     */
    public T responseTimeout(int millis) {
        this.responseTimeout = millis;
        return self();
    }

    public T clientCertAlias(String alias) {
        this.clientCertAlias = alias;
        return self();
    }

    public T clientCertKeyStoreProvider(KeyStoreProvider keyStoreProvider) {
        this.clientCertKeyStoreProvider = keyStoreProvider;
        return self();
    }

    protected T userAgent(String userAgent) {
        this.userAgent = userAgent;
        return self();
    }

    public RequestConfig getDefaultRequestConfig() {
        return RequestConfig.custom()
                .setConnectTimeout(connectionTimeout, TimeUnit.MILLISECONDS)
                .setResponseTimeout(responseTimeout >= 0 ? responseTimeout : socketTimeout, TimeUnit.MILLISECONDS)
                .setConnectionRequestTimeout(connectionTimeout, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * A client with its own connection pool, closed with the client.
     */
    public CloseableHttpClient build() {
        return clientBuilder(buildConnectionManager(), false).build();
    }

    /**
     * A client on a pool shared with other clients; closing the client leaves the pool open.
     */
    public CloseableHttpClient build(PoolingHttpClientConnectionManager sharedConnectionManager) {
        return clientBuilder(sharedConnectionManager, true).build();
    }

    /**
     * A pool whose connections use this builder's TLS and timeout settings.
     */
    public PoolingHttpClientConnectionManager buildConnectionManager() {
        HostnameVerifier hostnameVerifier = noHostVerification ? NoopHostnameVerifier.INSTANCE : new DefaultHostnameVerifier();
        return PoolingHttpClientConnectionManagerBuilder.create()
                .setTlsSocketStrategy(ClientTlsStrategyBuilder.create()
                        .setSslContext(sslContext())
                        .setHostnameVerifier(hostnameVerifier)
                        .buildClassic())
                .setDefaultConnectionConfig(ConnectionConfig.custom()
                        .setConnectTimeout(connectionTimeout, TimeUnit.MILLISECONDS)
                        .setSocketTimeout(socketTimeout, TimeUnit.MILLISECONDS)
                        .build())
                .setMaxConnTotal(MAX_CONNECTIONS)
                .setMaxConnPerRoute(MAX_CONNECTIONS)
                .build();
    }

    /**
     * Hook for subclasses to add their own settings before the client is built.
     */
    protected void configure(HttpClientBuilder builder) {
    }

    private HttpClientBuilder clientBuilder(PoolingHttpClientConnectionManager connectionManager, boolean shared) {
        HttpClientBuilder builder = HttpClients.custom()
                .setConnectionManager(connectionManager)
                .setConnectionManagerShared(shared)
                .setDefaultRequestConfig(getDefaultRequestConfig());
        requestInterceptors.forEach(builder::addRequestInterceptorLast);
        responseInterceptors.forEach(builder::addResponseInterceptorLast);
        if (redirectStrategy != null) {
            builder.setRedirectStrategy(redirectStrategy);
        }
        if (userAgent != null) {
            builder.setUserAgent(userAgent);
        }
        if (proxy != null && proxy.getHost() != null) {
            HttpHost proxyHost = new HttpHost(proxy.getHost(), proxy.getPort());
            builder.setProxy(proxyHost);
            if (proxy.getUsername() != null) {
                BasicCredentialsProvider credentials = new BasicCredentialsProvider();
                char[] password = proxy.getPassword() == null ? new char[0] : proxy.getPassword().toCharArray();
                credentials.setCredentials(new AuthScope(proxyHost), proxy.getDomain() != null
                        ? new NTCredentials(proxy.getUsername(), password, proxy.getNtHost(), proxy.getDomain())
                        : new UsernamePasswordCredentials(proxy.getUsername(), password));
                builder.setDefaultCredentialsProvider(credentials);
            }
        } else if (proxyProvider != null) {
            builder.setRoutePlanner(new DefaultRoutePlanner(null) {
                @Override
                protected HttpHost determineProxy(HttpHost target, HttpContext context) {
                    return proxyProvider.getProxy();
                }
            });
        }
        configure(builder);
        return builder;
    }

    private SSLContext sslContext() {
        try {
            SSLContextBuilder builder = SSLContextBuilder.create();
            if (trustSelfSignCert) {
                builder.loadTrustMaterial(TrustSelfSignedStrategy.INSTANCE);
            } else {
                builder.loadTrustMaterial((KeyStore) null, null);
            }
            if (clientCertKeyStoreProvider != null) {
                builder.loadKeyMaterial(clientCertKeyStoreProvider.getKeyStore(), clientCertKeyStoreProvider.getPassword(),
                        clientCertAlias == null ? null : (aliases, sslParameters) -> clientCertAlias);
            }
            return builder.build();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not set up TLS for the HTTP client: " + e.getMessage(), e);
        }
    }
}
