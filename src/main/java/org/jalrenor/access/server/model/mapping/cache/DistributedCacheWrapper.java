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
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.access.server.service.metrics.FeatureAdoptionMetricsService;
import org.jalrenor.common.cache.CacheClient;
import org.jalrenor.common.cache.LazyMTCache;
import org.jalrenor.common.cache.LazyMTCacheImpl;
import org.jalrenor.common.cache.exceptions.JFrogCacheException;
import org.jalrenor.common.cache.models.CacheConverters;
import org.jalrenor.common.cache.models.CacheRecord;
import org.jalrenor.common.cache.models.FetchFunctions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistributedCacheWrapper<K, V> {

    private static final Logger log = LoggerFactory.getLogger(DistributedCacheWrapper.class);
    protected static final String DISTRIBUTED_CACHE_FEATURE = "distributed_cache";
    protected static final String DISTRIBUTED_CACHE_FAILED_LOG = "Distributed cache error: {}";
    protected static final String EXPERIENCING_ISSUES_WITH_CACHE_LOG = "Experiencing issues with the distributed cache. Fetching {} from DB";

    protected final MultiTenantService multiTenantService;
    protected final FeatureAdoptionMetricsService featureAdoptionMetricsService;
    protected final SystemConfiguration config;
    protected final Function<K, V> fetchFunction;
    protected final Function<List<K>, Map<K, V>> fetchMany;
    protected final CacheRequestManager requestManager;
    protected LazyMTCache<K, V> distributedCache;

    private final Supplier<Long> expireAfterWriteSecondsSupplier;

    /**
     * Construct a distributed cache around a class.
     *
     * @param toValueFunction               A function that converts the value when its fetched from cache to its original type
     * @param fetchFunction                 A function that fetches the value from the db
     * @param fetchMany                     A function that fetches many values from the db
     * @param fetchAll                      A function that fetches all key-value mappings from the db
     * @param cacheName                     Name of cache. Means different caching instances
     */
    public DistributedCacheWrapper(MultiTenantService multiTenantService, FeatureAdoptionMetricsService featureAdoptionMetricsService,
                                   SystemConfiguration config, String distributedCacheUrl, String distributedCacheParameters,
                                   Function<String, V> toValueFunction, Function<K, V> fetchFunction,
                                   Function<List<K>, Map<K, V>> fetchMany, Supplier<Map<K, V>> fetchAll,
                                   String cacheName, Supplier<Long> expireAfterWriteSecondsSupplier) {

        this.multiTenantService = multiTenantService;
        this.featureAdoptionMetricsService = featureAdoptionMetricsService;
        this.config = config;
        this.fetchFunction = fetchFunction;
        this.fetchMany = fetchMany;
        requestManager = CacheRequestManager.getInstance();
        this.expireAfterWriteSecondsSupplier = expireAfterWriteSecondsSupplier;
        // The fetch functions are handed to the cache as well as kept in fields, because value and
        // getValues also call them directly when the cache is skipped or fails.
        FetchFunctions<K, V> fetchFunctionsProvider = getFetchFunctions(fetchFunction, fetchMany, fetchAll);
        CacheConverters<K, V> cacheConverters = getCacheConverters(toValueFunction);
        CacheClient cacheClient = CacheClientProvider.getCacheClientByConfig(distributedCacheUrl, distributedCacheParameters);
        // The tenant id is passed as a supplier, so it is read whenever the cache calls it rather
        // than fixed at construction. The client is built once here and the same instance is
        // returned on every call.
        this.distributedCache =
                new LazyMTCacheImpl<>(() -> cacheClient, fetchFunctionsProvider, cacheConverters,
                        () -> Optional.of(this.multiTenantService.getTenantId()), "jfac", cacheName);
    }

    protected static <K, V> FetchFunctions<K, V> getFetchFunctions(Function<K, V> fetchFunction, Function<List<K>, Map<K, V>> fetchMany, Supplier<Map<K, V>> fetchAll) {
        return FetchFunctions.<K, V>builder()
                .fetch(fetchFunction)
                .fetchMany(fetchMany)
                .fetchAll(fetchAll)
                .build();
    }

    protected static <K, V> CacheConverters<K, V> getCacheConverters(Function<String, V> toValueFunction) {
        return CacheConverters.<K, V>builder()
                .keyToStringConverter(Object::toString)
                .valueToStringConverter(Object::toString)
                .stringToValueConverter(toValueFunction)
                .build();
    }

    /**
     * Constructs a wrapper without creating the distributed cache.
     * The expire after write supplier always returns 0.
     *
     * @param fetchFunction                 A function that fetches the value from the db
     * @param fetchMany                     A function that fetches many values from the db
     */
    public DistributedCacheWrapper(MultiTenantService multiTenantService, FeatureAdoptionMetricsService featureAdoptionMetricsService,
                                   SystemConfiguration config, Function<K, V> fetchFunction, Function<List<K>,
            Map<K, V>> fetchMany) {
        // This constructor leaves distributedCache null. It must be assigned before any cache
        // method runs while canQueryCache is true; otherwise the NullPointerException is not a
        // JFrogCacheException and reaches the caller.
        this.multiTenantService = multiTenantService;
        this.featureAdoptionMetricsService = featureAdoptionMetricsService;
        this.config = config;
        this.fetchFunction = fetchFunction;
        this.fetchMany = fetchMany;
        requestManager = CacheRequestManager.getInstance();
        // A zero expiry is passed on every put and putAll from this wrapper.
        this.expireAfterWriteSecondsSupplier = () -> 0L;
    }


    /**
     * Constructs a wrapper without creating the distributed cache, where you pass the expire after write parameter.
     *
     * @param fetchFunction                 A function that fetches the value from the db
     * @param fetchMany                     A function that fetches many values from the db
     */
    public DistributedCacheWrapper(MultiTenantService multiTenantService, FeatureAdoptionMetricsService featureAdoptionMetricsService,
                                   SystemConfiguration config, Function<K, V> fetchFunction, Function<List<K>,
            Map<K, V>> fetchMany, Supplier<Long> expireAfterWriteSecondsSupplier) {

        this.multiTenantService = multiTenantService;
        this.featureAdoptionMetricsService = featureAdoptionMetricsService;
        this.config = config;
        this.fetchFunction = fetchFunction;
        this.fetchMany = fetchMany;
        requestManager = CacheRequestManager.getInstance();
        this.expireAfterWriteSecondsSupplier = expireAfterWriteSecondsSupplier;
    }

    /**
     * Sets up the retry policy for distributed cache access.
     */
    @VisibleForTesting
    void initRequestManager() {
        // The list is positional and must hold exactly three entries, passed to setRetryParameters
        // in order. Any other size leaves the request manager's existing parameters unchanged.
        List<Integer> cacheRetryParameters = config.getDistributedCacheRetryParameters();
        if (cacheRetryParameters.size() != 3) {
            log.warn("Failed to fetch distributed cache retry parameters. Using default values.");
            return;
        }
        requestManager.setRetryParameters(cacheRetryParameters.get(0), cacheRetryParameters.get(1),
                cacheRetryParameters.get(2));
    }

    /**
     * Tries to store a given value in the distributed cache, if caching is allowed.
     * Registers the returning outcome as a retry and adoption metric.
     *
     * @param key   The key to store in the distributed cache.
     * @param value The value corresponding to the given key.
     */
    protected void put(K key, V value) {
        try {
            if (requestManager.canQueryCache()) {
                // The expiry supplier is read on every write, so a changed value applies to later
                // writes without rebuilding the wrapper.
                distributedCache.put(key, value, expireAfterWriteSecondsSupplier.get());
                featureAdoptionMetricsService.trackMetricIncrease("adoption", DISTRIBUTED_CACHE_FEATURE, "put", true, Collections.emptyMap());
                requestManager.updateSuccessCacheRequest();
            }
        } catch (JFrogCacheException e) {
            // Only JFrogCacheException is counted as a failed request. Other runtime exceptions
            // propagate without updating the request manager or the metric.
            requestManager.updateFailedCacheRequest();
            featureAdoptionMetricsService.trackMetricIncrease("adoption", DISTRIBUTED_CACHE_FEATURE, "put", false, Collections.emptyMap());
            logError(e);
        }
    }

    /**
     * Tries to store a given map of values in the distributed cache, if caching is allowed.
     * Registers the returning outcome as a retry and adoption metric.
     *
     * @param entries The key-value map of entries to store in the distributed cache.
     */
    protected void putAll(Map<K, V> entries) {
        try {
            if (requestManager.canQueryCache()) {
                distributedCache.putAll(entries, expireAfterWriteSecondsSupplier.get());
                featureAdoptionMetricsService.trackMetricIncrease("adoption", DISTRIBUTED_CACHE_FEATURE, "putAll", true, Collections.emptyMap());
                requestManager.updateSuccessCacheRequest();
            }
        } catch (JFrogCacheException e) {
            requestManager.updateFailedCacheRequest();
            featureAdoptionMetricsService.trackMetricIncrease("adoption", DISTRIBUTED_CACHE_FEATURE, "putAll", false, Collections.emptyMap());
            logError(e);
        }
    }

    /**
     * Tries to fetch a value from the distributed cache, if caching is allowed, and returns the result.
     * If the caching is not allowed or in case of a cache failure, gets the value directly from the database.
     * Registers the returning outcome as a retry and adoption metric.
     *
     * @param key The key to lookup the distributed cache and the database.
     * @return The value mapped to the given key.
     */
    protected Optional<V> value(K key) {
        try {
            if (requestManager.canQueryCache()) {
                // An empty result from the cache is returned as is. The database fallback below
                // runs only when the cache is skipped or throws.
                Optional<V> ret = distributedCache.getValue(key).value();
                featureAdoptionMetricsService.trackMetricIncrease("adoption", DISTRIBUTED_CACHE_FEATURE, "value", true, Collections.emptyMap());
                requestManager.updateSuccessCacheRequest();
                return ret;
            }
        } catch (JFrogCacheException e) {
            requestManager.updateFailedCacheRequest();
            featureAdoptionMetricsService.trackMetricIncrease("adoption", DISTRIBUTED_CACHE_FEATURE, "value", false, Collections.emptyMap());
            logError(e);
        }
        // This point is reached both when canQueryCache is false and after a cache failure. In the
        // skipped case no metric or request outcome is recorded.
        log.debug(EXPERIENCING_ISSUES_WITH_CACHE_LOG, "value");
        // fetchFunction must not return null here, because Optional.of throws on null.
        return Optional.of(fetchFunction.apply(key));
    }

    /**
     * Tries to fetch a collection of values from the distributed cache, if caching is allowed, and returns the results.
     * If the caching is not allowed or in case of a cache failure, gets the values directly from the database.
     * Registers the returning outcome as a retry and adoption metric.
     *
     * @param keys The keys to lookup the distributed cache and the database.
     * @return A map that contains the keys and their corresponding value.
     */
    protected Map<K, Optional<V>> getValues(Collection<K> keys) {
        try {
            if (requestManager.canQueryCache()) {
                // Collectors.toMap throws IllegalStateException if two records carry the same key.
                Map<K, Optional<V>> ret = distributedCache.getValues(keys).stream().collect(Collectors.toMap(CacheRecord::key, CacheRecord::value));
                featureAdoptionMetricsService.trackMetricIncrease("adoption", DISTRIBUTED_CACHE_FEATURE, "getValues", true, Collections.emptyMap());
                requestManager.updateSuccessCacheRequest();
                return ret;
            }
        } catch (JFrogCacheException e) {
            requestManager.updateFailedCacheRequest();
            featureAdoptionMetricsService.trackMetricIncrease("adoption", DISTRIBUTED_CACHE_FEATURE, "getValues", false, Collections.emptyMap());
            logError(e);
        }
        log.debug(EXPERIENCING_ISSUES_WITH_CACHE_LOG, "values");
        // The fallback map holds only the keys that fetchMany returned, so keys it omits are
        // absent rather than mapped to an empty Optional. A null value from fetchMany makes
        // Optional.of throw.
        return fetchMany.apply(keys.stream().toList()).entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> Optional.of(e.getValue())));
    }

    /**
     * Tries to invalidate the distributed cache, if caching is allowed.
     * Registers the returning outcome as a retry and adoption metric.
     */
    protected void invalidateAll() {
        try {
            if (requestManager.canQueryCache()) {
                distributedCache.invalidateAll();
                featureAdoptionMetricsService.trackMetricIncrease("adoption", DISTRIBUTED_CACHE_FEATURE, "invalidateAll", true, Collections.emptyMap());
                requestManager.updateSuccessCacheRequest();
            }
        } catch (JFrogCacheException e) {
            requestManager.updateFailedCacheRequest();
            featureAdoptionMetricsService.trackMetricIncrease("adoption", DISTRIBUTED_CACHE_FEATURE, "invalidateAll", false, Collections.emptyMap());
            logError(e);
        }
    }

    /**
     * Tries to invalidate the distributed cache for a specific key, if caching is allowed.
     * Registers the returning outcome as a retry and adoption metric.
     *
     * @param key The key to specify the cached entry.
     * @return the result of the distributed cache invalidation, or false if the cache could not be queried.
     */
    protected boolean invalidate(K key) {
        try {
            // A skipped cache returns false, the same as a failed call, so false does not by
            // itself mean the key was absent.
            if (!requestManager.canQueryCache()) {
                return false;
            }
            boolean res = distributedCache.invalidate(key);
            featureAdoptionMetricsService.trackMetricIncrease("adoption", DISTRIBUTED_CACHE_FEATURE, "invalidateKey", true, Collections.emptyMap());
            requestManager.updateSuccessCacheRequest();
            return res;
        } catch (JFrogCacheException e) {
            requestManager.updateFailedCacheRequest();
            featureAdoptionMetricsService.trackMetricIncrease("adoption", DISTRIBUTED_CACHE_FEATURE, "invalidateKey", false, Collections.emptyMap());
            logError(e);
            return false;
        }
    }

    /**
     * Only the exception message is logged, not the stack trace.
     */
    protected static void logError(JFrogCacheException e) {
        log.error(DISTRIBUTED_CACHE_FAILED_LOG, e.getMessage());
    }
}
