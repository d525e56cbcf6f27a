package org.jalrenor.access.migration.api;

import jakarta.annotation.Nonnull;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A migratable configuration held in memory as a tree of maps (as parsed from JSON or YAML). A path names a value by
 * the keys leading to it. The configuration's version is a field of the tree.
 */
public abstract class TreeConfig implements MigratableConfig {
    private final Map<String, Object> content;

    protected TreeConfig(Map<String, Object> content) {
        this.content = content != null ? content : new LinkedHashMap<>();
    }

    protected Map<String, Object> getContent() {
        return content;
    }

    /**
     * @return the value at the path, or null when any part of the path is missing
     */
    @SuppressWarnings("unchecked")
    public <T> T get(@Nonnull List<String> path) {
        Map<String, Object> parent = parentOf(path, false);
        return parent == null ? null : (T) parent.get(path.get(path.size() - 1));
    }

    /**
     * Sets the value at the path, creating missing parent maps. The value is kept as given.
     */
    public void set(@Nonnull List<String> path, Object value) {
        parentOf(path, true).put(path.get(path.size() - 1), value);
    }

    /**
     * @return the removed value, or null when there was none
     */
    public Object remove(@Nonnull List<String> path) {
        Map<String, Object> parent = parentOf(path, false);
        return parent == null ? null : parent.remove(path.get(path.size() - 1));
    }

    /**
     * The name of the top-level field that holds the version.
     */
    @Nonnull
    protected abstract String getVersionFieldName();

    @Override
    public void updateVersion(@Nonnull MigratableConfigVersion version) {
        set(List.of(getVersionFieldName()), version.getVersionString());
    }

    /**
     * The configuration lives in memory only; its owner reads it back when migrated.
     */
    @Override
    public void save() {
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> parentOf(List<String> path, boolean create) {
        if (path.isEmpty()) {
            throw new IllegalArgumentException("Empty configuration path");
        }
        Map<String, Object> current = content;
        for (String key : path.subList(0, path.size() - 1)) {
            Object child = current.get(key);
            if (!(child instanceof Map)) {
                if (!create) {
                    return null;
                }
                child = new LinkedHashMap<String, Object>();
                current.put(key, child);
            }
            current = (Map<String, Object>) child;
        }
        return current;
    }
}
