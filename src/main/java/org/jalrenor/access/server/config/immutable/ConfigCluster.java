package org.jalrenor.access.server.config.immutable;

/**
 * Cluster section, split into sync settings and join settings.
 */
public interface ConfigCluster {
    ConfigSync getSync();
    ConfigJoin getJoin();
}
