/*
 * Implements EnrichedCache on a shared CacheClient, namespacing every key by cache name and the
 * tenant id current at the time of each call. Values are written as JSON strings through JsonUtils
 * and read back with the supplied deserializer. compute and removeValue are each a read followed
 * by a separate write or invalidate on the client.
 */
package org.jalrenor.access.multitenant;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.jalrenor.access.common.EnrichedCache;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.cache.CacheClient;

/**
 * A cache kept in the shared cache service, one key space per tenant ({@code <cache name>:<tenant id>:<key>}). Values
 * are stored as JSON.
 */
public class AccessMTCache<K, V> implements EnrichedCache<K, V> {
    private final CacheClient cacheClient;
    private final Supplier<Optional<String>> tenantIdSupplier;
    private final String cacheName;
    private final Function<String, V> deserializer;
    /**
     * Read on each put, so a changed expiry applies to later writes.
     */
    private final Supplier<Long> expireAfterWriteSeconds;

    public AccessMTCache(CacheClient cacheClient, Supplier<Optional<String>> tenantIdSupplier, String cacheName,
            Function<String, V> deserializer, Supplier<Long> expireAfterWriteSeconds) {
        this.cacheClient = cacheClient;
        this.tenantIdSupplier = tenantIdSupplier;
        this.cacheName = cacheName;
        this.deserializer = deserializer;
        this.expireAfterWriteSeconds = expireAfterWriteSeconds;
    }

    @Override
    public void put(K key, V value) {
        cacheClient.set(cacheKey(key), JsonUtils.getInstance().valueToString(value), expireAfterWriteSeconds.get());
    }

    @Override
    public V getIfPresent(K key) {
        String value = cacheClient.get(cacheKey(key));
        // A missing key yields null without calling the deserializer.
        return value == null ? null : deserializer.apply(value);
    }

    @Override
    public boolean isCached(K key) {
        return cacheClient.get(cacheKey(key)) != null;
    }

    @Override
    public V compute(K key, UnaryOperator<V> remapping) {
        // The remapping sees null for a missing key. Returning null deletes the entry instead of
        // storing it, and compute then returns null.
        V value = remapping.apply(getIfPresent(key));
        if (value == null) {
            invalidate(key);
        } else {
            put(key, value);
        }
        return value;
    }

    @Override
    public V removeValue(K key) {
        V value = getIfPresent(key);
        invalidate(key);
        return value;
    }

    @Override
    public boolean remove(K key) {
        // Unlike invalidate, returns the CacheClient's result for the key.
        return cacheClient.invalidate(cacheKey(key));
    }

    @Override
    public void invalidate(K key) {
        cacheClient.invalidate(cacheKey(key));
    }

    @Override
    public void invalidateAll(Collection<K> keys) {
        keys.forEach(this::invalidate);
    }

    @Override
    public void invalidateAll() {
        // Lists the keys under the current tenant's prefix, so other tenants and other caches keep
        // their entries.
        cacheClient.getKeysWithPrefix(prefix()).forEach(cacheClient::invalidate);
    }

    private String cacheKey(K key) {
        return prefix() + key;
    }

    private String prefix() {
        // Resolved on every call, so one instance serves whichever tenant is current; with no
        // tenant every operation throws IllegalStateException. For cache name tokens, tenant t1
        // and key 42, the key is tokens:t1:42.
        String tenantId = tenantIdSupplier.get()
                .orElseThrow(() -> new IllegalStateException("No tenant for the " + cacheName + " cache"));
        return cacheName + ":" + tenantId + ":";
    }
}
