/*
 * Adapts a Guava cache to the EnrichedCache operations. Most calls pass straight through. Compute
 * and the remove methods go through the cache's map view, which gives access to the previous
 * value.
 */
package org.jalrenor.access.server.service.cache;

import com.google.common.cache.Cache;

import java.util.Collection;
import java.util.function.UnaryOperator;

import org.jalrenor.access.common.EnrichedCache;

/**
 * An {@link EnrichedCache} over a cache in this node's memory.
 */
public class LocalEnrichedCache<V> implements EnrichedCache<String, V> {
    protected final Cache<String, V> cache;

    public LocalEnrichedCache(Cache<String, V> cache) {
        this.cache = cache;
    }

    @Override
    public void put(String key, V value) {
        cache.put(key, value);
    }

    @Override
    public V getIfPresent(String key) {
        return cache.getIfPresent(key);
    }

    @Override
    public boolean isCached(String key) {
        // Guava caches never hold null values, so a null result means the key is absent.
        return cache.getIfPresent(key) != null;
    }

    @Override
    public V compute(String key, UnaryOperator<V> remapping) {
        // Runs atomically per key on the map view. A remapping that returns null removes the
        // entry.
        return cache.asMap().compute(key, (k, current) -> remapping.apply(current));
    }

    @Override
    public V removeValue(String key) {
        return cache.asMap().remove(key);
    }

    @Override
    public boolean remove(String key) {
        // True only when an entry existed and was removed.
        return cache.asMap().remove(key) != null;
    }

    @Override
    public void invalidate(String key) {
        cache.invalidate(key);
    }

    @Override
    public void invalidateAll(Collection<String> keys) {
        cache.invalidateAll(keys);
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
