// Stand-in for the Atlassian Crowd client library: client settings read from java.util.Properties.
// Keys: crowd.server.url, application.name, application.password, http.proxy.host, http.proxy.port,
// http.proxy.username, http.proxy.password, http.timeout and socket.timeout (milliseconds),
// http.max.connections.
package com.atlassian.crowd.service.client;

import java.util.Properties;

import lombok.Value;

@Value
public class ClientPropertiesImpl implements ClientProperties {
    String baseURL;
    String applicationName;
    String applicationPassword;
    String httpProxyHost;
    int httpProxyPort;
    String httpProxyUsername;
    String httpProxyPassword;
    int httpTimeout;
    int socketTimeout;
    int httpMaxConnections;

    public static ClientPropertiesImpl newInstanceFromProperties(Properties properties) {
        String baseUrl = properties.getProperty("crowd.server.url");
        if (baseUrl == null || baseUrl.isBlank()) {
            throw new IllegalArgumentException("crowd.server.url is required");
        }
        return new ClientPropertiesImpl(baseUrl.trim(),
                properties.getProperty("application.name"),
                properties.getProperty("application.password"),
                properties.getProperty("http.proxy.host"),
                intProperty(properties, "http.proxy.port", -1),
                properties.getProperty("http.proxy.username"),
                properties.getProperty("http.proxy.password"),
                intProperty(properties, "http.timeout", 5000),
                intProperty(properties, "socket.timeout", 10 * 60 * 1000),
                intProperty(properties, "http.max.connections", 20));
    }

    private static int intProperty(Properties properties, String key, int defaultValue) {
        String value = properties.getProperty(key);
        return value == null || value.isBlank() ? defaultValue : Integer.parseInt(value.trim());
    }
}
