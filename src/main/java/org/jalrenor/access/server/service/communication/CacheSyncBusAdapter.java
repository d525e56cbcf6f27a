package org.jalrenor.access.server.service.communication;

import java.util.Optional;

/**
 * Asks the other cluster nodes about the entries of their distributed caches.
 */
public interface CacheSyncBusAdapter {

    /**
     * @return whether any other node holds the key
     */
    boolean isCached(DistributedCacheType type, String key);

    /**
     * @return whether any other node removed the key
     */
    boolean removeCacheKey(DistributedCacheType type, String key);

    /**
     * @return the value another node removed (as that node sent it), or empty
     */
    Optional<Object> removeCacheValue(DistributedCacheType type, String key);
}
