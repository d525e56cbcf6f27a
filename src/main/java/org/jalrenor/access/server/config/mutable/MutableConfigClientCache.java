/*
 * Narrows the TTL settings getter to its mutable subtype and adds nothing else.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigClientCache;

public interface MutableConfigClientCache extends ConfigClientCache {
    @Override
    MutableConfigClientCacheConfigTtlSeconds getTtlSeconds();
}
