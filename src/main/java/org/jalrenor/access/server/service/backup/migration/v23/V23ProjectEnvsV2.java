package org.jalrenor.access.server.service.backup.migration.v23;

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
import org.mapstruct.factory.Mappers;
import org.springframework.util.CollectionUtils;

/**
 * Migrates projects environments to global entities, taking the creation date and modification date from the project.
 * The default project is excluded from the migration.
 */
@Slf4j
public class V23ProjectEnvsV2 implements JsonConfigConverter {
    /**
     * Mapper turns stored environment entities into models; shared by all instances.
     */
    private static final EnvironmentsMapper mapper = Mappers.getMapper(EnvironmentsMapper.class);
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public void convert(JsonConfig config) {
        // Extract projects' scoped environments and flatten them
        List<EnvironmentModel> environmentModels =
                ProjectsMigrationUtils.extractProjectEntities(config, this::extractEnvironmentEntities)
                        .stream()
                        .flatMap(Collection::stream)
                        .toList();

        // With no project environments, the "environments" key is left exactly as it was, even if
        // absent.
        if (environmentModels.isEmpty()) {
            // No environments to migrate
            return;
        }

        // Convert EnvironmentModel objects to maps using ObjectMapper
        List<Map> convertedProjectEnvironments =
                environmentModels.stream().map(x -> objectMapper.convertValue(x, Map.class)).toList();

        // Retrieve the existing global environments from the config
        List<Map<String, Object>> globalEnvironments = config.get("environments");

        // A null or empty global list is simply replaced by the project environments.
        if (CollectionUtils.isEmpty(globalEnvironments)) {
            // If there are no pre-existing global environments, set the converted project environments directly
            config.set("environments", convertedProjectEnvironments);
            return;
        }

        // Combine the pre-existing global environments with the converted project environments
        List<Map> mergedEnvironments = new ArrayList<>(globalEnvironments);
        // Existing global entries stay first and project ones are appended, with no
        // de-duplication.
        mergedEnvironments.addAll(convertedProjectEnvironments);

        // Update the global environments in the config
        config.set("environments", mergedEnvironments);
    }

    public List<EnvironmentModel> extractEnvironmentEntities(ProjectEntity project) {
        // Only the exact key "default" is skipped; its environments are never moved.
        if (project.getProjectKey().equals("default")) {
            // Skip the default project
            return List.of();
        }

        List<EnvironmentModel> environmentModels = new ArrayList<>();
        Map<String, EnvironmentEntity> environments = project.getEnvironments();
        // A project without an environments map contributes nothing.
        if (environments != null) {
            // Each environment takes its project's created and modified dates, so all environments
            // of one project share them.
            environments.values().stream()
                    .map(mapper::toModel)
                    .map(environmentModel -> environmentModel.toBuilder()
                            .projectKey(project.getProjectKey())
                            // Use the created and modified dates of the project entity
                            .created(project.getCreated())
                            .modified(project.getModified())
                            .build())
                    .forEach(environmentModels::add);
        }

        return environmentModels;
    }
}
