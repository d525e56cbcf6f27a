package org.jalrenor.access.migration.api.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import jakarta.annotation.Nonnull;

import java.util.LinkedHashMap;
import java.util.List;

import org.jalrenor.access.migration.api.TreeConfig;

/**
 * A migratable JSON document (an object). Top-level fields are read and written by name; their values are plain
 * maps, lists and scalars as parsed, or whatever a converter set (serialized by {@link #toJsonString()}).
 */
public abstract class JsonConfig extends TreeConfig {
    private static final ObjectMapper MAPPER = JsonMapper.builder().findAndAddModules().build();

    protected JsonConfig(@Nonnull String jsonContent) {
        super(parse(jsonContent));
    }

    /**
     * @return the field's value, or null when there is no such field
     */
    public <T> T get(@Nonnull String field) {
        return get(List.of(field));
    }

    public void set(@Nonnull String field, Object value) {
        set(List.of(field), value);
    }

    /**
     * @return the removed value, or null when there was no such field
     */
    public Object remove(@Nonnull String field) {
        return remove(List.of(field));
    }

    public String toJsonString() {
        try {
            return MAPPER.writeValueAsString(getContent());
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Could not write " + getConfigName() + " as JSON", e);
        }
    }

    private static LinkedHashMap<String, Object> parse(String jsonContent) {
        try {
            return MAPPER.readValue(jsonContent, new TypeReference<>() {
            });
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Invalid JSON content: " + e.getOriginalMessage(), e);
        }
    }
}
