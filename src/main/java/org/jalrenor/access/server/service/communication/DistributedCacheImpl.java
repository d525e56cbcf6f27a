/*
 * Routes cache operations for each DistributedCacheType to a local provider, and falls back to a
 * CacheSyncBusAdapter to reach other copies. The constructor builds one provider map, from the
 * standalone providers and the local stores of the distributed caches, and the map is not changed
 * afterwards. Removals and lookups try the local store first and call the bus only when it misses.
 * addKey writes only to the local store. A type with no provider makes map get return null, so the
 * call throws NullPointerException.
 */
package org.jalrenor.access.server.service.communication;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

@Service
public class DistributedCacheImpl implements DistributedCache {
    /**
     * Keyed by the type each provider reports, so there is at most one provider per type.
     */
    private final Map<DistributedCacheType, DistributedCacheProvider<?>> cacheProviders;
    private final CacheSyncBusAdapter cacheSyncBusAdapter;

    public DistributedCacheImpl(List<DistributedCacheProvider<?>> providers,
                                List<AbstractDistributedCache<?>> caches,
                                CacheSyncBusAdapter cacheSyncBusAdapter) {
        // Two providers reporting the same type make toMap throw IllegalStateException at
        // construction. The distributed caches take part through their local stores.
        this.cacheProviders = Stream.concat(providers.stream(), caches.stream().map(AbstractDistributedCache::localProvider))
                .collect(Collectors.toMap(DistributedCacheProvider::getType, Function.identity()));
        this.cacheSyncBusAdapter = cacheSyncBusAdapter;
    }

    @Override
    public Object removeValue(DistributedCacheType type, String key) {
        // The bus is queried only when local removal yields null, and an empty Optional from it
        // becomes null.
        Object value = removeValueLocally(type, key);
        if (value != null) {
            return value;
        }
        Optional<Object> o = cacheSyncBusAdapter.removeCacheValue(type, key);
        return o.orElse(null);
    }

    public Object removeValueLocally(DistributedCacheType type, String key) {
        DistributedCacheProvider<?> distributedCacheProvider = cacheProviders.get(type);
        return distributedCacheProvider.removeValue(key);
    }

    @Override
    public boolean isCached(DistributedCacheType type, String key) {
        // A local hit short-circuits, so the bus is asked only on a local miss.
        if (!isCachedLocally(type, key) && !cacheSyncBusAdapter.isCached(type, key)) {
            return false;
        }
        // On any hit, local or remote, the key is registered in the local provider with an empty
        // Optional as its value, even if it was already there.
        cacheProviders.get(type).addKey(key, Optional.empty());
        return true;
    }

    public boolean isCachedLocally(DistributedCacheType type, String key) {
        DistributedCacheProvider<?> distributedCacheProvider = cacheProviders.get(type);
        return distributedCacheProvider.isCached(key);
    }

    @Override
    public void addKey(DistributedCacheType type, String key, Object value) {
        DistributedCacheProvider<?> distributedCacheProvider = cacheProviders.get(type);
        // Raw type: the provider's value type is not known here
        ((DistributedCacheProvider) distributedCacheProvider).addKey(key, value);
    }

    @Override
    public boolean removeKey(DistributedCacheType type, String key) {
        // Returns true if either side removed the key, and the bus is called only when local
        // removal returns false.
        return removeKeyLocally(type, key) || cacheSyncBusAdapter.removeCacheKey(type, key);
    }

    public boolean removeKeyLocally(DistributedCacheType type, String key) {
        DistributedCacheProvider<?> distributedCacheProvider = cacheProviders.get(type);
        return distributedCacheProvider.removeKey(key);
    }
}
