/*
 * Extends the two-store cache with reverse lookups from value to key. The superclass constructor
 * first reads the configuration and sets the distributed flag and connection settings. The public
 * constructor then builds either a bidirectional in-memory lazy cache or a bidirectional
 * distributed wrapper, never both. Forward operations are inherited, while the reverse lookups and
 * size probes here branch on the same flag and downcast the inherited store fields to their
 * bidirectional types.
 */
package org.jalrenor.access.server.model.mapping.cache;

import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.access.server.service.metrics.FeatureAdoptionMetricsService;
import org.jalrenor.common.BiDirectionalLazyCache;
import org.jalrenor.common.BiDirectionalLazyCacheImpl;
import org.jalrenor.common.cache.models.CacheConverters;

/**
 * Cache from K to V that can also be read backwards, from V to K. Each instance sets exactly one
 * backing store, and configuration decides which.
 */
public class BiDirectionalCache<K, V> extends Cache<K, V> {

    /**
     * Takes forward and inverted fetchers for single, batch and full loads; the in-memory store
     * gets only five of them, while the inverted full fetch, cache name, expiry supplier and
     * converters reach only the distributed wrapper.
     */
    public BiDirectionalCache(MultiTenantService multiTenantService, FeatureAdoptionMetricsService featureAdoptionMetricsService,
                              SystemConfiguration config, Function<K, V> fetchFunction, Function<V, K> fetchInvertedFunction,
                              Function<List<K>, Map<K, V>> fetchMany, Function<List<V>, Map<V, K>> fetchManyInverted,
                              Supplier<Map<K, V>> fetchAll, Supplier<Map<V, K>> fetchAllInverted, String cacheName,
                              Supplier<Long> expireAfterWriteSecondsSupplier, CacheConverters<K, V> cacheConverters,
                              CacheConverters<V, K> invertedCacheConverters) {
        // Must come first: it sets isDistributedCache, distributedCacheUrl and
        // distributedCacheParameters, which the branch below reads.
        super(config);
        if (!isDistributedCache) {
            inMemoryCache = new BiDirectionalLazyCacheImpl<>(fetchFunction, fetchInvertedFunction, fetchMany, fetchManyInverted, fetchAll);
        } else {
            distributedCache = new BiDirectionalDistributedCacheWrapper<>(multiTenantService, featureAdoptionMetricsService, config, distributedCacheUrl,
                    distributedCacheParameters, fetchFunction, fetchInvertedFunction, fetchMany, fetchManyInverted, fetchAll, fetchAllInverted,
                    cacheName, expireAfterWriteSecondsSupplier, cacheConverters, invertedCacheConverters);
        }
    }

    /**
     * Injects prebuilt stores; which one is used still follows the flag computed from the
     * configuration.
     */
    @VisibleForTesting
    protected BiDirectionalCache(SystemConfiguration config, BiDirectionalLazyCacheImpl<K, V> inMemoryCache,
                                 BiDirectionalDistributedCacheWrapper<K, V> distributedCache) {
        super(config, inMemoryCache, distributedCache);
    }

    /**
     * Looks up the key for a value in whichever store the flag selects.
     */
    public Optional<K> invertedValue(V value) {
        if (!isDistributedCache) {
            return getInMemoryCache().invertedValue(value);
        }
        return getDistributedCache().invertedValue(value);
    }

    public Map<V, Optional<K>> getInvertedValues(Collection<V> values) {
        if (!isDistributedCache) {
            return getInMemoryCache().getInvertedValues(values);
        } else {
            return getDistributedCache().getInvertedValues(values);
        }
    }

    /**
     * Both constructors place a BiDirectionalLazyCacheImpl in the inherited field, so this
     * downcast holds for instances they build.
     */
    private BiDirectionalLazyCache<K, V> getInMemoryCache() {
        return (BiDirectionalLazyCache<K, V>) inMemoryCache;
    }

    private BiDirectionalDistributedCacheWrapper<K, V> getDistributedCache() {
        return (BiDirectionalDistributedCacheWrapper<K, V>) distributedCache;
    }

    /**
     * Retrieves the in-memory cache size.
     *
     * @return -1 for distributed cache
     */
    long getCacheSize() {
        // Casts to the concrete implementation for its size accessor; in distributed mode -1 marks
        // the size as unavailable rather than an empty cache.
        if (!isDistributedCache) {
            return ((BiDirectionalLazyCacheImpl) inMemoryCache).getCacheSize();
        }
        return -1L;
    }

    /**
     * Retrieves the inverted in-memory cache size.
     *
     * @return -1 for distributed cache
     */
    long getInvertedCacheSize() {
        if (!isDistributedCache) {
            return ((BiDirectionalLazyCacheImpl) inMemoryCache).getInvertedCacheSize();
        }
        return -1L;
    }
}
