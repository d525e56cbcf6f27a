package org.jalrenor.access.migration.api.json;

import jakarta.annotation.Nonnull;

import java.util.List;

/**
 * Removes one field: a top-level field, or the field at a path of nested object keys.
 */
public class RemoveJsonFieldConverter implements JsonConfigConverter {
    private final List<String> path;

    public RemoveJsonFieldConverter(@Nonnull String field) {
        this(List.of(field));
    }

    public RemoveJsonFieldConverter(@Nonnull List<String> path) {
        this.path = List.copyOf(path);
    }

    @Override
    public void convert(JsonConfig config) {
        config.remove(path);
    }
}
