package org.jalrenor.access.server.security;

import com.google.common.cache.Cache;
import com.google.common.cache.ForwardingCache;
import com.google.common.collect.Maps;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;

import java.util.Map;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps one underlying cache per tenant id, created on first use from the supplier. Entries stored
 * under one tenant id are not seen under another.
 */
@Slf4j
public class TenantAwareCache<K, V> extends ForwardingCache<K, V> {
    private static final String UNDEFINED_TENANT = "undefined";
    private final TenantContextService contextService;
    private final Supplier<Cache<K, V>> cacheSupplier;
    private final Map<String, Cache<K, V>> cacheMap = Maps.newHashMap();

    public TenantAwareCache(TenantContextService contextService, Supplier<Cache<K, V>> cacheSupplier) {
        this.contextService = contextService;
        this.cacheSupplier = cacheSupplier;
    }

    public boolean containsKey(K key) {
        return delegate().asMap().containsKey(key);
    }

    @Override
    protected Cache<K, V> delegate() {
        // The tenant is resolved on every call, so each operation uses the cache of the tenant in
        // the current context.
        return cacheMap.computeIfAbsent(getTenantId(), s -> cacheSupplier.get());
    }

    @NotNull
    private String getTenantId() {
        // All calls made without a tenant context share a single cache under "undefined".
        return contextService
                .getOptionalTenantContext()
                .map(TenantContext::getTenantId)
                .orElse(UNDEFINED_TENANT);
    }
}
