/* Stand-in for the maker's common library: the loaders a shared cache falls back to on a miss. */
package org.jalrenor.common.cache.models;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public final class FetchFunctions<K, V> {

    private final Function<K, V> fetch;
    private final Function<List<K>, Map<K, V>> fetchMany;
    private final Supplier<Map<K, V>> fetchAll;

    private FetchFunctions(FetchFunctionsBuilder<K, V> builder) {
        this.fetch = builder.fetch;
        this.fetchMany = builder.fetchMany;
        this.fetchAll = builder.fetchAll;
    }

    public static <K, V> FetchFunctionsBuilder<K, V> builder() {
        return new FetchFunctionsBuilder<>();
    }

    public Function<K, V> getFetch() {
        return fetch;
    }

    public Function<List<K>, Map<K, V>> getFetchMany() {
        return fetchMany;
    }

    public Supplier<Map<K, V>> getFetchAll() {
        return fetchAll;
    }

    public static final class FetchFunctionsBuilder<K, V> {
        private Function<K, V> fetch;
        private Function<List<K>, Map<K, V>> fetchMany;
        private Supplier<Map<K, V>> fetchAll;

        public FetchFunctionsBuilder<K, V> fetch(Function<K, V> fetch) {
            this.fetch = fetch;
            return this;
        }

        public FetchFunctionsBuilder<K, V> fetchMany(Function<List<K>, Map<K, V>> fetchMany) {
            this.fetchMany = fetchMany;
            return this;
        }

        public FetchFunctionsBuilder<K, V> fetchAll(Supplier<Map<K, V>> fetchAll) {
            this.fetchAll = fetchAll;
            return this;
        }

        public FetchFunctions<K, V> build() {
            return new FetchFunctions<>(this);
        }
    }
}
