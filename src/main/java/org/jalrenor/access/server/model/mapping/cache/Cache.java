/*
 * Wraps one of two stores behind a single key-to-value API: an in-process lazy cache or a
 * distributed cache wrapper. The choice is made once, at construction, from the system
 * configuration's distributed cache info and kept in a flag that every operation checks before
 * delegating. Reads, writes and invalidation reach either store, while thread-limiting, prefetch
 * and caching-limit calls act only on the in-memory store and do nothing in distributed mode. The
 * config-only constructor lets subclasses set the flag and connection settings and then build
 * their own stores.
 */
package org.jalrenor.access.server.model.mapping.cache;

import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.access.server.service.metrics.FeatureAdoptionMetricsService;
import org.jalrenor.common.LazyCache;
import org.jalrenor.common.LazyCacheImpl;

public class Cache<K, V> {

    protected String distributedCacheUrl;
    protected String distributedCacheParameters;
    /**
     * Decides for every operation which of the two store fields is used; the public constructor
     * fills only that one and leaves the other null.
     */
    protected boolean isDistributedCache;
    LazyCache<K, V> inMemoryCache;
    DistributedCacheWrapper<K,V> distributedCache;

    public Cache(MultiTenantService multiTenantService, FeatureAdoptionMetricsService featureAdoptionMetricsService, SystemConfiguration config, Function<String, V> toValueFunction,
                 Function<K, V> fetchFunction, Function<List<K>, Map<K, V>> fetchManyFunction, Supplier<Map<K, V>> fetchAllFunction,
                 String cacheName) {
        // Must run before the branch, because it also fills the URL and parameters the distributed
        // wrapper receives.
        isDistributedCache = initDistributedCacheParameters(config);
        if (!isDistributedCache) {
            inMemoryCache = new LazyCacheImpl<>(fetchFunction, fetchManyFunction, fetchAllFunction);
        } else {
            distributedCache = new DistributedCacheWrapper<K,V>(multiTenantService, featureAdoptionMetricsService, config, distributedCacheUrl, distributedCacheParameters,
                    toValueFunction, fetchFunction, fetchManyFunction, fetchAllFunction, cacheName, () -> 0L);
        }
    }

    protected Cache(SystemConfiguration config) {
        isDistributedCache = initDistributedCacheParameters(config);
    }

    @VisibleForTesting
    protected Cache(SystemConfiguration config, LazyCache<K, V> inMemoryCache, DistributedCacheWrapper<K,V> distributedCache) {
        this.inMemoryCache = inMemoryCache;
        this.distributedCache = distributedCache;
        // The flag is computed from the configuration, not from which stores were passed in.
        this.isDistributedCache = initDistributedCacheParameters(config);
    }

    /**
     * Returns true only when both settings are non-blank; e.g. a map with a URL but no
     * shared.cache.params key sets the URL field, leaves parameters as an empty string and returns
     * false, while an empty map returns false before touching either field.
     */
    protected boolean initDistributedCacheParameters(SystemConfiguration config) {
        Map<String, String> cacheInfo = config.getDistributedCacheInfo();
        if (cacheInfo.isEmpty()) {
            return false;
        }
        distributedCacheUrl = cacheInfo.getOrDefault("shared.cache.url", "");
        distributedCacheParameters = cacheInfo.getOrDefault("shared.cache.params", "");
        return !StringUtils.isBlank(distributedCacheUrl) && !StringUtils.isBlank(distributedCacheParameters);
    }

    public boolean isDistributedCache() {
        return isDistributedCache;
    }

    public void put(K key, V value) {
        if (!isDistributedCache) {
            inMemoryCache.put(key, value);
        } else {
            distributedCache.put(key, value);
        }
    }

    public void putAll(Map<K, V> entries) {
        if (!isDistributedCache) {
            inMemoryCache.putAll(entries);
        } else {
            distributedCache.putAll(entries);
        }
    }

    public Optional<V> value(K key) {
        if (!isDistributedCache) {
            return inMemoryCache.value(key);
        }
        return distributedCache.value(key);
    }

    public Map<K, Optional<V>> getValues(Collection<K> keys) {
        if (!isDistributedCache) {
            return inMemoryCache.getValues(keys);
        } else {
            return distributedCache.getValues(keys);
        }
    }

    /**
     * Thread limiting, like prefetch and removeCachingLimit below, applies only to the in-memory
     * store.
     */
    public void limitCachingToCurrentThread() {
        if (!isDistributedCache) {
            inMemoryCache.limitCachingToCurrentThread();
        }
    }

    public void invalidateAll() {
        if (!isDistributedCache) {
            inMemoryCache.invalidateAll();
        } else {
            distributedCache.invalidateAll();
        }
    }

    public boolean invalidate(K key) {
        if (!isDistributedCache) {
            return inMemoryCache.invalidate(key);
        } else {
            return distributedCache.invalidate(key);
        }
    }

    public void prefetch() {
        if (!isDistributedCache) {
            inMemoryCache.prefetch();
        }
    }

    public void removeCachingLimit(Class clazz) {
        if (!isDistributedCache) {
            inMemoryCache.removeCachingLimit(clazz);
        }
    }
}
