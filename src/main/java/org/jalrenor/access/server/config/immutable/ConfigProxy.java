package org.jalrenor.access.server.config.immutable;

/**
 * Proxy host and a boxed port, read as one section by the key proxy.
 */
public interface ConfigProxy {
    String getHost();
    Integer getPort();
}
