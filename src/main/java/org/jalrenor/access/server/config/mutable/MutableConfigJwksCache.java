/*
 * JWKS cache settings typed as mutable, with no added members.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigJwksCache;

public interface MutableConfigJwksCache extends ConfigJwksCache {
}
