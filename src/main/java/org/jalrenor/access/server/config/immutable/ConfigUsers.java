package org.jalrenor.access.server.config.immutable;

/**
 * Users section under authentication, nesting only its cache settings.
 */
public interface ConfigUsers {
    ConfigUsersCache getCache();
}
