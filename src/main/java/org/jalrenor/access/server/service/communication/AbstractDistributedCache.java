/*
 * Subclasses fix V in their own declaration, and the constructor reads that binding once so that
 * values coming back from other nodes can be converted. Each lookup or removal asks the
 * LocalEnrichedCache parent first, and only a miss there goes out through the bus adapter. The
 * inner provider calls the parent's methods directly, skipping the overrides here, so a request
 * that arrives from a peer is answered from this node alone and is never sent on to the other
 * nodes.
 */
package org.jalrenor.access.server.service.communication;

import com.google.common.cache.CacheBuilder;

import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.cache.LocalEnrichedCache;
import org.jalrenor.common.JsonUtils;
import org.springframework.core.ResolvableType;

/**
 * A cache whose entries live on the node that wrote them, with expiry. A lookup or removal that
 * misses here is tried on the other cluster nodes (through {@link CacheSyncBusAdapter}); those
 * nodes answer from their own store, {@link #localProvider()}. A value taken from another node
 * arrives as JSON and is read into the cache's value type.
 *
 * @param <V> the cached value
 */
@Slf4j
public abstract class AbstractDistributedCache<V> extends LocalEnrichedCache<V> {

    private final CacheSyncBusAdapter cacheSyncBusAdapter;
    private final Class<?> valueType;
    private final DistributedCacheProvider<V> localProvider = new LocalProvider();

    protected AbstractDistributedCache(CacheSyncBusAdapter cacheSyncBusAdapter, Duration expireAfterWrite) {
        this(cacheSyncBusAdapter, CacheBuilder.newBuilder().expireAfterWrite(expireAfterWrite));
    }

    protected AbstractDistributedCache(CacheSyncBusAdapter cacheSyncBusAdapter, Duration expireAfterWrite, long maximumSize) {
        this(cacheSyncBusAdapter, CacheBuilder.newBuilder().expireAfterWrite(expireAfterWrite).maximumSize(maximumSize));
    }

    private AbstractDistributedCache(CacheSyncBusAdapter cacheSyncBusAdapter, CacheBuilder<Object, Object> builder) {
        super(builder.build());
        this.cacheSyncBusAdapter = cacheSyncBusAdapter;
        // Resolves V as the concrete subclass binds it; for example, a subclass declared as
        // extending AbstractDistributedCache<String> gets String.class here.
        this.valueType = ResolvableType.forClass(getClass()).as(AbstractDistributedCache.class).getGeneric(0).toClass();
    }

    public abstract DistributedCacheType getDistributedCacheType();

    /**
     * This node's store alone, as the other nodes reach it.
     */
    public DistributedCacheProvider<V> localProvider() {
        return localProvider;
    }

    @Override
    public boolean isCached(String key) {
        // This node is checked first, so the bus round trip happens only when the key is missing
        // here.
        return super.isCached(key) || cacheSyncBusAdapter.isCached(getDistributedCacheType(), key);
    }

    @Override
    public V removeValue(String key) {
        // A local hit returns at once; otherwise the adapter's answer is converted by fromRemote,
        // and an empty answer or a value that fails to convert both give null.
        V value = super.removeValue(key);
        if (value != null) {
            return value;
        }
        return cacheSyncBusAdapter.removeCacheValue(getDistributedCacheType(), key)
                .map(this::fromRemote)
                .orElse(null);
    }

    @Override
    public boolean remove(String key) {
        // The operator short-circuits, so when the key was removed here the other nodes are never
        // asked to remove it.
        return super.remove(key) || cacheSyncBusAdapter.removeCacheKey(getDistributedCacheType(), key);
    }

    @SuppressWarnings("unchecked")
    private V fromRemote(Object value) {
        // A value that already has the value type is returned unchanged; anything else is turned
        // into text with String.valueOf and read as JSON.
        if (valueType.isInstance(value)) {
            return (V) value;
        }
        try {
            return (V) JsonUtils.getInstance().readValue(String.valueOf(value), valueType);
        } catch (RuntimeException e) {
            log.warn("Could not read the {} value of another node: {}", getDistributedCacheType(), e.getMessage());
            log.debug("", e);
            return null;
        }
    }

    private class LocalProvider implements DistributedCacheProvider<V> {

        @Override
        public DistributedCacheType getType() {
            return getDistributedCacheType();
        }

        @Override
        public boolean isCached(String key) {
            // Calls the parent's isCached rather than the override, so a peer's lookup does not go
            // back out over the bus.
            return AbstractDistributedCache.super.isCached(key);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void addKey(String key, Object value) {
            // A value of any other type is dropped without a log, so a peer that sends the wrong
            // type leaves no entry here.
            if (valueType.isInstance(value)) {
                put(key, (V) value);
            }
        }

        @Override
        public V removeValue(String key) {
            return AbstractDistributedCache.super.removeValue(key);
        }

        @Override
        public boolean removeKey(String key) {
            return AbstractDistributedCache.super.remove(key);
        }
    }
}
