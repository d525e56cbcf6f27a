/* Stand-in for the maker's HTTP client library (HttpClient 5): supplies the proxy to use, asked for each request. */
package org.jalrenor.client5.http;

import org.apache.hc.core5.http.HttpHost;

public interface ProxyProvider {

    /**
     * @return the proxy, or null to connect directly
     */
    HttpHost getProxy();
}
