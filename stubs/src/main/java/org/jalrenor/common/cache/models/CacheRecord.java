/* Stand-in for the maker's common library: one key of a shared-cache read and its value, if any. */
package org.jalrenor.common.cache.models;

import java.util.Optional;

public record CacheRecord<K, V>(K key, Optional<V> value) {
}
