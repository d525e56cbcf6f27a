/*
 * Immutable entry keyed by owner ID and property key, with an optional value and two flags. Both
 * Jackson and the builder go through the validating constructor. Code in the same package can use
 * validateSameOwnerId to check that a batch of entries belongs to one owner.
 */
package org.jalrenor.access.server.db.entity;

import com.fasterxml.jackson.annotation.JsonCreator;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.validation.constraints.PositiveOrZero;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jalrenor.common.ArgUtils;

@Value
@Builder(toBuilder = true, builderClassName = "Builder")
public class DbCustomDataEntry {
    long ownerId;

    String propKey;

    /**
     * Equality and hash use owner, key and flags only, so two entries differing just in value
     * compare equal, e.g. in a Set.
     */
    @EqualsAndHashCode.Exclude
    String propValue;

    boolean sensitive;

    boolean clusterLocal;

    @JsonCreator
    public DbCustomDataEntry(@PositiveOrZero long ownerId, @Nonnull String propKey, @Nullable String propValue,
                             boolean sensitive, boolean clusterLocal) {
        // An owner ID of 0 fails this check, so the smallest accepted value is 1.
        this.ownerId = ArgUtils.requirePositive(ownerId, "Owner ID must be positive");
        this.propKey = ArgUtils.requireNonBlank(propKey, "Property key is required");
        this.propValue = propValue;
        this.sensitive = sensitive;
        this.clusterLocal = clusterLocal;
    }

    @Nonnull
    public static Builder newCustomDataEntry(@PositiveOrZero long ownerId, @Nonnull String propKey) {
        // Owner and key are only stored here; they are validated when build() calls the
        // constructor.
        return new Builder(ownerId, propKey);
    }

    @Nonnull
    public static Builder copyOf(@Nonnull DbCustomDataEntry entry) {
        // Owner, key, value and the sensitive and clusterLocal flags are all carried over.
        return newCustomDataEntry(entry.getOwnerId(), entry.getPropKey())
                .propValue(entry.getPropValue())
                .sensitive(entry.isSensitive())
                .clusterLocal(entry.isClusterLocal());
    }

    /**
     * Throws on the first entry whose owner differs and reports that entry; an empty collection
     * passes. Objects.equals boxes both longs and compares their values.
     */
    static void validateSameOwnerId(@Nonnull Collection<DbCustomDataEntry> customDataEntries,
                                    long expectedOwnerId) {
        Optional<DbCustomDataEntry> mismatch = customDataEntries.stream()
                .filter(entry -> !Objects.equals(expectedOwnerId, entry.getOwnerId()))
                .findFirst();
        if (mismatch.isPresent()) {
            throw new IllegalArgumentException(
                    "Custom data entry owner ID mismatch. expected: " + expectedOwnerId + ", entry=" + mismatch.get());
        }
    }

    /**
     * Lombok generates the setters and build() into this class. The private constructors keep
     * builders reachable only through the static factories and toBuilder.
     */
    public static class Builder {
        private Builder() {
        }

        private Builder(@PositiveOrZero long ownerId, @Nonnull String propKey) {
            this.ownerId = ownerId;
            this.propKey = propKey;
        }
    }
}
