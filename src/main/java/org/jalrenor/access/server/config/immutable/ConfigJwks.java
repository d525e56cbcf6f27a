package org.jalrenor.access.server.config.immutable;

/**
 * JWKS section under OIDC, nesting only its cache settings.
 */
public interface ConfigJwks {
    ConfigJwksCache getCache();
}
