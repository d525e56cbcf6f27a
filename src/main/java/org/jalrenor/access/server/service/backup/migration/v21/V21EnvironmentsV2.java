/*
 * Moves environments out of project entries into a top-level "environments" list in the backup
 * config. The method convert runs extractEnvironmentEntities on each project, and that method
 * keeps only the environments of the "default" project. If none are found but projects exist,
 * convert builds the pre-defined environments for "default", stamped with the current time. The
 * models are converted to maps with Jackson before they are stored.
 */
package org.jalrenor.access.server.service.backup.migration.v21;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.service.backup.migration.ProjectsMigrationUtils;
import org.jalrenor.access.server.service.db.mappers.EnvironmentsMapper;
import org.jalrenor.access.server.service.environments.EnvironmentModel;
import org.jalrenor.access.server.service.environments.EnvironmentUtils;
import org.jalrenor.common.ClockUtils;
import org.mapstruct.factory.Mappers;

@Slf4j
public class V21EnvironmentsV2 implements JsonConfigConverter {
    private final static EnvironmentsMapper mapper = Mappers.getMapper(EnvironmentsMapper.class);
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public void convert(JsonConfig config) {
        // The extractor returns one list per project, and flatMap merges these lists into one.
        List<EnvironmentModel> environmentModels = ProjectsMigrationUtils.extractProjectEntities(config, this::extractEnvironmentEntities).stream()
                .flatMap(Collection::stream).toList();

        if (environmentModels.isEmpty()) {
            // No projects at all: nothing to do. Otherwise create the pre-defined environments of the default project:
            if (ProjectsMigrationUtils.extractProjectEntities(config, (p) -> true).isEmpty()) {
                return;
            }

            // One timestamp is read once and used for all generated environments, so created
            // equals modified on every one of them.
            final long now = ClockUtils.epochMillis();
            environmentModels = EnvironmentUtils.PRE_DEFINED_ENV_NAMES.stream()
                    .map(mapper::toModel)
                    .map(environmentModel -> environmentModel.toBuilder()
                            .projectKey("default")
                            .created(now)
                            .modified(now)
                            .build()
                    )
                    .toList();
        }

        // convertValue turns each model into a generic Map, so the config stores key-value maps
        // instead of model objects.
        List<Map> convertedEnvironments = environmentModels.stream()
                .map(x -> objectMapper.convertValue(x, Map.class))
                .toList();

        config.set("environments", convertedEnvironments);

    }

    /**
     * Passed to ProjectsMigrationUtils.extractProjectEntities, which calls it once per project
     * entity.
     */
    public List<EnvironmentModel> extractEnvironmentEntities(ProjectEntity project) {
        // environments are taken from the default project only:
        if (!project.getProjectKey().equals("default")){
            return List.of();
        }

        List<EnvironmentModel> environmentModels = new ArrayList<>();
        Map<String, EnvironmentEntity> environments = project.getEnvironments();
        // A project with null environments yields an empty list; mapped environments take their
        // timestamps from the project, not from the clock.
        if (environments != null) {
            environments.values().stream()
                    .map(mapper::toModel)
                    .map(environmentModel -> environmentModel.toBuilder()
                            .projectKey(project.getProjectKey())
                            .created(project.getCreated())
                            .modified(project.getModified())
                            .build()
                    )
                    .forEach(environmentModels::add);
        }

        return environmentModels;
    }

}
