/* Stand-in for the maker's common library: a tenant-aware cache kept in the shared cache store. */
package org.jalrenor.common.cache;

import java.util.Collection;
import java.util.Map;

import org.jalrenor.common.cache.models.CacheRecord;

/**
 * Methods throw {@link org.jalrenor.common.cache.exceptions.JFrogCacheException} when the store fails.
 */
public interface LazyMTCache<K, V> {

    void put(K key, V value, long expireAfterWriteSeconds);

    void putAll(Map<K, V> entries, long expireAfterWriteSeconds);

    /**
     * The stored value, or on a miss the fetched one (then stored); empty when nothing is found.
     */
    CacheRecord<K, V> getValue(K key);

    Collection<CacheRecord<K, V>> getValues(Collection<K> keys);

    void invalidateAll();

    boolean invalidate(K key);
}
