/*
 * Gives the value PROMOTE to each environment map in the config's environments list that has no
 * category, leaves categories that are already set as they are, and writes the list back. When the
 * config has no environments entry, it returns without changing anything.
 */
package org.jalrenor.access.server.service.backup.migration.v38;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;

@Slf4j
public class V38AddCategoryToEnvironments implements JsonConfigConverter {

    private static final String environmentsConfig = "environments";
    private static final String envKeyProp = "environmentKey";
    private static final String categoryProp = "category";

    @SuppressWarnings({"unchecked"})
    @Override
    public void convert(JsonConfig config) {
        Object environments = config.get(environmentsConfig);
        if (environments == null) {
            log.debug("No environments found in the config. Skipping migration to add category to environments.");
            return;
        }

        // The unchecked cast only checks for a List; its elements are used as string-keyed maps,
        // and a category that is not a String fails with ClassCastException at the cast below.
        List<Map<String, Object>> environmentEntities = (List<Map<String, Object>>) environments;
        environmentEntities.forEach(environment -> {
            Object environmentKey = environment.get(envKeyProp);
            String category = (String) environment.get(categoryProp);

            // An absent key and an explicit null are both treated as a missing category.
            if (category == null) {
                String defaultCategory = "PROMOTE";
                log.debug("Adding default category {} to environment: {}", defaultCategory, environmentKey);
                environment.put(categoryProp, defaultCategory);
            } else {
                log.debug("Environment {} already has a category: {}", environmentKey, category);
            }

        });

        config.set(environmentsConfig, environmentEntities);
    }
}
