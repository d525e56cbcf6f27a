package org.jalrenor.access.server.config.immutable;

/**
 * SAML request section, nesting only its cache settings.
 */
public interface ConfigSamlRequest {
    ConfigSamlRequestCache getCache();
}
