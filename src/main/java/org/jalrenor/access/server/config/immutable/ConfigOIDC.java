package org.jalrenor.access.server.config.immutable;

/**
 * OIDC settings under security: timeouts, the TLS flag read by security.oidc.enforce-tls and
 * expiry limits, plus nested JWKS, cache and GitHub sections.
 */
public interface ConfigOIDC {
    int getReadTimeoutMillis_2();
    int getConnectTimeoutMillis_2();
    boolean getEnforceTls();
    ConfigJwks getJwks();
    long getMaxExpirySeconds();
    ConfigOIDCCache getCache();
    long getClaimPatternTimeoutMillis();
    ConfigGithub getGithub();
}
