package org.jalrenor.access.server.config.immutable;

/**
 * Cluster join settings, holding one router check timeout in milliseconds.
 */
public interface ConfigJoin {
    int getRouterCheckUrlTimeoutMillis();
}
