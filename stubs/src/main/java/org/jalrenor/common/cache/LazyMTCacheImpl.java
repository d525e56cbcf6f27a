/* Stand-in for the maker's common library: LazyMTCache over a CacheClient, entries namespaced per cache and tenant. */
package org.jalrenor.common.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.jalrenor.common.cache.exceptions.JFrogCacheException;
import org.jalrenor.common.cache.models.CacheConverters;
import org.jalrenor.common.cache.models.CacheRecord;
import org.jalrenor.common.cache.models.FetchFunctions;

/**
 * Keys are stored as prefix:cacheName:tenant:key. Values loaded on a miss are stored without
 * expiry; values put explicitly use the given expiry.
 */
public class LazyMTCacheImpl<K, V> implements LazyMTCache<K, V> {

    private final Supplier<CacheClient> clientSupplier;
    private final FetchFunctions<K, V> fetchFunctions;
    private final CacheConverters<K, V> converters;
    private final Supplier<Optional<String>> tenantIdSupplier;
    private final String prefix;
    private final String cacheName;

    public LazyMTCacheImpl(Supplier<CacheClient> clientSupplier, FetchFunctions<K, V> fetchFunctions,
                           CacheConverters<K, V> converters, Supplier<Optional<String>> tenantIdSupplier,
                           String prefix, String cacheName) {
        this.clientSupplier = clientSupplier;
        this.fetchFunctions = fetchFunctions;
        this.converters = converters;
        this.tenantIdSupplier = tenantIdSupplier;
        this.prefix = prefix;
        this.cacheName = cacheName;
    }

    private String namespace() {
        return prefix + ":" + cacheName + ":" + tenantIdSupplier.get().orElse("default") + ":";
    }

    private String storeKey(K key) {
        return namespace() + converters.keyToString(key);
    }

    private CacheClient client() {
        CacheClient client = clientSupplier.get();
        if (client == null) {
            throw new JFrogCacheException("No cache client for cache " + cacheName);
        }
        return client;
    }

    @Override
    public void put(K key, V value, long expireAfterWriteSeconds) {
        try {
            client().set(storeKey(key), converters.valueToString(value), expireAfterWriteSeconds);
        } catch (JFrogCacheException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new JFrogCacheException("Could not write to cache " + cacheName + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void putAll(Map<K, V> entries, long expireAfterWriteSeconds) {
        entries.forEach((key, value) -> put(key, value, expireAfterWriteSeconds));
    }

    @Override
    public CacheRecord<K, V> getValue(K key) {
        Optional<V> stored = read(key);
        if (stored.isPresent()) {
            return new CacheRecord<>(key, stored);
        }
        V fetched = fetchFunctions.getFetch().apply(key);
        if (fetched != null) {
            put(key, fetched, 0);
        }
        return new CacheRecord<>(key, Optional.ofNullable(fetched));
    }

    @Override
    public Collection<CacheRecord<K, V>> getValues(Collection<K> keys) {
        List<CacheRecord<K, V>> records = new ArrayList<>();
        List<K> missing = new ArrayList<>();
        for (K key : keys.stream().distinct().toList()) {
            Optional<V> stored = read(key);
            if (stored.isPresent()) {
                records.add(new CacheRecord<>(key, stored));
            } else {
                missing.add(key);
            }
        }
        Map<K, V> fetched = missing.isEmpty() ? Map.of() : fetchFunctions.getFetchMany().apply(missing);
        for (K key : missing) {
            V value = fetched.get(key);
            if (value != null) {
                put(key, value, 0);
            }
            records.add(new CacheRecord<>(key, Optional.ofNullable(value)));
        }
        return records;
    }

    @Override
    public void invalidateAll() {
        try {
            CacheClient client = client();
            client.getKeysWithPrefix(namespace()).forEach(client::invalidate);
        } catch (JFrogCacheException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new JFrogCacheException("Could not invalidate cache " + cacheName + ": " + e.getMessage(), e);
        }
    }

    @Override
    public boolean invalidate(K key) {
        try {
            return client().invalidate(storeKey(key));
        } catch (JFrogCacheException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new JFrogCacheException("Could not invalidate key in cache " + cacheName + ": " + e.getMessage(), e);
        }
    }

    Optional<V> read(K key) {
        try {
            return Optional.ofNullable(client().get(storeKey(key))).map(converters::stringToValue);
        } catch (JFrogCacheException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new JFrogCacheException("Could not read from cache " + cacheName + ": " + e.getMessage(), e);
        }
    }
}
