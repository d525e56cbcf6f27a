/*
 * Holds a copied map of custom data entries keyed by string, with a mutable Builder used to create
 * new instances. Builders come from the plain factory, from another CustomData, from specs or from
 * plain strings. Each of these paths turns values into CustomDatumImpl before the constructor
 * copies the map. Readers get lookups, an unmodifiable view, and a string-only projection that can
 * skip keys.
 */
package org.jalrenor.access.server.model;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jalrenor.access.server.service.entity.BuilderUtils;
import org.jalrenor.access.server.service.user.CustomDatumSpec;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.springframework.util.CollectionUtils;

@Getter
@EqualsAndHashCode
@ToString
@GenerateDiffFunction
public final class CustomDataImpl implements CustomData {

    /**
     * Single shared empty instance handed out by emptyCustomData.
     */
    private final static CustomDataImpl EMPTY = new CustomDataImpl(Collections.emptyMap());

    private final Map<String, CustomDatumImpl> data;

    @lombok.Builder(toBuilder = true, builderClassName = "Builder")
    private CustomDataImpl(final Map<String, CustomDatumImpl> data) {
        // Copies the incoming map so later builder changes don't reach this instance; null becomes
        // an empty map, so data is never null.
        this.data = data == null ? Collections.emptyMap() : new HashMap<>(data);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Nullable
    @Override
    public CustomDatum get(@Nonnull String key) {
        return data.get(key);
    }

    @Override
    public boolean containsKey(@Nonnull String key) {
        return data.containsKey(key);
    }

    @Override
    public int size() {
        return data.size();
    }

    @Override
    @Nonnull
    public Map<String, CustomDatum> toMap() {
        // Read-only view over the internal map, not a copy; unmodifiableMap accepts a map of a
        // subtype, which allows widening the values to CustomDatum.
        return Collections.unmodifiableMap(data);
    }

    @Nonnull
    @Override
    public Map<String, String> toMapOfStrings() {
        // Delegates with an empty skip set so every key is kept.
        return toMapOfStrings(Collections.emptySet());
    }

    @Nonnull
    public Map<String, String> toMapOfStrings(Collection<String> skipKeys) {
        // Skipped keys are omitted, while null datums map to null strings rather than being
        // dropped; for example, {a:"1", b:null} with skip {a} gives {b:null}.
        Map<String, String> newMap = new HashMap<>();
        data.forEach((key, value) -> {
            if (skipKeys.contains(key)) {
                return;
            }
            newMap.put(key, value == null ? null : value.getValue());
        });
        return Collections.unmodifiableMap(newMap);
    }

    @Nonnull
    public static CustomDataImpl emptyCustomData() {
        return EMPTY;
    }

    @Nonnull
    public static Builder buildFrom(@Nonnull CustomData customData) {
        // Empty input yields a fresh builder without any cast, so an empty CustomData of another
        // implementation is accepted. Non-empty input goes through BuilderUtils.castTo, and
        // toBuilder starts from its entries.
        if (customData.size() == 0) {
            return CustomDataImpl.builder();
        }
        return BuilderUtils.castTo(customData, CustomDataImpl.class).toBuilder();
    }

    @Nonnull
    public static Builder buildFrom(@Nullable Map<String, CustomDatumSpec> customData) {
        // Each spec's value, sensitive and clusterLocal flags become one CustomDatumImpl. A null
        // map passes null to putAll, leaving the builder empty. A null spec inside the map throws
        // NullPointerException in toCustomDatum.
        return new Builder()
                .putAll(customData == null ? null : customData.entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, CustomDataImpl::toCustomDatum)));
    }

    @Nonnull
    public static Builder buildFromCustomDatum(@Nullable Map<String, CustomDatum> customData) {
        return new Builder()
                .putAll(customData);
    }

    @Nonnull
    public static Builder buildFromMapOfStrings(@Nullable Map<String, String> customData) {
        // Each string becomes a datum carrying only the value; the other fields keep
        // CustomDatumImpl's builder defaults.
        return new Builder()
                .putAll(customData == null ? null : customData.entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, entry -> CustomDatumImpl.builder().value(entry.getValue()).build())));
    }

    private static CustomDatumImpl toCustomDatum(Map.Entry<String, CustomDatumSpec> entry) {
        return CustomDatumImpl.builder()
                .value(entry.getValue().getValue())
                .sensitive(entry.getValue().isSensitive())
                .clusterLocal(entry.getValue().isClusterLocal())
                .build();
    }

    public static class Builder {

        /**
         * Starts empty so put and putAll work without first calling data.
         */
        private Map<String, CustomDatumImpl> data = new HashMap<>();

        @Nonnull
        public Builder data(@Nullable Map<String, CustomDatumImpl> data) {
            // Passing null sets the field to null; building then gives empty data through the
            // constructor, but put, remove or clear afterwards throw NullPointerException.
            this.data = data == null ? null : new HashMap<>(data);
            return this;
        }

        @Nonnull
        public Builder put(@Nonnull String key, @Nullable CustomDatum value) {
            Objects.requireNonNull(key, "key is required");
            // A null value is stored as a datum holding a null value, never as null; any other
            // value goes through ArgUtils.requireType against CustomDatumImpl.
            data.put(key, value == null ?
                    CustomDatumImpl.builder().value(null).build() :
                    ArgUtils.requireType(value, CustomDatumImpl.class, "value must be of type CustomDatumImpl"));
            return this;
        }

        @Nonnull
        public Builder putAll(@Nullable Map<String, CustomDatum> data) {
            // Null or empty input changes nothing; entries are converted as in put and merged over
            // existing keys, so incoming values replace earlier ones.
            if (data != null && !CollectionUtils.isEmpty(data)) {
                this.data.putAll(data.entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue() == null ?
                                CustomDatumImpl.builder().value(null).build() :
                                ArgUtils.requireType(entry.getValue(), CustomDatumImpl.class, "value must be of type CustomDatumImpl"))));
            }
            return this;
        }

        @Nonnull
        public Builder remove(@Nonnull String key) {
            // Removing a key that is absent leaves the map unchanged.
            data.remove(Objects.requireNonNull(key, "key is required"));
            return this;
        }

        @Nonnull
        public Builder clear() {
            data.clear();
            return this;
        }
    }
}
