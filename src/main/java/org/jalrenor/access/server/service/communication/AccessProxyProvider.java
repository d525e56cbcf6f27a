/*
 * Holds one mutable proxy host for ProxyProvider. setProxy builds it from a ProxyConfig's host and
 * port, and resetProxy clears it so that getProxy returns null.
 */
package org.jalrenor.access.server.service.communication;

import org.apache.hc.core5.http.HttpHost;
import org.jalrenor.client5.http.ProxyProvider;
import org.jalrenor.client5.http.model.ProxyConfig;

public class AccessProxyProvider implements ProxyProvider {

    private HttpHost proxyHost;

    @Override
    public HttpHost getProxy() {
        return proxyHost;
    }

    public void setProxy(ProxyConfig proxyConfig) {
        this.proxyHost = new HttpHost(proxyConfig.getHost(), proxyConfig.getPort());
    }

    public void resetProxy() {
        this.proxyHost = null;
    }
}
