/*
 * Replaces the stored "config" of each project entry in the import document's
 * "platform_configurations" list with the result of ProjectConfigTransformer's import
 * transformation. Entities are read from the document by ProjectsMigrationUtils, transformed,
 * indexed by config key, and then copied onto the matching raw entries, which are edited in place
 * and written back.
 */
package org.jalrenor.access.server.service.backup.migration.v32;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.service.backup.migration.ProjectsMigrationUtils;
import org.jalrenor.access.server.service.backup.transformers.project.ProjectConfigTransformer;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigEntity;

public class V32ProjectResourceV1RemoveDefaultDuplicates implements JsonConfigConverter {

    ProjectConfigTransformer projectConfigTransformer = new ProjectConfigTransformer();

    @SuppressWarnings("unchecked")
    @Override
    public void convert(JsonConfig config) {
        List<PlatformConfigEntity> configEntities =
                projectConfigTransformer.transformForImport(ProjectsMigrationUtils.getPlatformConfigEntities(config,
                        "projects.*.configuration"));
        List<? extends Map> platformConfigurations = (List<Map>) config.get("platform_configurations");

        // Returning here skips the final set, so a document without transformable project entities
        // is left exactly as it was.
        if (configEntities == null || configEntities.isEmpty()) {
            return;
        }

        // Collectors.toMap throws IllegalStateException if two transformed entities share a config
        // key, so keys are expected to be unique.
        Map<String, Object> configMap =
                configEntities.stream().filter(entity -> entity.getConfigKey().startsWith("projects"))
                        .collect(Collectors.toMap(PlatformConfigEntity::getConfigKey, PlatformConfigEntity::getConfig));

        if (platformConfigurations != null && !configMap.isEmpty()) {
            // Each raw entry whose key starts with "projects" receives the transformed config
            // stored under the same key in configMap.
            platformConfigurations.stream().filter(entity -> entity.get("config_key").toString().startsWith("projects"))
                    .forEach(entity -> entity.put("config", configMap.get(entity.get("config_key"))));
        }

        // The list written back is the same one read above, now carrying the transformed configs.
        config.set("platform_configurations", platformConfigurations);
    }

}
