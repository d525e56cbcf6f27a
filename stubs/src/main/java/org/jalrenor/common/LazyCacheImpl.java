/* Stand-in for the maker's common library: in-memory LazyCache over a concurrent map. */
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LazyCacheImpl<K, V> implements LazyCache<K, V> {

    private static final Logger log = LoggerFactory.getLogger(LazyCacheImpl.class);

    protected final Map<K, V> cache = new ConcurrentHashMap<>();
    private final Function<K, V> fetch;
    private final Function<List<K>, Map<K, V>> fetchMany;
    private final Supplier<Map<K, V>> fetchAll;
    private volatile Thread cachingThread;

    public LazyCacheImpl(Function<K, V> fetch, Function<List<K>, Map<K, V>> fetchMany, Supplier<Map<K, V>> fetchAll) {
        this.fetch = fetch;
        this.fetchMany = fetchMany;
        this.fetchAll = fetchAll;
    }

    protected boolean cachingAllowed() {
        Thread limit = cachingThread;
        return limit == null || limit == Thread.currentThread();
    }

    @Override
    public void put(K key, V value) {
        if (cachingAllowed() && key != null && value != null) {
            cache.put(key, value);
        }
    }

    @Override
    public void putAll(Map<K, V> entries) {
        entries.forEach(this::put);
    }

    @Override
    public Optional<V> value(K key) {
        if (key == null) {
            return Optional.empty();
        }
        if (!cachingAllowed()) {
            return Optional.ofNullable(fetch.apply(key));
        }
        V cached = cache.get(key);
        if (cached != null) {
            return Optional.of(cached);
        }
        V fetched = fetch.apply(key);
        put(key, fetched);
        return Optional.ofNullable(fetched);
    }

    @Override
    public Map<K, Optional<V>> getValues(Collection<K> keys) {
        Map<K, Optional<V>> result = new LinkedHashMap<>();
        List<K> missing = keys.stream().filter(Objects::nonNull).distinct()
                .filter(key -> !cachingAllowed() || !cache.containsKey(key)).toList();
        Map<K, V> fetched = missing.isEmpty() ? Map.of() : fetchMany.apply(missing);
        for (K key : keys) {
            V value = fetched.containsKey(key) ? fetched.get(key) : (cachingAllowed() ? cache.get(key) : null);
            result.put(key, Optional.ofNullable(value));
        }
        fetched.forEach(this::put);
        return result;
    }

    @Override
    public void limitCachingToCurrentThread() {
        cachingThread = Thread.currentThread();
    }

    @Override
    public void removeCachingLimit(Class<?> caller) {
        log.debug("Caching limit removed by {}", caller.getSimpleName());
        cachingThread = null;
    }

    @Override
    public void prefetch() {
        putAll(fetchAll.get());
    }

    @Override
    public void invalidateAll() {
        cache.clear();
    }

    @Override
    public boolean invalidate(K key) {
        return key != null && cache.remove(key) != null;
    }

    public long getCacheSize() {
        return cache.size();
    }
}
