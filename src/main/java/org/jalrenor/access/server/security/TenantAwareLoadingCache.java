package org.jalrenor.access.server.security;

import com.google.common.cache.ForwardingLoadingCache;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Maps;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;

import java.util.Map;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;

/**
 * Loading variant: one underlying loading cache per tenant id, created on first use from the
 * supplier. Keys and loaded values stay within their tenant.
 */
@Slf4j
public class TenantAwareLoadingCache<K, V> extends ForwardingLoadingCache<K, V> {
    private static final String UNDEFINED_TENANT = "undefined";
    private final TenantContextService contextService;
    private final Supplier<LoadingCache<K, V>> cacheSupplier;
    private final Map<String, LoadingCache<K, V>> cacheMap = Maps.newHashMap();

    public TenantAwareLoadingCache(TenantContextService contextService, Supplier<LoadingCache<K, V>> cacheSupplier) {
        this.contextService = contextService;
        this.cacheSupplier = cacheSupplier;
    }

    public boolean containsKey(K key) {
        return delegate().asMap().containsKey(key);
    }

    @Override
    protected LoadingCache<K, V> delegate() {
        // The tenant is resolved again on each call, so gets and loads go to the current tenant's
        // cache.
        return cacheMap.computeIfAbsent(getTenantId(), s -> cacheSupplier.get());
    }

    @NotNull
    private String getTenantId() {
        // Calls with no tenant context all fall into one shared "undefined" cache.
        return contextService
                .getOptionalTenantContext()
                .map(TenantContext::getTenantId)
                .orElse(UNDEFINED_TENANT);
    }
}
