/* Stand-in for the maker's common library: an in-memory cache filled on demand from fetch functions. */
package org.jalrenor.common;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

public interface LazyCache<K, V> {

    void put(K key, V value);

    void putAll(Map<K, V> entries);

    /**
     * The cached value, fetched and cached on a miss; empty when the fetch finds nothing.
     */
    Optional<V> value(K key);

    /**
     * Every requested key is in the result, mapped to empty when nothing was found for it.
     */
    Map<K, Optional<V>> getValues(Collection<K> keys);

    /**
     * Until {@link #removeCachingLimit(Class)}, only the calling thread reads and fills the cache;
     * other threads fetch directly.
     */
    void limitCachingToCurrentThread();

    void removeCachingLimit(Class<?> caller);

    /**
     * Fills the cache with every entry of the fetch-all function.
     */
    void prefetch();

    void invalidateAll();

    boolean invalidate(K key);
}
