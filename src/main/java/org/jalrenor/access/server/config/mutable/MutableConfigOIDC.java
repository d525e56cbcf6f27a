/*
 * Narrows the JWKS, cache and GitHub sections to mutable subtypes so each can be edited in place.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigOIDC;

public interface MutableConfigOIDC extends ConfigOIDC {
    @Override
    MutableConfigJwks getJwks();
    @Override
    MutableConfigOIDCCache getCache();
    @Override
    MutableConfigGithub getGithub();
}
