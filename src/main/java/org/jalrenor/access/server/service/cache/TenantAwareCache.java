/*
 * Keeps a separate Guava cache per tenant behind one Cache: every forwarded call goes through
 * delegate(), which looks up the current tenant's cache and creates it with the supplier on first
 * use. Calls made with no tenant id all share the cache stored under "undefined".
 */
package org.jalrenor.access.server.service.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.ForwardingCache;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jetbrains.annotations.NotNull;

@Slf4j
public class TenantAwareCache<K, V> extends ForwardingCache<K, V> {
    private static final String UNDEFINED_TENANT = "undefined";
    private final MultiTenantService multiTenantService;
    private final Supplier<Cache<K, V>> cacheSupplier;
    private final Map<String, Cache<K, V>> cacheMap = new ConcurrentHashMap<>();

    public TenantAwareCache(MultiTenantService multiTenantService, Supplier<Cache<K, V>> cacheSupplier) {
        this.multiTenantService = multiTenantService;
        this.cacheSupplier = cacheSupplier;
    }

    public boolean containsKey(K key) {
        return delegate().asMap().containsKey(key);
    }

    @Override
    protected Cache<K, V> delegate() {
        // computeIfAbsent on the concurrent map gives concurrent first calls of one tenant the
        // same cache, and the supplier runs once per tenant, so whatever it reads then stays fixed
        // for that cache.
        return cacheMap.computeIfAbsent(getTenantId(), s -> cacheSupplier.get());
    }

    @NotNull
    private String getTenantId() {
        return Optional.ofNullable(multiTenantService.getTenantId()).orElse(UNDEFINED_TENANT);
    }
}
