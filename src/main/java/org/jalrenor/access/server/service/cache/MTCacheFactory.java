package org.jalrenor.access.server.service.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.jalrenor.access.common.EnrichedCache;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.common.cache.models.CacheConverters;
import org.jalrenor.common.cache.models.FetchFunctions;
import org.springframework.stereotype.Component;

/**
 * Builds the caches and lazy values of the services, one instance per tenant. Each tenant's cache
 * is created on its first use, with the expiry its access configuration gives at that moment.
 * Entries are kept in this node's memory; the value classes, converters and cache names describe
 * how an entry would be stored as text in a shared cache, which these caches do not use.
 */
@Component
public class MTCacheFactory {

    private final MultiTenantService multiTenantService;
    private final InternalConfigurationServicePool configurationServicePool;

    public MTCacheFactory(MultiTenantService multiTenantService, InternalConfigurationServicePool configurationServicePool) {
        this.multiTenantService = multiTenantService;
        this.configurationServicePool = configurationServicePool;
    }

    public <V> EnrichedCache<String, V> createCache(Class<V> valueClass,
                                                    Function<AccessConfiguration, Long> expireAfterWriteSeconds,
                                                    String cacheName) {
        return new LocalEnrichedCache<>(new TenantAwareCache<>(multiTenantService,
                () -> newBuilder(expireAfterWriteSeconds).build()));
    }

    public <V> Cache<String, V> createCache(Function<String, V> stringToValue,
                                            Function<AccessConfiguration, Long> expireAfterWriteSeconds,
                                            String cacheName) {
        return new TenantAwareCache<>(multiTenantService, () -> newBuilder(expireAfterWriteSeconds).build());
    }

    public <K, V> LoadingCache<K, V> createLoadingCache(CacheConverters<K, V> converters,
                                                       Function<AccessConfiguration, Long> expireAfterWriteSeconds,
                                                       String cacheName, Function<K, V> loader) {
        return new TenantAwareLoadingCache<>(multiTenantService,
                () -> newBuilder(expireAfterWriteSeconds).build(CacheLoader.from(loader::apply)));
    }

    /**
     * Loads single keys with fetch; getAll loads the missing keys with fetchMany and any key it
     * does not return with fetch.
     */
    public <K, V> LoadingCache<K, V> createLoadingCache(CacheConverters<K, V> converters,
                                                       Function<AccessConfiguration, Long> expireAfterWriteSeconds,
                                                       String cacheName, FetchFunctions<K, V> fetchFunctions) {
        CacheLoader<K, V> loader = new CacheLoader<>() {
            @Override
            public V load(K key) {
                return fetchFunctions.getFetch().apply(key);
            }

            @Override
            public Map<K, V> loadAll(Iterable<? extends K> keys) {
                List<K> keyList = new ArrayList<>();
                keys.forEach(keyList::add);
                Map<K, V> loaded = new HashMap<>(fetchFunctions.getFetchMany().apply(keyList));
                keyList.forEach(key -> loaded.computeIfAbsent(key, this::load));
                return loaded;
            }
        };
        return new TenantAwareLoadingCache<>(multiTenantService, () -> newBuilder(expireAfterWriteSeconds).build(loader));
    }

    public <T> TenantAwareLazyObject<T> createTenantAwareLazyObject(Function<AccessConfiguration, T> valueFunction) {
        return new TenantAwareLazyObject<>(() -> valueFunction.apply(getConfiguration()), multiTenantService);
    }

    private CacheBuilder<Object, Object> newBuilder(Function<AccessConfiguration, Long> expireAfterWriteSeconds) {
        return CacheBuilder.newBuilder().expireAfterWrite(expireAfterWriteSeconds.apply(getConfiguration()), TimeUnit.SECONDS);
    }

    private AccessConfiguration getConfiguration() {
        return configurationServicePool.getInternalConfigurationService().getConfiguration();
    }
}
