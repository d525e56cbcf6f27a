/*
 * Narrows the JWKS cache getter to its mutable subtype and nothing more.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigJwks;

public interface MutableConfigJwks extends ConfigJwks {
    @Override
    MutableConfigJwksCache getCache();
}
