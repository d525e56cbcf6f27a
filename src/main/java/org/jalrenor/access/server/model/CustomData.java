package org.jalrenor.access.server.model;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Map;

/**
 * Key/value properties attached to a user or a group.
 */
public interface CustomData {
    @Nullable
    CustomDatum get(@Nonnull String key);

    boolean containsKey(@Nonnull String key);

    int size();

    @Nonnull
    Map<String, CustomDatum> toMap();

    @Nonnull
    Map<String, String> toMapOfStrings();
}
