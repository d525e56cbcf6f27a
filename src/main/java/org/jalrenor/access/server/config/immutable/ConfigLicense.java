package org.jalrenor.access.server.config.immutable;

/**
 * One license entry, a server name and a key string, listed by the root getLicenses.
 */
public interface ConfigLicense {
    String getServerName();
    String getKey();
}
