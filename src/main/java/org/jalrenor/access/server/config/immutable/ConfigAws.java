/*
 * Read-only security.aws section: three int settings and a proxy flag.
 */
package org.jalrenor.access.server.config.immutable;

public interface ConfigAws {
    int getConnectTimeoutMillis_2();
    int getReadTimeoutMillis_2();
    int getNumberOfRetries();
    boolean getUseProxy();
}
