/*
 * Immutable configuration record holding a name, a non-negative modified value and a byte payload.
 * Jackson (via @JsonCreator) and the Lombok builder both construct it through the private
 * constructor, so every instance passes the same checks. Equality covers all three fields, with
 * the array compared by content.
 */
package org.jalrenor.access.server.db.entity;

import com.fasterxml.jackson.annotation.JsonCreator;

import jakarta.annotation.Nonnull;

import java.util.Arrays;
import java.util.Objects;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.jalrenor.common.ArgUtils;

@Builder(toBuilder = true, builderClassName = "Builder")
@Getter
@EqualsAndHashCode
public final class DbConfig {
    private final String configName;
    private final Long modified;
    private final byte[] data;

    @JsonCreator
    private DbConfig(String configName, Long modified, byte[] data) {
        this.configName = ArgUtils.requireNonBlank(configName, "configName is required");
        this.modified = ArgUtils.requireNonNegative(modified, "modified must be non-negative");
        // The array is copied, so later writes to the caller's array leave this record unchanged.
        this.data = Arrays.copyOf(Objects.requireNonNull(data, "data is required"), data.length);
    }

    @Override
    public String toString() {
        // Only the name is printed, so the payload never reaches log output.
        return configName;
    }

    public static Builder buildFrom(@Nonnull DbConfig config) {
        return config.toBuilder();
    }
}
