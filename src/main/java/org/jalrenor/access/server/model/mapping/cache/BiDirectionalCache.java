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

/**
 * Cache from String to Long that can also be read backwards, from Long to String. Each instance
 * sets exactly one backing store, and configuration decides which.
 */
public class BiDirectionalCache extends Cache<String, Long> {

    public BiDirectionalCache(MultiTenantService multiTenantService, FeatureAdoptionMetricsService featureAdoptionMetricsService,
                              SystemConfiguration config, Function<String, Long> fetchFunction, Function<Long, String> fetchInvertedFunction,
                              Function<List<String>, Map<String, Long>> fetchMany, Function<List<Long>, Map<Long, String>> fetchManyInverted,
                              Supplier<Map<String, Long>> fetchAll, Supplier<Map<Long, String>> fetchAllInverted) {
        // This must run before the branch below, because it sets isDistributedCache and the URL
        // and parameters that the branch reads.
        super(config);
        if (!isDistributedCache) {
            inMemoryCache = new BiDirectionalLazyCacheImpl<>(fetchFunction, fetchInvertedFunction, fetchMany, fetchManyInverted, fetchAll);
        } else {
            distributedCache = new BiDirectionalDistributedCacheWrapper(multiTenantService, featureAdoptionMetricsService, config, distributedCacheUrl,
                    distributedCacheParameters, fetchFunction, fetchInvertedFunction, fetchMany, fetchManyInverted, fetchAll, fetchAllInverted);
        }
    }

    @VisibleForTesting
    protected BiDirectionalCache(SystemConfiguration config, BiDirectionalLazyCacheImpl<String, Long> inMemoryCache,
                                 BiDirectionalDistributedCacheWrapper distributedCache) {
        super(config, inMemoryCache, distributedCache);
    }

    public Optional<String> invertedValue(Long value) {
        if (!isDistributedCache) {
            return getInMemoryCache().invertedValue(value);
        }
        return getDistributedCache().invertedValue(value);
    }

    public Map<Long, Optional<String>> getInvertedValues(Collection<Long> values) {
        if (!isDistributedCache) {
            return getInMemoryCache().getInvertedValues(values);
        } else {
            return getDistributedCache().getInvertedValues(values);
        }
    }

    /**
     * Only reached in in-memory mode, where the first constructor filled inMemoryCache with a
     * BiDirectionalLazyCacheImpl.
     */
    private BiDirectionalLazyCache<String, Long> getInMemoryCache() {
        return (BiDirectionalLazyCache) inMemoryCache;
    }

    /**
     * Only reached in distributed mode, where the first constructor filled distributedCache with
     * this wrapper type.
     */
    private BiDirectionalDistributedCacheWrapper getDistributedCache() {
        return (BiDirectionalDistributedCacheWrapper) distributedCache;
    }

    /**
     * Retrieves the in-memory cache size.
     *
     * @return -1 for distributed cache
     */
    long getCacheSize() {
        if (!isDistributedCache) {
            return ((BiDirectionalLazyCacheImpl) inMemoryCache).getCacheSize();
        }
        // -1 is a sentinel meaning there is no local in-memory size to report.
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
