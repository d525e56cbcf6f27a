package org.jalrenor.access.server.config.immutable;

/**
 * Client login section under authentication, nesting only its cache settings.
 */
public interface ConfigJfrogClientLogin {
    ConfigJfrogClientLoginCache getCache();
}
