/* Stand-in for the maker's common library: in-memory two-way cache; both directions are kept in step. */
package org.jalrenor.common;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

public class BiDirectionalLazyCacheImpl<K, V> extends LazyCacheImpl<K, V> implements BiDirectionalLazyCache<K, V> {

    private final Map<V, K> invertedCache = new ConcurrentHashMap<>();
    private final Function<V, K> fetchInverted;
    private final Function<List<V>, Map<V, K>> fetchManyInverted;

    public BiDirectionalLazyCacheImpl(Function<K, V> fetch, Function<V, K> fetchInverted,
                                      Function<List<K>, Map<K, V>> fetchMany, Function<List<V>, Map<V, K>> fetchManyInverted,
                                      Supplier<Map<K, V>> fetchAll) {
        super(fetch, fetchMany, fetchAll);
        this.fetchInverted = fetchInverted;
        this.fetchManyInverted = fetchManyInverted;
    }

    @Override
    public void put(K key, V value) {
        if (cachingAllowed() && key != null && value != null) {
            V previous = cache.put(key, value);
            if (previous != null && !previous.equals(value)) {
                invertedCache.remove(previous, key);
            }
            invertedCache.put(value, key);
        }
    }

    @Override
    public Optional<K> invertedValue(V value) {
        if (value == null) {
            return Optional.empty();
        }
        if (!cachingAllowed()) {
            return Optional.ofNullable(fetchInverted.apply(value));
        }
        K cached = invertedCache.get(value);
        if (cached != null) {
            return Optional.of(cached);
        }
        K fetched = fetchInverted.apply(value);
        put(fetched, value);
        return Optional.ofNullable(fetched);
    }

    @Override
    public Map<V, Optional<K>> getInvertedValues(Collection<V> values) {
        Map<V, Optional<K>> result = new LinkedHashMap<>();
        List<V> missing = values.stream().filter(Objects::nonNull).distinct()
                .filter(value -> !cachingAllowed() || !invertedCache.containsKey(value)).toList();
        Map<V, K> fetched = missing.isEmpty() ? Map.of() : fetchManyInverted.apply(missing);
        for (V value : values) {
            K key = fetched.containsKey(value) ? fetched.get(value) : (cachingAllowed() ? invertedCache.get(value) : null);
            result.put(value, Optional.ofNullable(key));
        }
        fetched.forEach((value, key) -> put(key, value));
        return result;
    }

    @Override
    public void invalidateAll() {
        super.invalidateAll();
        invertedCache.clear();
    }

    @Override
    public boolean invalidate(K key) {
        V value = key == null ? null : cache.remove(key);
        if (value != null) {
            invertedCache.remove(value, key);
        }
        return value != null;
    }

    public long getInvertedCacheSize() {
        return invertedCache.size();
    }
}
