/* Stand-in for the maker's common library: a LazyCache that can also be read from value to key. */
package org.jalrenor.common;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

public interface BiDirectionalLazyCache<K, V> extends LazyCache<K, V> {

    Optional<K> invertedValue(V value);

    Map<V, Optional<K>> getInvertedValues(Collection<V> values);
}
