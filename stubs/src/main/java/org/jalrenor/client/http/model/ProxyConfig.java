/* Stand-in for the maker's HTTP client library (HttpClient 4): proxy settings. */
package org.jalrenor.client.http.model;

public class ProxyConfig {
    private String host;
    private int port;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
