/* Stand-in for the maker's HTTP client library (HttpClient 5): proxy settings. */
package org.jalrenor.client5.http.model;

public class ProxyConfig {
    private String host;
    private int port;
    private String username;
    private String password;
    private String ntHost;
    private String domain;
    private String redirectedToHosts;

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

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Workstation name for NTLM proxies.
     */
    public String getNtHost() {
        return ntHost;
    }

    public void setNtHost(String ntHost) {
        this.ntHost = ntHost;
    }

    /**
     * NTLM domain; with it, the credentials are sent as NT credentials.
     */
    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getRedirectedToHosts() {
        return redirectedToHosts;
    }

    public void setRedirectedToHosts(String redirectedToHosts) {
        this.redirectedToHosts = redirectedToHosts;
    }
}
