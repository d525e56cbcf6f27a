// Stand-in for the Atlassian Crowd client library: the settings a Crowd REST client is built from.
package com.atlassian.crowd.service.client;

public interface ClientProperties {
    String getBaseURL();

    String getApplicationName();

    String getApplicationPassword();

    String getHttpProxyHost();

    int getHttpProxyPort();

    String getHttpProxyUsername();

    String getHttpProxyPassword();

    int getHttpTimeout();

    int getSocketTimeout();

    int getHttpMaxConnections();
}
