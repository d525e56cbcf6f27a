package org.jalrenor.access.server.config.immutable;

/**
 * Groups section under authentication, nesting only its cache settings.
 */
public interface ConfigGroups {
    ConfigGroupCache getCache();
}
