package org.jalrenor.access.server.service.communication;

/**
 * The caches shared by the cluster nodes: a lookup or removal that misses on this node is tried
 * on the others.
 */
public interface DistributedCache {

    /**
     * @return the value removed here or on another node, or null
     */
    Object removeValue(DistributedCacheType type, String key);

    boolean isCached(DistributedCacheType type, String key);

    void addKey(DistributedCacheType type, String key, Object value);

    /**
     * @return whether the key was removed here or on another node
     */
    boolean removeKey(DistributedCacheType type, String key);
}
