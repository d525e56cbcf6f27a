/* Stand-in for the maker's common library: two-way LazyMTCache over the shared cache store named by URL and parameters. */
package org.jalrenor.common.cache;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.jalrenor.common.cache.models.CacheConverters;
import org.jalrenor.common.cache.models.CacheRecord;
import org.jalrenor.common.cache.models.FetchFunctions;

/**
 * Writes and invalidations keep both directions in step. Each instance has its own namespace in
 * the store.
 */
public class BiDirectionalLazyMTCacheImpl<K, V> implements BiDirectionalLazyMTCache<K, V> {

    private static final AtomicInteger INSTANCES = new AtomicInteger();

    private final LazyMTCacheImpl<K, V> forward;
    private final LazyMTCacheImpl<V, K> inverted;

    public BiDirectionalLazyMTCacheImpl(String cacheUrl, String cacheParameters,
                                        FetchFunctions<K, V> fetchFunctions, FetchFunctions<V, K> invertedFetchFunctions,
                                        CacheConverters<K, V> converters, CacheConverters<V, K> invertedConverters,
                                        Supplier<Optional<String>> tenantIdSupplier, String prefix) {
        CacheClient client = InMemoryCacheClient.forUrl(cacheUrl, cacheParameters);
        String name = "bidirectional" + INSTANCES.incrementAndGet();
        this.forward = new LazyMTCacheImpl<>(() -> client, fetchFunctions, converters, tenantIdSupplier, prefix, name + ".forward");
        this.inverted = new LazyMTCacheImpl<>(() -> client, invertedFetchFunctions, invertedConverters, tenantIdSupplier, prefix,
                name + ".inverted");
    }

    @Override
    public void put(K key, V value, long expireAfterWriteSeconds) {
        forward.put(key, value, expireAfterWriteSeconds);
        inverted.put(value, key, expireAfterWriteSeconds);
    }

    @Override
    public void putAll(Map<K, V> entries, long expireAfterWriteSeconds) {
        entries.forEach((key, value) -> put(key, value, expireAfterWriteSeconds));
    }

    @Override
    public CacheRecord<K, V> getValue(K key) {
        return forward.getValue(key);
    }

    @Override
    public Collection<CacheRecord<K, V>> getValues(Collection<K> keys) {
        return forward.getValues(keys);
    }

    @Override
    public CacheRecord<V, K> invertedValue(V value) {
        return inverted.getValue(value);
    }

    @Override
    public Collection<CacheRecord<V, K>> getInvertedValues(Collection<V> values) {
        return inverted.getValues(values);
    }

    @Override
    public void invalidateAll() {
        forward.invalidateAll();
        inverted.invalidateAll();
    }

    @Override
    public boolean invalidate(K key) {
        forward.read(key).ifPresent(inverted::invalidate);
        return forward.invalidate(key);
    }
}
