/*
 * Adds reverse, value-to-key lookups on top of the distributed cache wrapper, backed by a
 * multi-tenant bidirectional store. The constructor hands the forward fetchers to the superclass,
 * builds a matching set of inverted fetchers and creates the store with both sets and both
 * converters. Each reverse lookup first asks the inherited request manager whether the store may
 * be queried. A successful call records a success metric and reports success, a cache exception
 * records a failure, and a refused or failed query falls back to the inverted fetchers directly.
 */
package org.jalrenor.access.server.model.mapping.cache;

import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.AccessSystemConfigurationImpl;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.access.server.service.metrics.FeatureAdoptionMetricsService;
import org.jalrenor.common.cache.BiDirectionalLazyMTCache;
import org.jalrenor.common.cache.BiDirectionalLazyMTCacheImpl;
import org.jalrenor.common.cache.exceptions.JFrogCacheException;
import org.jalrenor.common.cache.models.CacheConverters;
import org.jalrenor.common.cache.models.CacheRecord;
import org.jalrenor.common.cache.models.FetchFunctions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BiDirectionalDistributedCacheWrapper<K, V> extends DistributedCacheWrapper<K, V> {

    private static final Logger log = LoggerFactory.getLogger(BiDirectionalDistributedCacheWrapper.class);

    /**
     * Kept here for the fallback path, since the superclass constructor only receives forward
     * fetchers.
     */
    private final Function<V, K> fetchInvertedFunction;
    private final Function<List<V>, Map<V, K>> fetchManyInverted;

    public BiDirectionalDistributedCacheWrapper(MultiTenantService multiTenantService, FeatureAdoptionMetricsService featureAdoptionMetricsService,
                                                SystemConfiguration config, String distributedCacheUrl, String distributedCacheParameters,
                                                Function<K, V> fetchFunction, Function<V, K> fetchInvertedFunction,
                                                Function<List<K>, Map<K, V>> fetchMany, Function<List<V>, Map<V, K>> fetchManyInverted,
                                                Supplier<Map<K, V>> fetchAll, Supplier<Map<V, K>> fetchAllInverted,
                                                String cacheName, Supplier<Long> expireAfterWriteSecondsSupplier,
                                                CacheConverters<K, V> cacheConverters, CacheConverters<V, K> invertedCacheConverters) {
        super(multiTenantService, featureAdoptionMetricsService, config, fetchFunction, fetchMany, expireAfterWriteSecondsSupplier);
        this.fetchInvertedFunction = fetchInvertedFunction;
        this.fetchManyInverted = fetchManyInverted;
        initRequestManager();
        FetchFunctions<K, V> fetchFunctionsProvider = getFetchFunctions(fetchFunction, fetchMany, fetchAll);
        // Mirrors the forward set built by getFetchFunctions, with keys and values swapped, for
        // the store's reverse side.
        FetchFunctions<V, K> fetchInvertedFunctionsProvider = FetchFunctions.<V, K>builder()
                .fetch(fetchInvertedFunction)
                .fetchMany(fetchManyInverted)
                .fetchAll(fetchAllInverted)
                .build();
        // The tenant id is read through a supplier rather than captured once in this constructor.
        // The cache name keeps the keys of caches sharing one store apart.
        distributedCache = new BiDirectionalLazyMTCacheImpl<>(distributedCacheUrl, distributedCacheParameters,
                fetchFunctionsProvider, fetchInvertedFunctionsProvider, cacheConverters, invertedCacheConverters,
                () -> multiTenantService.getTenantId().describeConstable(), "jfac:" + cacheName);
    }

    /**
     * Takes a prebuilt store in place of building one from the URL and parameters.
     */
    @VisibleForTesting
    BiDirectionalDistributedCacheWrapper(MultiTenantService multiTenantService, FeatureAdoptionMetricsService featureAdoptionMetricsService, AccessSystemConfigurationImpl config,
                                         BiDirectionalLazyMTCacheImpl<K, V> distributedCache, Function<K, V> fetchFunction, Function<V, K> fetchInvertedFunction,
                                         Function<List<K>, Map<K, V>> fetchMany, Function<List<V>, Map<V, K>> fetchManyInverted) {
        super(multiTenantService, featureAdoptionMetricsService, config, fetchFunction, fetchMany);
        this.distributedCache = distributedCache;
        this.fetchInvertedFunction = fetchInvertedFunction;
        this.fetchManyInverted = fetchManyInverted;
    }

    protected Optional<K> invertedValue(V value) {
        try {
            // When the manager refuses, the store is skipped entirely and neither metrics nor
            // failure state change, so the direct fetch below answers.
            if (requestManager.canQueryCache()) {
                Optional<K> ret = getDistributedCache().invertedValue(value).value();
                featureAdoptionMetricsService.trackMetricIncrease("adoption", "distributed-cache", "invertedValue", true, Collections.emptyMap());
                // Reported only after the store answered; the catch branch below reports the
                // opposite outcome.
                requestManager.updateSuccessCacheRequest();
                return ret;
            }
        } catch (JFrogCacheException e) {
            requestManager.updateFailedCacheRequest();
            featureAdoptionMetricsService.trackMetricIncrease("adoption", "distributed-cache", "invertedValue", false, Collections.emptyMap());
            log.error("Distributed cache error: {}", e.getMessage());
        }
        // Reached both when the query was refused and when it failed.
        log.debug("Experiencing issues with the distributed cache. Fetching {} from DB", "inverted value");
        // Loads straight from the inverted single fetcher, bypassing the store, so this method
        // writes nothing back to it.
        return Optional.of(fetchInvertedFunction.apply(value));
    }

    protected Map<V, Optional<K>> getInvertedValues(Collection<V> values) {
        try {
            if (requestManager.canQueryCache()) {
                // Converts the store's records into a map keyed by each record's key, holding the
                // record's Optional value as is.
                Map<V, Optional<K>> ret = getDistributedCache().getInvertedValues(values).stream().collect(Collectors.toMap(CacheRecord::key, CacheRecord::value));
                featureAdoptionMetricsService.trackMetricIncrease("adoption", "distributed-cache", "getInvertedValues", true, Collections.emptyMap());
                requestManager.updateSuccessCacheRequest();
                return ret;
            }
        } catch (JFrogCacheException e) {
            requestManager.updateFailedCacheRequest();
            featureAdoptionMetricsService.trackMetricIncrease("adoption", "distributed-cache", "getInvertedValues", false, Collections.emptyMap());
            log.error("Distributed cache error: {}", e.getMessage());
        }
        log.debug("Experiencing issues with the distributed cache. Fetching {} from DB", "inverted values");
        // The collection is copied to a list for the batch fetcher; values the fetcher returns no
        // entry for are left out of the map rather than mapped to Optional.empty().
        return fetchManyInverted.apply(values.stream().toList()).entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> Optional.of(e.getValue())));
    }

    /**
     * Downcasts the inherited store field; both constructors store a bidirectional implementation
     * there.
     */
    private BiDirectionalLazyMTCache<K, V> getDistributedCache() {
        return (BiDirectionalLazyMTCache<K, V>) distributedCache;
    }
}
