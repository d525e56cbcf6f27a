/* Stand-in for the maker's common library: a LazyMTCache that can also be read from value to key. */
package org.jalrenor.common.cache;

import java.util.Collection;

import org.jalrenor.common.cache.models.CacheRecord;

public interface BiDirectionalLazyMTCache<K, V> extends LazyMTCache<K, V> {

    CacheRecord<V, K> invertedValue(V value);

    Collection<CacheRecord<V, K>> getInvertedValues(Collection<V> values);
}
