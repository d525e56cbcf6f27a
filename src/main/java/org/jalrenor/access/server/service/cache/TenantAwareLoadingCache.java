/*
 * Routes each LoadingCache call to the current tenant's own Guava loading cache, made by the
 * supplier on that tenant's first use, with a null tenant id mapped to "undefined". getKeys() and
 * refresh() bring a tenant's cache in line with the key set from keysSupplier, or with the cache's
 * own keys when no supplier was given.
 */
package org.jalrenor.access.server.service.cache;

import com.google.common.cache.ForwardingLoadingCache;
import com.google.common.cache.LoadingCache;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jetbrains.annotations.NotNull;

@Slf4j
public class TenantAwareLoadingCache<K, V> extends ForwardingLoadingCache<K, V> {
    private static final String UNDEFINED_TENANT = "undefined";
    private final MultiTenantService multiTenantService;
    private final Supplier<LoadingCache<K, V>> cacheSupplier;
    /**
     * The keys that currently exist, or null when they are the cached ones.
     */
    private final Supplier<Set<K>> keysSupplier;
    private final Map<String, LoadingCache<K, V>> cacheMap = new ConcurrentHashMap<>();

    public TenantAwareLoadingCache(MultiTenantService multiTenantService, Supplier<LoadingCache<K, V>> cacheSupplier) {
        this(multiTenantService, cacheSupplier, null);
    }

    public TenantAwareLoadingCache(MultiTenantService multiTenantService, Supplier<LoadingCache<K, V>> cacheSupplier,
                                   Supplier<Set<K>> keysSupplier) {
        this.multiTenantService = multiTenantService;
        this.cacheSupplier = cacheSupplier;
        this.keysSupplier = keysSupplier;
    }

    public Set<K> getKeys() {
        // With no keysSupplier this is the live key view of the tenant's cache, so refresh() then
        // only reloads what is already cached.
        return keysSupplier == null ? delegate().asMap().keySet() : keysSupplier.get();
    }

    /**
     * Drops the entries of keys that no longer exist and loads the others again.
     */
    public void refresh() {
        Set<K> keys = getKeys();
        // retainAll on the asMap key view evicts each entry whose key is not in keys; e.g. cached
        // {a, b} with keys {b, c} drops a, then the refresh below reloads b and loads c, which was
        // not cached before.
        delegate().asMap().keySet().retainAll(keys);
        keys.forEach(delegate()::refresh);
    }

    public boolean containsKey(K key) {
        return delegate().asMap().containsKey(key);
    }

    @Override
    protected LoadingCache<K, V> delegate() {
        return cacheMap.computeIfAbsent(getTenantId(), s -> cacheSupplier.get());
    }

    @NotNull
    private String getTenantId() {
        return Optional.ofNullable(multiTenantService.getTenantId()).orElse(UNDEFINED_TENANT);
    }
}
