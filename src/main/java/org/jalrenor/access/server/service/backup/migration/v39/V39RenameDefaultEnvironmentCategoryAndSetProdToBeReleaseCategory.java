/*
 * Normalises the category of each environment map in the config's environments list, then forces
 * the PROD environment's category to release. A StageCategory value is replaced by its key and a
 * string is lower-cased, so PROMOTE becomes promote; a missing category is only logged. The list
 * is written back, and without an environments entry nothing changes.
 */
package org.jalrenor.access.server.service.backup.migration.v39;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.service.projects.StageCategory;

@Slf4j
public class V39RenameDefaultEnvironmentCategoryAndSetProdToBeReleaseCategory implements JsonConfigConverter {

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

        List<Map<String, Object>> environmentEntities = (List<Map<String, Object>>) environments;
        environmentEntities.forEach(environment -> {
            Object environmentKey = environment.get(envKeyProp);
            Object categoryObj = environment.get(categoryProp);

            if (categoryObj == null) {
                log.warn("Did not find category for environment: {}", environmentKey);
            } else if (categoryObj instanceof StageCategory) {
                environment.put(categoryProp, ((StageCategory)categoryObj).getKey());
            } else {
                // Any value that is not a StageCategory is cast to String, so other types throw
                // ClassCastException; toLowerCase uses the default locale.
                String currentCategory = (String) categoryObj;
                environment.put(categoryProp, currentCategory.toLowerCase());
            }
        });

        // The PROD environment always gets the `release` category, whatever it had before
        Map<String, Object> prodEnvironment = environmentEntities.stream()
                .filter(env -> env.get(envKeyProp).equals("PROD"))
                .findFirst()
                .orElse(null);
        // Because of findFirst, only the first environment keyed PROD is changed. An environment
        // without an environmentKey throws NullPointerException in the filter above.
        if (prodEnvironment == null) {
            log.warn("Did not find PROD environment to change its category to `release`");
        } else {
            Object currentCategory = prodEnvironment.get(categoryProp);
            if (currentCategory == null) {
                log.warn("PROD environment does not have a category set, setting it to `release`");
            }
            // Set unconditionally, so any earlier category is overwritten, including one
            // normalised above.
            prodEnvironment.put(categoryProp, "release");
        }

        config.set(environmentsConfig, environmentEntities);
    }
}
