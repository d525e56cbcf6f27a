/*
 * Runs over an imported backup. For each platform_configurations entry whose config_key matches
 * the project pattern, it parses the config string as JSON. When no environments are present, it
 * adds the two predefined ones and writes the JSON back as a string. A failure on one entry is
 * logged and the other entries still proceed.
 */
package org.jalrenor.access.server.service.backup.migration.v15;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.service.environments.EnvironmentUtils;

/**
 * Gives every project configuration that has no environments the predefined environments (DEV,
 * PROD), keyed by name.
 */
@Slf4j
public class V15ProjectDefaultEnvironment implements JsonConfigConverter {
    /**
     * Used with String.matches as a regular expression, so the whole key must match and each dot
     * matches any character; projects.app.configuration qualifies.
     */
    public static final String PROJECT_CONFIG_MATCHER = "projects.*.configuration";
    public static final String CONFIG_KEY = "config_key", CONFIG = "config";
    private static final String ENVIRONMENTS = "environments";
    private static final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public void convert(JsonConfig config) {
        List<Map<String, Object>> platformConfigurations = config.get("platform_configurations");
        if (platformConfigurations == null) {
            log.debug("Import JSON does not contain 'platform_configurations' key, nothing to do.");
            return;
        }
        // Entries whose config_key is missing or not a string are skipped by the instanceof check.
        platformConfigurations.stream()
                .filter(conf -> conf.get(CONFIG_KEY) instanceof String key && key.matches(PROJECT_CONFIG_MATCHER))
                .forEach(this::addDefaultEnvironments);
    }

    private void addDefaultEnvironments(Map<String, Object> platformConfig) {
        try {
            // A config value that is missing or not a string fails here and is handled by the
            // catch below.
            Map<String, Object> project = objectMapper.readValue((String) platformConfig.get(CONFIG), new TypeReference<>() {
            });
            Object environments = project.get(ENVIRONMENTS);
            // A non-empty map of environments is kept as it is. A missing key, an empty map or a
            // value of another type is replaced.
            if (environments instanceof Map<?, ?> envs && !envs.isEmpty()) {
                return;
            }
            Map<String, Object> defaultEnvironments = new LinkedHashMap<>();
            // The LinkedHashMap keeps DEV before PROD in the written JSON. Each value is a map
            // holding only the name.
            List.of(EnvironmentUtils.DEV_ENV_NAME, EnvironmentUtils.PROD_ENV_NAME).forEach(name -> defaultEnvironments.put(name, Map.of("name", name)));
            project.put(ENVIRONMENTS, defaultEnvironments);
            platformConfig.put(CONFIG, objectMapper.writeValueAsString(project));
        } catch (Exception e) {
            log.warn("Failed to add default environments to project configuration {}", platformConfig.get(CONFIG_KEY), e);
        }
    }
}
