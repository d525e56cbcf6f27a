package org.jalrenor.access.common;

import java.util.Collection;
import java.util.function.UnaryOperator;

/**
 * A key-value cache, local or shared between nodes.
 */
public interface EnrichedCache<K, V> {

    void put(K key, V value);

    /**
     * @return the value, or null when the key is not cached
     */
    V getIfPresent(K key);

    boolean isCached(K key);

    /**
     * Sets the value to the result of the function applied to the current value (null when absent).
     *
     * @return the new value
     */
    V compute(K key, UnaryOperator<V> remapping);

    /**
     * @return the removed value, or null when the key was not cached
     */
    V removeValue(K key);

    /**
     * @return whether the key was cached
     */
    boolean remove(K key);

    void invalidate(K key);

    void invalidateAll(Collection<K> keys);

    void invalidateAll();
}
