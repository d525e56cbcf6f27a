/* Stand-in for the maker's common library: how keys and values of a shared cache become text and back. */
package org.jalrenor.common.cache.models;

import java.util.function.Function;

public final class CacheConverters<K, V> {

    private final Function<? super K, String> keyToStringConverter;
    private final Function<? super V, String> valueToStringConverter;
    private final Function<String, ? extends V> stringToValueConverter;

    private CacheConverters(CacheConvertersBuilder<? super K, V> builder) {
        this.keyToStringConverter = builder.keyToStringConverter;
        this.valueToStringConverter = builder.valueToStringConverter;
        this.stringToValueConverter = builder.stringToValueConverter;
    }

    public static <K, V> CacheConvertersBuilder<K, V> builder() {
        return new CacheConvertersBuilder<>();
    }

    public String keyToString(K key) {
        return keyToStringConverter.apply(key);
    }

    public String valueToString(V value) {
        return valueToStringConverter.apply(value);
    }

    public V stringToValue(String text) {
        return stringToValueConverter.apply(text);
    }

    /**
     * Setting the string-to-value converter may narrow the value type, so a chain started without
     * type arguments still takes converters of the concrete value type afterwards.
     */
    public static final class CacheConvertersBuilder<K, V> {
        private Function<? super K, String> keyToStringConverter;
        private Function<? super V, String> valueToStringConverter;
        private Function<String, ? extends V> stringToValueConverter;

        public CacheConvertersBuilder<K, V> keyToStringConverter(Function<? super K, String> converter) {
            this.keyToStringConverter = converter;
            return this;
        }

        public CacheConvertersBuilder<K, V> valueToStringConverter(Function<? super V, String> converter) {
            this.valueToStringConverter = converter;
            return this;
        }

        public <W extends V> CacheConvertersBuilder<K, W> stringToValueConverter(Function<String, W> converter) {
            CacheConvertersBuilder<K, W> narrowed = new CacheConvertersBuilder<>();
            narrowed.keyToStringConverter = keyToStringConverter;
            narrowed.valueToStringConverter = valueToStringConverter;
            narrowed.stringToValueConverter = converter;
            return narrowed;
        }

        /**
         * The converters accept any subtype of the builder's key type, so the result may be typed
         * with a narrower key, e.g. when a chain started without type arguments.
         */
        public <L extends K> CacheConverters<L, V> build() {
            return new CacheConverters<>(this);
        }
    }
}
