package org.jalrenor.access.migration.api.yaml;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import jakarta.annotation.Nonnull;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.migration.api.TreeConfig;

/**
 * A migratable YAML document (a mapping). Values are named by dotted paths of nested keys, e.g.
 * "token.revocation.revocable-expiry-threshold".
 */
public abstract class YamlConfig extends TreeConfig {
    private static final YAMLMapper MAPPER = YAMLMapper.builder()
            .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
            .build();

    protected YamlConfig(@Nonnull String yamlContent) {
        super(parse(yamlContent));
    }

    /**
     * @return the value at the dotted path, or null when any part of it is missing
     */
    public <T> T get(@Nonnull String dottedPath) {
        return get(split(dottedPath));
    }

    public void set(@Nonnull String dottedPath, Object value) {
        set(split(dottedPath), value);
    }

    /**
     * @return the removed value, or null when there was none
     */
    public Object remove(@Nonnull String dottedPath) {
        return remove(split(dottedPath));
    }

    public String toYamlString() {
        try {
            return MAPPER.writeValueAsString(getContent());
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Could not write " + getConfigName() + " as YAML", e);
        }
    }

    private static List<String> split(String dottedPath) {
        return Arrays.asList(dottedPath.split("\\."));
    }

    private static LinkedHashMap<String, Object> parse(String yamlContent) {
        if (StringUtils.isBlank(yamlContent)) {
            return null;
        }
        try {
            return MAPPER.readValue(yamlContent, new TypeReference<>() {
            });
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Invalid YAML content: " + e.getOriginalMessage(), e);
        }
    }
}
