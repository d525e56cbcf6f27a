package org.jalrenor.access.server.config.immutable;

/**
 * Multi-tenant section holding one maximum cache size value.
 */
public interface ConfigMultiTenant {
    int getMaximumCacheSize();
}
