package org.jalrenor.access.server.service.communication;

/**
 * The store of one distributed cache on this node; other nodes reach it through
 * {@link DistributedCache}.
 *
 * @param <V> the cached value
 */
public interface DistributedCacheProvider<V> {

    DistributedCacheType getType();

    boolean isCached(String key);

    void addKey(String key, Object value);

    /**
     * @return the removed value, or null when the key holds none
     */
    V removeValue(String key);

    /**
     * @return whether the key was cached
     */
    boolean removeKey(String key);
}
